/*
 * Reads each test line, asks the running runtime's TimeZone for the ID's offset at the given
 * instant, and compares it as text with the expected offset. Every mismatch is logged as an error
 * and the run goes on, so the result is false if any line failed.
 */
package com.sun.tools.tzupdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * Checks the running runtime's time zones against the lines "zone-id UTC-instant offset" of a
 * test resource.
 */
class Verifier {

    static boolean run(String resource, List<String> excludeList) throws IOException {
        InputStream in = Verifier.class.getResourceAsStream(resource);
        if (in == null) {
            throw new TzupdaterException(resource + " not found");
        }
        // The Z is a literal, so the instant is read as UTC only because the format's zone is set
        // to UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
        boolean passed = true;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // Blank lines split to one field, so they are skipped together with comments and
                // short lines.
                if (fields.length < 3 || fields[0].startsWith("#")) {
                    continue;
                }
                String id = fields[0];
                if (excludeList != null && excludeList.contains(id)) {
                    Logger.println("  " + id + ": skipped");
                    continue;
                }
                TimeZone tz = TimeZone.getTimeZone(id);
                // an unknown ID gives GMT under another ID
                String actual = tz.getID().equals(id) ? toOffset(tz.getOffset(utc.parse(fields[1]).getTime())) : "unknown";
                if (!actual.equals(fields[2])) {
                    Logger.error(id + " at " + fields[1] + ": expected " + fields[2] + ", got " + actual);
                    passed = false;
                }
            }
        } catch (ParseException e) {
            // An unparsable instant ends the whole run instead of failing one line.
            throw new IOException(resource + ": " + e.getMessage());
        } finally {
            reader.close();
        }
        return passed;
    }

    private static String toOffset(int millis) {
        // Sign and magnitude are handled apart: -18000000 ms gives 300 minutes and "-05:00",
        // 19800000 gives "+05:30", and zero gives "+00:00".
        int minutes = Math.abs(millis) / 60000;
        return String.format("%s%02d:%02d", millis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }
}
