package com.sun.tools.tzupdater;

/**
 * The tz data release this tool carries and the runtimes it serves.
 */
class DataConfiguration {

    private static final String TZ_ID = "2026a";

    static DataConfiguration getDataConfiguration(String vendor, String version) {
        boolean knownVendor = "Sun Microsystems Inc.".equals(vendor) || "Oracle Corporation".equals(vendor);
        if (!knownVendor || version == null || !version.matches("1\\.[4-8]([._].*)?")) {
            return null;
        }
        return new DataConfiguration();
    }

    String getTzID() {
        return TZ_ID;
    }

    /**
     * The base name of the .zip, .test and .compat resources.
     */
    String getArchiveName() {
        return "/data/tzdata" + TZ_ID;
    }
}
