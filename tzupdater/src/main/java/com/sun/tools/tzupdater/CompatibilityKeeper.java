/*
 * Reads a .compat resource of "ID=zone" lines into an ordered map, then overwrites each ID's file
 * in a zoneinfo folder with a byte copy of its zone's file. The same IDs, in resource order, serve
 * as the exclude list for validation.
 */
package com.sun.tools.tzupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the older meaning of some IDs: each "ID=zone" line of the .compat resource makes the ID's
 * zoneinfo file a copy of the zone's.
 */
class CompatibilityKeeper {

    private final Map<String, String> zones = new LinkedHashMap<String, String>();

    /**
     * Returns null when the resource does not exist. A line counts only when '=' follows at least
     * one character and the line does not start with '#', so "=x" and "#A=B" are ignored. A
     * repeated ID keeps its first place but takes the last zone.
     */
    static CompatibilityKeeper forID(String resource) throws IOException {
        InputStream in = CompatibilityKeeper.class.getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        CompatibilityKeeper keeper = new CompatibilityKeeper();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    keeper.zones.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } finally {
            reader.close();
        }
        return keeper;
    }

    /**
     * Both names resolve under ziDir, so "EST=America/New_York" copies ziDir/America/New_York over
     * ziDir/EST. A null folder does nothing.
     */
    void keepCompatible(File ziDir) throws IOException {
        if (ziDir == null) {
            return;
        }
        byte[] buf = new byte[TimezoneUpdater.BUFSIZE];
        for (Map.Entry<String, String> e : zones.entrySet()) {
            File target = new File(ziDir, e.getKey());
            // extracted files are read-only, so the old one is removed rather than overwritten
            target.delete();
            InputStream in = new FileInputStream(new File(ziDir, e.getValue()));
            OutputStream out = new FileOutputStream(target);
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /**
     * A fresh list each call, in the order the resource gave the IDs.
     */
    List<String> getExcludeList() {
        return new ArrayList<String>(zones.keySet());
    }
}
