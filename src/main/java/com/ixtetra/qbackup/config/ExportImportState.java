package com.ixtetra.qbackup.config;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Saved state of the workspace export/import dialog: its size and the last file path.
 */
@XmlType(name = "ExportImportState")
public class ExportImportState extends DialogState {

    private String path;

    public ExportImportState() {
    }

    /**
     * Serialized as an XML attribute rather than an element; a null path writes no attribute.
     */
    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
