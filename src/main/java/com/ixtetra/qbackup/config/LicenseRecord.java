/*
 * Holds the license as a JAXB root element named license, with id written before licenseKey as
 * propOrder fixes. JAXB uses the no-argument constructor when reading; the two-argument one fills
 * both fields at once.
 */
package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The registered license: the root of the license.xml file in the workspace folder.
 */
@XmlRootElement(name = "license")
@XmlType(name = "LicenseRecord", propOrder = {"id", "licenseKey"})
public final class LicenseRecord {

    private String id;
    private String licenseKey;

    public LicenseRecord() {
    }

    public LicenseRecord(String id, String licenseKey) {
        this.id = id;
        this.licenseKey = licenseKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
