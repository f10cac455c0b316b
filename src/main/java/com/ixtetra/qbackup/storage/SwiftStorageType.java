/*
 * Enumerates the Swift provider choices; each constant supplies its fixed identity URL through
 * getAuthUrl and a localized display name from the enum resource bundle.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.resources.I18n;

public enum SwiftStorageType {
    BLUEMIX {
        @Override
        public String getAuthUrl() {
            return "https://identity.open.softlayer.com";
        }
    };

    public abstract String getAuthUrl();

    @Override
    public String toString() {
        return I18n.getString(I18n.enumBundle, "storage.SwiftStorageType." + name());
    }
}
