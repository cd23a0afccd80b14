package com.sun.tools.tzupdater;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class Utils {

    /** Tag of the tz data version record in ZoneInfoMappings. */
    private static final int TAG_TZ_DATA_VERSION = 68;

    static String toZiDirName(String javaHome) {
        return findInLib(javaHome, "zi");
    }

    static String toTzdbFileName(String javaHome) {
        return findInLib(javaHome, "tzdb.dat");
    }

    /**
     * The path of name in java.home/lib or java.home/jre/lib, or null when neither has it.
     */
    private static String findInLib(String javaHome, String name) {
        String[] libDirs = {"lib", "jre" + File.separator + "lib"};
        for (String lib : libDirs) {
            File file = new File(javaHome + File.separator + lib, name);
            if (file.exists()) {
                return file.getPath();
            }
        }
        return null;
    }

    /**
     * Header of tzdb.dat: format byte 1, UTF "TZDB", a short count, then the version strings.
     */
    static String getTzIDFromTZDB(String tzdbFileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(tzdbFileName)));
        try {
            if (in.readByte() != 1 || !"TZDB".equals(in.readUTF()) || in.readShort() < 1) {
                throw new IOException(tzdbFileName + " is not a tzdb.dat file");
            }
            return in.readUTF();
        } finally {
            in.close();
        }
    }

    /**
     * ZoneInfoMappings: the label "javazm", a format byte, then records of a tag byte, a two-byte
     * length and the data.
     */
    static String getTzID(String ziDirName) throws IOException {
        File mappings = new File(ziDirName, "ZoneInfoMappings");
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mappings)));
        try {
            byte[] label = new byte[6];
            in.readFully(label);
            if (!"javazm".equals(new String(label, "US-ASCII"))) {
                throw new IOException(mappings + " is not a ZoneInfoMappings file");
            }
            in.readByte();
            int tag;
            while ((tag = in.read()) != -1) {
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                if (tag == TAG_TZ_DATA_VERSION) {
                    return new String(data, "US-ASCII");
                }
            }
            throw new IOException(mappings + " has no tz data version");
        } finally {
            in.close();
        }
    }
}
