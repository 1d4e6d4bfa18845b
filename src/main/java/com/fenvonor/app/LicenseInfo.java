package com.fenvonor.app;

/**
 * Stand-in for the licence registration, which this program does not hold: it always answers
 * unlicensed, and nothing switches it to licensed.
 */
public class LicenseInfo {

	private static LicenseInfo instance;

	private LicenseInfo() {
	}

	public static LicenseInfo getInstance() {
		if (instance == null) {
			instance = new LicenseInfo();
		}
		return instance;
	}

	public boolean isRegistered() {
		return false;
	}

	public boolean isActivated() {
		return false;
	}

	public boolean isLicensed() {
		return false;
	}

	public String getLicenseType() {
		return "";
	}

	public String getLicensee() {
		return "";
	}

	public int getSignatures() {
		return 0;
	}
}
