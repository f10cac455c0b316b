/*
 * Enumerates the supported storage back ends and gives each one an icon, a config class,
 * capability flags, a short type id, a config template and a factory that turns a matching config
 * into a StorageBackend. Every constant body overrides all seven abstract methods, so a new
 * constant must supply each of them. A static map, filled once when the class is initialized,
 * links each config class back to its constant, and fromConfigClass reads it to find the type for
 * a config. toString returns a localized name, and a public mutable static field holds a current
 * selection that starts at LOCAL.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.QBackupException;
import com.ixtetra.qbackup.config.AzureStorageConfig;
import com.ixtetra.qbackup.config.B2StorageConfig;
import com.ixtetra.qbackup.config.GoogleCloudStorageConfig;
import com.ixtetra.qbackup.config.LocalStorageConfig;
import com.ixtetra.qbackup.config.OracleCloudStorageConfig;
import com.ixtetra.qbackup.config.RackspaceStorageConfig;
import com.ixtetra.qbackup.config.S3CompatibleConfig;
import com.ixtetra.qbackup.config.S3Config;
import com.ixtetra.qbackup.config.SftpConfig;
import com.ixtetra.qbackup.config.StorageConfig;
import com.ixtetra.qbackup.config.SwiftStorageConfig;
import com.ixtetra.qbackup.gui.Icon;
import com.ixtetra.qbackup.resources.I18n;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

public enum StorageType {

    LOCAL {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_LOCAL.getImage();
        }

        // The cast throws ClassCastException when a config of another class is passed. Choosing
        // the constant with fromConfigClass on the config's own class gives the one whose cast
        // fits.
        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            // Local storage, like Azure, ignores the threads argument.
            return new LocalStorage((LocalStorageConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return LocalStorageConfig.class;
        }

        // LOCAL and SFTP are the only constants that report no multipart support; every other type
        // returns true here.
        @Override
        public boolean supportsMultipart() {
            return false;
        }

        // Versioning is reported only by AZURE, ORACLE_CLOUD, RACKSPACE and SWIFT; this type and
        // the rest return false.
        @Override
        public boolean supportsVersioning() {
            return false;
        }

        @Override
        public String getTypeId() {
            return "local";
        }

        @Override
        public StorageConfig createTemplate() {
            return LocalStorageConfig.template();
        }
    },

    SFTP {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_SFTP.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            // Unlike LOCAL, SFTP hands the thread count to its constructor.
            return new SftpStorage(threads, (SftpConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return SftpConfig.class;
        }

        @Override
        public boolean supportsMultipart() {
            return false;
        }

        @Override
        public boolean supportsVersioning() {
            return false;
        }

        @Override
        public String getTypeId() {
            return "sftp";
        }

        @Override
        public StorageConfig createTemplate() {
            return SftpConfig.template();
        }
    },

    S3 {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_S3.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            // S3, GOOGLE_CLOUD, AZURE and SWIFT build their back end through a static create
            // method, while the other constants call a constructor directly.
            return S3Storage.create(threads, (S3Config) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return S3Config.class;
        }

        @Override
        public boolean supportsMultipart() {
            return true;
        }

        @Override
        public boolean supportsVersioning() {
            return false;
        }

        @Override
        public String getTypeId() {
            // Each constant returns a different id. S3 and S3_COMPATIBLE differ both here ("s3"
            // against "s3-compatible") and in config class, so a config for one is never mapped to
            // the other.
            return "s3";
        }

        @Override
        public StorageConfig createTemplate() {
            return S3Config.template();
        }
    },

    GOOGLE_CLOUD {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_GOOGLE_CLOUD.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            // The threads value and the cast config are passed straight to the factory, and any
            // QBackupException it throws propagates to the caller of createStorage.
            return GoogleCloudStorage.create(threads, (GoogleCloudStorageConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return GoogleCloudStorageConfig.class;
        }

        @Override
        public boolean supportsMultipart() {
            return true;
        }

        @Override
        public boolean supportsVersioning() {
            return false;
        }

        @Override
        public String getTypeId() {
            return "google";
        }

        @Override
        public StorageConfig createTemplate() {
            return GoogleCloudStorageConfig.template();
        }
    },

    AZURE {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_AZURE.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            // Azure is created without the threads argument, so threads have no effect on this type.
            return AzureStorage.create((AzureStorageConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return AzureStorageConfig.class;
        }

        @Override
        public boolean supportsMultipart() {
            return true;
        }

        @Override
        public boolean supportsVersioning() {
            return true;
        }

        @Override
        public String getTypeId() {
            return "azure";
        }

        @Override
        public StorageConfig createTemplate() {
            return AzureStorageConfig.template();
        }
    },

    ORACLE_CLOUD {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_ORACLE_CLOUD.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            // ORACLE_CLOUD, RACKSPACE, B2 and S3_COMPATIBLE all follow the same pattern of a
            // constructor taking threads first and the cast config second.
            return new OracleCloudStorage(threads, (OracleCloudStorageConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return OracleCloudStorageConfig.class;
        }

        @Override
        public boolean supportsMultipart() {
            return true;
        }

        @Override
        public boolean supportsVersioning() {
            return true;
        }

        @Override
        public String getTypeId() {
            return "oracle";
        }

        @Override
        public StorageConfig createTemplate() {
            return OracleCloudStorageConfig.template();
        }
    },

    RACKSPACE {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_RACKSPACE.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            return new RackspaceStorage(threads, (RackspaceStorageConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return RackspaceStorageConfig.class;
        }

        @Override
        public boolean supportsMultipart() {
            return true;
        }

        @Override
        public boolean supportsVersioning() {
            return true;
        }

        @Override
        public String getTypeId() {
            return "rackspace";
        }

        @Override
        public StorageConfig createTemplate() {
            return RackspaceStorageConfig.template();
        }
    },

    B2 {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_B2.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            // B2 supports multipart but not versioning, the same flag pair as S3, GOOGLE_CLOUD and
            // S3_COMPATIBLE.
            return new B2Storage(threads, (B2StorageConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return B2StorageConfig.class;
        }

        @Override
        public boolean supportsMultipart() {
            return true;
        }

        @Override
        public boolean supportsVersioning() {
            return false;
        }

        @Override
        public String getTypeId() {
            return "b2";
        }

        @Override
        public StorageConfig createTemplate() {
            return B2StorageConfig.template();
        }
    },

    S3_COMPATIBLE {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_S3_COMPATIBLE.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            return new S3CompatibleStorage(threads, (S3CompatibleConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return S3CompatibleConfig.class;
        }

        @Override
        public boolean supportsMultipart() {
            return true;
        }

        @Override
        public boolean supportsVersioning() {
            return false;
        }

        @Override
        public String getTypeId() {
            return "s3-compatible";
        }

        @Override
        public StorageConfig createTemplate() {
            return S3CompatibleConfig.template();
        }
    },

    SWIFT {

        @Override
        public Image getIcon() {
            return Icon.SM_STORAGE_TYPE_SWIFT.getImage();
        }

        @Override
        StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException {
            // SWIFT is the last constant, and its flags match AZURE, ORACLE_CLOUD and RACKSPACE,
            // with both multipart and versioning true.
            return SwiftStorage.create(threads, (SwiftStorageConfig) config);
        }

        @Override
        Class<? extends StorageConfig> getConfigClass() {
            return SwiftStorageConfig.class;
        }

        @Override
        public boolean supportsMultipart() {
            return true;
        }

        @Override
        public boolean supportsVersioning() {
            return true;
        }

        @Override
        public String getTypeId() {
            return "swift";
        }

        @Override
        public StorageConfig createTemplate() {
            return SwiftStorageConfig.template();
        }
    };

    /**
     * The field is public and not final, so any code can reassign it. Nothing in this enum
     * synchronizes its reads or writes, and it holds LOCAL until reassigned.
     */
    public static StorageType current = StorageType.LOCAL;
    // Lookup from each config class to the storage type that handles it
    private static final Map<Class<? extends StorageConfig>, StorageType> byConfigClass = new HashMap<>();

    /**
     * Each constant fetches its image from its own Icon entry on every call rather than storing
     * it.
     */
    public abstract Image getIcon();

    /**
     * Package-private so that storage objects are created only from within this package; threads are
     * passed on unchanged to the implementations that accept them.
     */
    abstract StorageBackend createStorage(int threads, StorageConfig config) throws QBackupException;

    /**
     * The return value is the key under which the static block registers the constant. If two
     * constants returned the same class, the later one in declaration order would replace the
     * earlier in byConfigClass.
     */
    abstract Class<? extends StorageConfig> getConfigClass();

    public abstract boolean supportsMultipart();

    public abstract boolean supportsVersioning();

    public abstract String getTypeId();

    /**
     * Each constant delegates to the static template() of its own config class, so the template's
     * class always matches getConfigClass.
     */
    public abstract StorageConfig createTemplate();

    public static StorageType fromConfigClass(Class<? extends StorageConfig> configClass) {
        // Lookup uses the exact class as the key, so a subclass of a registered config class finds
        // nothing. For example, fromConfigClass(SftpConfig.class) returns SFTP.
        StorageType storageType = byConfigClass.get(configClass);
        if (storageType == null) {
            // Reached for an unregistered class and also for null, since HashMap.get(null) returns
            // null here. The exception carries no message.
            throw new IllegalArgumentException();
        }
        return storageType;
    }

    @Override
    public String toString() {
        // The key is built from the constant name, not the type id. S3_COMPATIBLE looks up
        // "storage.StorageType.S3_COMPATIBLE" in the enum bundle rather than "s3-compatible".
        return I18n.getString(I18n.enumBundle, "storage.StorageType." + name());
    }

    static {
        // Enum constants are constructed before any other static initializer, and the map's
        // initializer precedes this block in source order, so both values() and byConfigClass are
        // ready here. With ten constants and ten distinct config classes, the map ends with ten
        // entries.
        for (StorageType storageType : values()) {
            byConfigClass.put(storageType.getConfigClass(), storageType);
        }
    }
}
