/*
 * Builds a runtime home under a temporary folder, writes the version headers of tzdb.dat or the zi
 * folder by hand, then runs the tool through its constructor and run and checks the files and text
 * it leaves. System properties are snapshotted before and restored after each test, because the
 * tests switch java.home, java.vendor and java.version.
 */
package com.sun.tools.tzupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool in-process on temporary runtime folders. The test runtime reads the tool's own
 * 2026a data with the older meaning of EST, MST and HST (see the pom).
 */
public class TimezoneUpdaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Properties saved;
    private File home;
    /**
     * Collects the progress stream across every run in one test, so what run returns also holds
     * the text of earlier runs.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void saveProperties() throws IOException {
        // Cloned so that restoreProperties can put back the whole set, including properties a test
        // or the tool added.
        saved = (Properties) System.getProperties().clone();
        home = tmp.newFolder("jre");
        new File(home, "lib").mkdir();
        System.setProperty("java.home", home.getPath());
        System.setProperty("java.vendor", "Oracle Corporation");
        System.setProperty("java.version", "1.8.0_381");
    }

    @After
    public void restoreProperties() {
        System.setProperties(saved);
    }

    private String run(String... args) throws IOException {
        new TimezoneUpdater(args, new PrintStream(out)).run();
        return out.toString();
    }

    private File tzdb() {
        return new File(home, "lib/tzdb.dat");
    }

    private File zi() {
        return new File(home, "lib/zi");
    }

    private void writeTzdb(String id) throws IOException {
        DataOutputStream data = new DataOutputStream(new FileOutputStream(tzdb()));
        // Matches the header getTzIDFromTZDB accepts, with a single version string.
        data.writeByte(1);
        data.writeUTF("TZDB");
        data.writeShort(1);
        data.writeUTF(id);
        data.close();
    }

    private void writeZi(String id) throws IOException {
        // Switches the reported runtime to a 1.7 release, which DataConfiguration still serves,
        // before laying out the zi folder.
        System.setProperty("java.version", "1.7.0_80");
        zi().mkdir();
        DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(zi(), "ZoneInfoMappings")));
        data.writeBytes("javazm");
        data.writeByte(1);
        // A filler record (tag 67, length 1, one zero byte) comes first, so getTzID must skip a
        // record before it finds tag 68; for "2025a" the last record is 68, length 5 and the five
        // ASCII bytes.
        data.writeByte(67);
        data.writeShort(1);
        data.writeByte(0);
        data.writeByte(68);
        data.writeShort(id.length());
        data.writeBytes(id);
        data.close();
    }

    /**
     * Passes only when run throws TzRuntimeException with exactly this message.
     */
    private void expectFailure(String message, String... args) throws IOException {
        try {
            run(args);
            fail("no failure for " + Arrays.toString(args));
        } catch (TzRuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void helpAndInvalidCombinationsShowUsage() throws IOException {
        PrintStream stdout = System.out;
        String[][] usages = {{"-h", "-x"}, {"-u", "-t"}, {"-f", "-V"}, {"-bc"}, {"-V", "-bc"}, {"-v"}};
        try {
            for (String[] args : usages) {
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                // Usage text is checked on System.out, not on the progress stream, so stdout is
                // swapped for each case and restored in finally.
                System.setOut(new PrintStream(printed));
                run(args);
                assertTrue(Arrays.toString(args), printed.toString().startsWith("Usage:"));
            }
        } finally {
            System.setOut(stdout);
        }
        try {
            // An unknown option already throws from the constructor, with no message.
            new TimezoneUpdater(new String[]{"-t", "--bogus"}, null);
            fail();
        } catch (TzRuntimeException e) {
            assertNull(e.getMessage());
        }
    }

    @Test
    public void versionShowsToolRuntimeAndEmbeddedData() throws IOException {
        writeTzdb("2025a");
        String printed = run("-V");
        assertTrue(printed, printed.contains("tzupdater version 1.4.9-b01"));
        assertTrue(printed, printed.contains("JRE time zone data version: 2025a"));
        assertTrue(printed, printed.contains("Embedded time zone data version: 2026a"));
    }

    @Test
    public void onlyServedRuntimesHaveData() throws IOException {
        // "1.4.2_19" matches 1\.[4-8] followed by '_', while "1.9.0" and "17.0.15" fall outside
        // that pattern.
        assertEquals("2026a", DataConfiguration.getDataConfiguration("Sun Microsystems Inc.", "1.4.2_19").getTzID());
        assertNull(DataConfiguration.getDataConfiguration("Oracle Corporation", "1.9.0"));
        assertNull(DataConfiguration.getDataConfiguration("Oracle Corporation", "17.0.15"));
        writeTzdb("2025a");
        System.setProperty("java.version", "17.0.15");
        expectFailure("This tool has no tz data for the Oracle Corporation runtime 17.0.15.", "-V");
        // The runtime's own data version is still printed before the failure for missing tool
        // data.
        assertTrue(out.toString(), out.toString().contains("JRE time zone data version: 2025a"));
        System.setProperty("java.version", "1.8.0_381");
        System.setProperty("java.vendor", "Acme");
        expectFailure("This tool has no tz data for the Acme runtime 1.8.0_381.", "-V");
    }

    @Test
    public void updateBacksUpTzdbThenRefusesSameVersionUnlessForced() throws IOException {
        writeTzdb("2025a");
        // The first update leaves the 2025a file as tzdb.dat.2025a and no tz.tmp folder behind.
        run("-u", "-v");
        assertEquals("2026a", Utils.getTzIDFromTZDB(tzdb().getPath()));
        assertEquals("2025a", Utils.getTzIDFromTZDB(tzdb() + ".2025a"));
        assertFalse(new File(home, "lib/tz.tmp").exists());
        expectFailure(Messages.printf("tzdata.version.same"), "-u");
        // -f installs the same 2026a data again, so the backup then carries the 2026a name.
        run("-f");
        assertTrue(new File(home, "lib/tzdb.dat.2026a").exists());
    }

    @Test
    public void failedMoveOfTheNewTzdbRestoresTheOriginalAndFails() throws IOException {
        writeTzdb("2025a");
        PrintStream progress = new PrintStream(out) {
            @Override
            public void println(String line) {
                // The new file goes missing after it is extracted, before the original is backed up.
                if (line.startsWith("Backing up")) {
                    new File(home, "lib/tz.tmp/data/tzdb.dat").delete();
                }
                super.println(line);
            }
        };
        try {
            new TimezoneUpdater(new String[]{"-u", "-v"}, progress).run();
            fail(out.toString());
        } catch (TzRuntimeException e) {
            // The completion text must be absent, and the original 2025a header must be back in
            // tzdb.dat.
            assertFalse(out.toString(), out.toString().contains(Messages.printf("state.complete")));
        }
        assertEquals("2025a", Utils.getTzIDFromTZDB(tzdb().getPath()));
    }

    @Test
    public void laterDataIsRefused() throws IOException {
        // 2099z sorts after 2026a, so the update is refused and the file stays untouched.
        writeTzdb("2099z");
        expectFailure(Messages.printf("tzdata.version.later"), "-u");
        assertEquals("2099z", Utils.getTzIDFromTZDB(tzdb().getPath()));
    }

    @Test
    public void testModeChecksCompatIdsOnlyWithoutBc() throws IOException {
        writeTzdb("2026a");
        // With tzdb.dat at 2026a the plain test passes; once zi data and a 1.7 version are set it
        // fails, and only -bc, which logs EST as skipped, lets it pass.
        run("-t");
        writeZi("2025a");
        expectFailure("Validation failed.", "-t", "-v");
        String printed = run("-t", "-bc", "-v");
        assertTrue(printed, printed.contains("EST: skipped") && printed.contains("Validation complete."));
    }

    @Test
    public void zoneinfoUpdateKeepsCompatAndBackup() throws IOException {
        writeZi("2025a");
        String printed = run("-f", "-bc", "-v");
        assertTrue(printed, printed.contains("Keeping the compatibility IDs... done."));
        // The completion line must be the very last text printed.
        assertTrue(printed, printed.endsWith("The time zone data update is complete." + System.lineSeparator()));
        assertEquals("2026a", Utils.getTzID(zi().getPath()));
        // The old folder survives as zi.2025a, named after the version it held; no folder with the
        // new name is made.
        assertEquals("2025a", Utils.getTzID(home + "/lib/zi.2025a"));
        assertFalse(new File(home, "lib/zi.2026a").exists());
    }

    @Test
    public void failedValidationRestoresTheOldZoneinfo() throws IOException {
        writeZi("2025a");
        try {
            // This update must fail and print the restore message, and lib must end up holding
            // only the original zi folder, with no backup or temporary folder.
            run("-u", "-v");
            fail();
        } catch (TzRuntimeException e) {
            assertTrue(out.toString().contains("Restoring the original data... done."));
        }
        assertEquals("2025a", Utils.getTzID(zi().getPath()));
        assertArrayEquals(new String[]{"zi"}, new File(home, "lib").list());
    }

    @Test
    public void compatKeeperCopiesZonesOverIds() throws IOException {
        CompatibilityKeeper keeper = CompatibilityKeeper.forID("/data/tzdata2026a.compat");
        // The IDs come back in the order the resource lists them, and a missing resource gives
        // null.
        assertEquals(Arrays.asList("EST", "MST", "HST"), keeper.getExcludeList());
        assertNull(CompatibilityKeeper.forID("/data/none.compat"));
        File dir = tmp.newFolder("zi");
        new File(dir, "America").mkdir();
        new File(dir, "Pacific").mkdir();
        for (String zone : new String[]{"America/New_York", "America/Denver", "Pacific/Honolulu"}) {
            // Each zone file holds its own name, so the copied bytes show which zone landed on
            // which ID.
            Files.write(new File(dir, zone).toPath(), zone.getBytes("US-ASCII"));
        }
        File est = new File(dir, "EST");
        Files.write(est.toPath(), "fixed".getBytes("US-ASCII"));
        // EST starts read-only to show that keepCompatible replaces such a file instead of failing
        // on it.
        est.setReadOnly();
        keeper.keepCompatible(dir);
        assertEquals("America/New_York", new String(Files.readAllBytes(est.toPath()), "US-ASCII"));
        assertEquals("Pacific/Honolulu", new String(Files.readAllBytes(new File(dir, "HST").toPath()), "US-ASCII"));
    }

    @Test
    public void verifierFailsOnWrongOffsetOrUnknownId() throws IOException {
        // Excluding just Nowhere/City still fails, and excluding Europe/London too passes, so
        // these two IDs are the only failing lines of the resource.
        assertFalse(Verifier.run("/verifier-check.test", null));
        assertFalse(Verifier.run("/verifier-check.test", Collections.singletonList("Nowhere/City")));
        assertTrue(Verifier.run("/verifier-check.test", Arrays.asList("Europe/London", "Nowhere/City")));
    }
}
