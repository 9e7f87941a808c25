// Stand-in for Maverick's LicenseManager.
package com.maverick.ssh;

public final class LicenseManager {
    private static volatile String m_license;

    public static void addLicense(String license) {
        m_license = license;
    }

    // A licence can only be checked against Maverick's vendor key, which this
    // stand-in does not have, so no licence is ever valid.
    static boolean isLicensed() {
        return false;
    }
}
