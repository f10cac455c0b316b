/*
 * Names a project together with its storage type. Only the name is written to XML, as an
 * attribute, because the storage type getter is XmlTransient.
 */
package com.ixtetra.qbackup.config;

import com.ixtetra.qbackup.storage.StorageType;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "projectBrief")
@XmlType(name = "ProjectBrief", propOrder = {"name"})
public class ProjectBrief {

    private String name;
    private StorageType storageType;

    // This public no-argument constructor lets JAXB create instances when reading.
    public ProjectBrief() {
    }

    // A null name throws NullPointerException here, while storageType may be null.
    public ProjectBrief(String name, StorageType storageType) {
        this.name = Objects.requireNonNull(name);
        this.storageType = storageType;
    }

    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XmlTransient
    public StorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }
}
