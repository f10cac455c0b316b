/*
 * Offers a fixed set of preset S3-compatible storage endpoints. Each constant supplies its
 * endpoint through endpoint() and a localized display name through toString.
 */
package com.ixtetra.qbackup.storage;

import com.ixtetra.qbackup.resources.I18n;

public enum S3CompatibleStorageType {

	WASABI_US_EAST_1 {
		@Override
		public String endpoint() {
			return "s3.wasabisys.com";
		}
	},
	WASABI_US_EAST_2 {
		@Override
		public String endpoint() {
			return "s3.us-east-2.wasabisys.com";
		}
	},
	WASABI_US_CENTRAL_1 {
		@Override
		public String endpoint() {
			return "s3.us-central-1.wasabisys.com";
		}
	},
	WASABI_US_WEST_1 {
		@Override
		public String endpoint() {
			return "s3.us-west-1.wasabisys.com";
		}
	},
	WASABI_CA_CENTRAL_1 {
		@Override
		public String endpoint() {
			return "s3.ca-central-1.wasabisys.com";
		}
	},
	WASABI_EU_CENTRAL_1 {
		@Override
		public String endpoint() {
			return "s3.eu-central-1.wasabisys.com";
		}
	},
	WASABI_EU_CENTRAL_2 {
		@Override
		public String endpoint() {
			return "s3.eu-central-2.wasabisys.com";
		}
	},
	WASABI_EU_WEST_1 {
		@Override
		public String endpoint() {
			return "s3.eu-west-1.wasabisys.com";
		}
	},
	WASABI_EU_WEST_2 {
		@Override
		public String endpoint() {
			return "s3.eu-west-2.wasabisys.com";
		}
	},
	WASABI_AP_NORTHEAST_1 {
		@Override
		public String endpoint() {
			return "s3.ap-northeast-1.wasabisys.com";
		}
	},
	WASABI_AP_NORTHEAST_2 {
		@Override
		public String endpoint() {
			return "s3.ap-northeast-2.wasabisys.com";
		}
	},
	WASABI_AP_SOUTHEAST_1 {
		@Override
		public String endpoint() {
			return "s3.ap-southeast-1.wasabisys.com";
		}
	},
	WASABI_AP_SOUTHEAST_2 {
		@Override
		public String endpoint() {
			return "s3.ap-southeast-2.wasabisys.com";
		}
	},

	/**
	 * The constants from here on return full https URLs, while those above return bare host names.
	 */
	NIFTY_CLOUD {
		@Override
		public String endpoint() {
			return "https://jp-east-2.os.cloud.nifty.com";
		}
	},

	IIJ_GIO {
		@Override
		public String endpoint() {
			return "https://storage-dag.iijgio.com";
		}
	},
	;

	/**
	 * Each constant overrides this with a constant string, and nothing in the enum checks or
	 * normalizes it.
	 */
	public abstract String endpoint();

	@Override
	public String toString() {
		return I18n.getString(I18n.enumBundle, "storage.S3CompatibleStorageType." + name());
	}

}
