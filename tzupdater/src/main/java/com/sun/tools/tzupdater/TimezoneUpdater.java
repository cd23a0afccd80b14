/*
 * Replaces the time zone data of the running Java runtime with data bundled as class-path
 * resources. The constructor turns flags into mode booleans and uses java.version to choose
 * between a zoneinfo directory layout and a single tzdb.dat file. run() reports versions, then
 * either verifies or compares version IDs and updates. The directory update extracts a zip beside
 * the zoneinfo directory, swaps the two by renaming with a backup, runs the verifier and renames
 * back on failure; the tzdb.dat update swaps one file the same way. currentID is set in run() and
 * read by the later steps, so run() must come first.
 */
package com.sun.tools.tzupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Main class of Timezone Data Updater Tool
 */
public class TimezoneUpdater {

    /**
     * Suffixes appended to the archive name from DataConfiguration to form the resource names of
     * the replacement zip, the compatibility data and the verifier test data.
     */
    private static final String ZIP_SUFFIX = ".zip";
    private static final String COMPAT_SUFFIX = ".compat";
    private static final String TEST_SUFFIX = ".test";
    private static final String SCRIPT_NAME = "pkg_resolve.sh";
    private static final String TZDB_RESOURCE_PATH = "/data/tzdb.dat";

    /**
     * Buffer size shared by both copy methods.
     */
    static final int BUFSIZE = 8192;

    private final String vendor = System.getProperty("java.vendor");
    private final String jreVersion = System.getProperty("java.version");
    private final String javaHome = System.getProperty("java.home");
    private final String osName = System.getProperty("os.name");

    /**
     * Time zone data ID of the installed runtime, filled in by run(); it is compared with the
     * bundled ID and becomes the suffix of backup names.
     */
    private String currentID = "";

    /**
     * Mode flags set only by the constructor and read by run() and the update steps.
     */
    private boolean helpOnly;
    private boolean showVersionOnly;
    private boolean verificationOnly;
    private boolean performUpdate;
    private boolean forceUpdate;
    private boolean keepCompatibility;
    private boolean jsr310;

    public TimezoneUpdater(String[] args, PrintStream out) {
        //Determine if this is a JSR 310 JRE
        boolean verbose = false;
        // Reads the minor digit of a "1.x" version string, e.g. "1.8.0_381" gives 8 and "1.7.0_80"
        // gives 7; 8 or above, or a version such as "9" or "17.0.15" that has no "1." before it,
        // selects the tzdb.dat layout instead of the zoneinfo directory.
        if (!jreVersion.startsWith("1.") || Integer.parseInt(jreVersion.substring(2, 3)) >= 8) {
            jsr310 = true;
        }

        // A help flag returns at once, so later flags are not checked and Logger.init is skipped;
        // any unrecognised flag prints usage and aborts construction.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-h") || arg.equals("--help")) {
                helpOnly = true;
                return;
            } else if (arg.equals("-V") || arg.equals("--version"))  {
                showVersionOnly = true;
                verbose = true;
            } else if (arg.equals("-t") || arg.equals("--test")) {
                verificationOnly = true;
            } else if (arg.equals("-u") || arg.equals("--update")) {
                performUpdate = true;
            } else if (arg.equals("-f") || arg.equals("--force")) {
                performUpdate = true;
                forceUpdate = true;
            } else if (arg.equals("-bc") || arg.equals("--backwardcompatible")) {
                keepCompatibility = true;
            } else if(arg.equals("-v") || arg.equals("--verbose")) {
                verbose = true;
            } else {
                System.out.println(Messages.printf("unknown.flag", arg));
                System.out.println(Messages.printf("usage"));
                throw new TzRuntimeException();
            }
        }

        // Test mode never forces, even when -f is also given.
        if (verificationOnly) {
            forceUpdate = false;
        }
        // Flag combinations resolve this way: -u or -f together with -V or -t gives help; without
        // an update flag, help is shown unless -V or -t is present, and -bc without -t also gives
        // help. For example "-t -bc" verifies with compatibility data, while "-bc" alone prints
        // usage.
        if (performUpdate) {
            if (showVersionOnly || verificationOnly) {
                helpOnly = true;
            }
        } else {
            if ((keepCompatibility && !verificationOnly)
                || (!showVersionOnly && !verificationOnly)) {
                helpOnly = true;
            }
        }

        Logger.init(verbose, out);
    }

    /**
     * With help set, only usage is printed and no runtime files are inspected.
     */
    public void run() throws IOException {
        if (helpOnly) {
            System.out.println(Messages.printf("usage"));
            return;
        }

        if (!showVersionOnly) {
            Logger.println(Messages.printf("java.home", javaHome));
            Logger.println(Messages.printf("java.vendor", vendor));
            Logger.println(Messages.printf("java.version", jreVersion));
        } else {
            Logger.println("tzupdater version " + Version.VERSION);
        }

        // A null configuration means no bundled data fits this vendor and version; it is checked
        // only after the installed ID is logged, so that line still appears.
        DataConfiguration dataConfig
            = DataConfiguration.getDataConfiguration(vendor, jreVersion);

        String ziDirName = null;
        //Get JRE version if this JDK has a pre JSR-310 JRE
        if (!jsr310) {
            ziDirName = Utils.toZiDirName(javaHome);
            if (ziDirName == null) {
                throw new TzRuntimeException(Messages.printf("no.zi"));
            }
            currentID = Utils.getTzID(ziDirName);
        } else {
            String tzdbFileName = Utils.toTzdbFileName(javaHome);
            if (tzdbFileName == null) {
                throw new TzRuntimeException(Messages.printf("no.tzdb.file"));
            }
            currentID = Utils.getTzIDFromTZDB(tzdbFileName);
        }

        Logger.println(Messages.printf("jre.tzdata.version", currentID));
        if (dataConfig == null) {
            throw new TzRuntimeException(Messages.printf("no.tzdata", vendor, jreVersion));
        }
        Logger.println(Messages.printf("tool.tzdata.version", dataConfig.getTzID()));

        // Version mode stops once both IDs are reported.
        if (showVersionOnly) {
            return;
        }
        // perform verification only
        if (verificationOnly) {
            verify(dataConfig);
            return;
        }

        // perform TZ data update
        checkIfSameVersion(dataConfig);
        if (!jsr310) {
            update(ziDirName, currentID, dataConfig);
        } else {
            // The tzdb.dat path installs the fixed bundled resource and does not read dataConfig.
            updateTzDB();
        }
        Logger.println(Messages.printf("state.complete"));
    }

    /**
     * The new data and the backup are created as siblings of the zoneinfo directory, so its parent
     * must be writable.
     */
    private void update(String ziDirName, String currentID,
                        DataConfiguration dataConfig) throws IOException {
        String toID = dataConfig.getTzID();
        File ziDir = new File(ziDirName);
        File parentDir = ziDir.getParentFile();
        if (!parentDir.canWrite()) {
            throw new TzRuntimeException(Messages.printf("not.writable", parentDir.getAbsolutePath()));
        }

        // Names the new directory "<ziDirName>.<toID>", or with a suffix "_1", "_2" and so on if
        // that already exists.
        File newDir = getUniqueFile(ziDirName, toID);
        String resourceBase = dataConfig.getArchiveName();
        // A failed extraction deletes the partly written directory before the error propagates.
        if (!verificationOnly) {
            try {
                extract(newDir, resourceBase + ZIP_SUFFIX);
            } catch (IOException ex) {
                remove(newDir);
                throw ex;
            }
        }
        List<String> excludeList = null;
        // The compatibility exclusion list is passed to the verifier so that it skips the entries
        // that list names.
        if (keepCompatibility) {
            CompatibilityKeeper compat = CompatibilityKeeper.forID(
                    resourceBase + COMPAT_SUFFIX);
            if (compat != null) {
                Logger.print(Messages.printf("state.compat"));
                compat.keepCompatible(newDir);
                excludeList = compat.getExcludeList();
                Logger.println(Messages.printf("state.done"));
            }
        }
        // Replace zoneinfo files
        Logger.print(Messages.printf("state.renaming"));
        // The backup is named after the installed ID, so it records which data it holds.
        File backupDir = getUniqueFile(ziDirName, currentID);

        // If the live directory cannot be moved aside it is left untouched, and only the new
        // directory is discarded.
        if (!ziDir.renameTo(backupDir)) {
            // We can't make a backup copy.
            remove(newDir);
            Logger.println(Messages.printf("state.failed"));
            throw new TzRuntimeException(Messages.printf("error.cannot.rename", ziDir, backupDir));
        }

        // Here the live directory has already been renamed to the backup, so the backup must be
        // renamed back or the runtime has no zoneinfo directory.
        if (!newDir.renameTo(ziDir)) {
            // Rollback - restore environment
            Logger.println(Messages.printf("state.failed"));
            Logger.error(Messages.printf("error.cannot.rename", newDir, ziDir));
            Logger.print(Messages.printf("state.restoring"));
            if (backupDir.renameTo(ziDir)) {
                remove(newDir);
                Logger.print(Messages.printf("state.done"));
            } else {
                Logger.println();
                Logger.error(Messages.printf("error.cannot.restore", ziDir));
            }
            // raise error
            throw new TzRuntimeException();
        }
        Logger.println(Messages.printf("state.done"));

        // Run validation test
        Logger.print(Messages.printf("state.validating.new"));
        // Validation runs after the swap, against the data now in place; on failure the new data
        // is renamed back to its temporary name and deleted before the backup is restored.
        if (!Verifier.run(resourceBase + TEST_SUFFIX, excludeList)) {
            // Rollback - restore environment
            Logger.println(Messages.printf("state.failed"));
            Logger.error(Messages.printf("state.validation.failed"));
            Logger.print(Messages.printf("state.restoring"));
            if (ziDir.renameTo(newDir)) {
                remove(newDir);
                if (backupDir.renameTo(ziDir)) {
                    Logger.println(Messages.printf("state.done"));
                } else {
                    Logger.error(Messages.printf("error.cannot.restore", ziDir));
                }
            } else {
                Logger.error(Messages.printf("error.cannot.rename", ziDir, newDir));
            }
            // raise error
            throw new TzRuntimeException();
        }
        // Runs only on SunOS; after success the backup directory is kept.
        correctPackageDB();
        Logger.println(Messages.printf("state.done"));
    }

    /**
     * Any failure here is logged and ends the update with a TzRuntimeException; the temp directory
     * is removed in every case.
     */
    private void updateTzDB() {
        File tmpDir = null;
        try {
            // A JDK keeps the runtime files under jre/lib, so that path is tried when lib is
            // absent.
            File libDir = new File(javaHome + File.separator + "lib");
            if (!libDir.exists()) {
                libDir = new File(javaHome + File.separator + "jre" + File.separator + "lib");
            }
            //Create new tmp dir
            tmpDir = getTempDir(libDir.getAbsolutePath());
            //Copy tzdb.dat to tmp dir
            extractFile(tmpDir, TZDB_RESOURCE_PATH);

            // extractFile writes the resource "/data/tzdb.dat" to "<tmpDir>/data/tzdb.dat", which
            // the rename below picks up.
            File tzdbFile = new File(libDir + File.separator + "tzdb.dat");
            //Rename /lib/tzdb.dat to something
            File backupTzFile = new File(libDir + File.separator + "tzdb.dat." + currentID);
            Logger.println("Backing up original tzdata file to " + backupTzFile);
            if(!tzdbFile.renameTo(backupTzFile)) {
                Logger.println(Messages.printf("state.failed"));
                throw new TzRuntimeException(Messages.printf("error.cannot.rename", tzdbFile, backupTzFile));
            }

            //Move tzdb.dat to /lib
            File newTzdbFile = new File(tmpDir.getAbsoluteFile() + File.separator + "data" + File.separator + "tzdb.dat");
            if (!newTzdbFile.renameTo(tzdbFile)) {
                Logger.println(Messages.printf("state.failed"));
                // Put the original back, so the runtime keeps a tzdb.dat.
                if (!backupTzFile.renameTo(tzdbFile)) {
                    Logger.error(Messages.printf("error.cannot.restore", tzdbFile));
                }
                throw new TzRuntimeException(Messages.printf("error.cannot.rename", newTzdbFile, tzdbFile));
            }
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg != null) {
                Logger.error(msg);
            }
            throw new TzRuntimeException();
        } finally {
            // remove() ignores null, which covers a failure before the temporary directory was
            // created.
            remove(tmpDir);
        }
    }

    /**
     * IDs are compared as plain strings: for example "tzdata2023c" against "tzdata2024a" is
     * negative, so the update proceeds, while an equal or greater installed ID stops it unless
     * forced.
     */
    private void checkIfSameVersion(DataConfiguration dataConfig) {
        String toID = dataConfig.getTzID();
        if (!forceUpdate) {
            int order = currentID.compareTo(toID);
            if (order == 0) {
                throw new TzRuntimeException(Messages.printf("tzdata.version.same"));
            } else if (order > 0) {
                throw new TzRuntimeException(Messages.printf("tzdata.version.later"));
            }
        }
    }

    private void extract(File targetDir, String zipFile) throws IOException {
        InputStream in = getClass().getResourceAsStream(zipFile);
        if (in == null) {
            throw new TzupdaterException(zipFile + " not found");
        }
        try {
            extract(targetDir, in);
        } finally {
            // The resource stream is closed whether or not extraction succeeds.
            in.close();
        }
    }

    /**
     * targetDir must not exist yet, because mkdirs() returns false for an existing directory and
     * that aborts extraction.
     */
    private void extract(File targetDir, InputStream in) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        Logger.print(Messages.printf("state.extracting"));
        if (!targetDir.mkdirs()) {
            Logger.println(Messages.printf("state.failed"));
            throw new IOException(Messages.printf("error.cannot.mkdir", targetDir));
        }
        // Directory entries are kept so their modification times can be set after all files are
        // written, since writing files into a directory changes its time.
        List<ZipEntry> dirEntries = new ArrayList<ZipEntry>(64);
        OutputStream out;
        byte[] buf = new byte[BUFSIZE];

        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {
            File target = new File(targetDir, ze.getName());
            if (ze.isDirectory()) {
                if (!target.mkdirs()) {
                    Logger.println(Messages.printf("state.failed"));
                    throw new IOException(Messages.printf("error.cannot.mkdir", target));
                }
                dirEntries.add(ze);
            } else {
                try {
                    out = new FileOutputStream(target);
                } catch (FileNotFoundException ex) {
                    Logger.println(Messages.printf("state.failed"));
                    throw ex;
                }
                try {
                    // Copies exactly the entry's declared size from the zip stream.
                    copy(zin, out, ze.getSize(), buf);
                } finally {
                    out.close();
                }
                try {
                    // setWritable and setExecutable are absent on runtimes before Java 6, so
                    // NoSuchMethodError is ignored there; the time is set before the file becomes
                    // read-only.
                    target.setWritable(true, true);
                } catch (NoSuchMethodError nsme) { /* ignore */
                }
                target.setLastModified(ze.getTime());
                target.setReadOnly();
                try {
                    target.setExecutable(false);
                } catch (NoSuchMethodError nsme) { /* ignore */
                }
            }
            zin.closeEntry();
        }

        // Restore permissions and modification times of all directories
        for (ZipEntry dze : dirEntries) {
            File dir = new File(targetDir, dze.getName());
            try {
                dir.setWritable(true, true);
            } catch (NoSuchMethodError nsme) { /* ignore */
            }
            dir.setLastModified(dze.getTime());
        }
        zin.close();
        Logger.println(Messages.printf("state.done"));
    }

    /**
     * The target path is targetDir plus the resource path: "/data/tzdb.dat" becomes
     * "<targetDir>/data/tzdb.dat", while "/pkg_resolve.sh" has its only slash at index 0 and needs
     * no subdirectory.
     */
    private void extractFile(File targetDir, String fileRes) throws IOException {
        InputStream in = getClass().getResourceAsStream(fileRes);
        if (in == null) {
            throw new TzupdaterException(fileRes + " not found in bundle");
        }
        Logger.print(Messages.printf("state.extracting"));
        byte[] buf = new byte[BUFSIZE];
        OutputStream out;

        File targetFile = new File(targetDir + File.separator + fileRes);
        Logger.println("Creating: " + targetDir + File.separator + ": " + fileRes);

        try {
            if (fileRes.lastIndexOf('/') > 0) {
                File d = new File(targetFile.getParent());
                // mkdirs() also returns false when the directory already exists, which aborts
                // here.
                if (!d.mkdirs()) {
                    Logger.error("Failed to make dir " + d.getAbsolutePath());
                    throw new IOException("cannot make directory " + d.getAbsolutePath());
                }
                Logger.println("Need to make dir " + d.getAbsolutePath());
            }
            out = new FileOutputStream(targetFile);
        } catch (FileNotFoundException ex) {
            // The resource stream is closed on every failure path before rethrowing.
            in.close();
            Logger.error(Messages.printf("state.failed"));
            throw ex;
        } catch (IOException ex) {
            in.close();
            throw ex;
        }
        try {
            copy(in, out, buf);
        } finally {
            out.close();
            in.close();
        }
        Logger.println(Messages.printf("state.done"));
    }

    /**
     * Checks the bundled test data without changing anything; a tzdb.dat runtime always applies
     * the compatibility exclusions, while a zoneinfo runtime does so only with -bc.
     */
    private void verify(DataConfiguration dataConfig) throws IOException {
        String resourceBase = dataConfig.getArchiveName();
        List<String> excludeList = null;
        if (keepCompatibility || jsr310) {
            CompatibilityKeeper compat = CompatibilityKeeper.forID(
                    resourceBase + COMPAT_SUFFIX);
            if (compat != null) {
                // No target directory is passed, since nothing is extracted in verify mode.
                compat.keepCompatible(null);
                excludeList = compat.getExcludeList();
            }
        }
        Logger.println(Messages.printf("state.validating"));
        if (!Verifier.run(resourceBase + TEST_SUFFIX, excludeList)) {
            Logger.println();
            throw new TzRuntimeException(Messages.printf("state.validation.failed"));
        }
        Logger.println(Messages.printf("state.validation.complete"));
    }

    /**
     * Stops after len bytes or at end of stream, whichever comes first, and never reads past the
     * current zip entry's size.
     */
    private void copy(InputStream in, OutputStream out,
                      long len, byte[] buf) throws IOException {
        int l;
        while (len > 0 && ((l = in.read(buf, 0, Math.min((int) len, buf.length))) > 0)) {
            out.write(buf, 0, l);
            len -= l;
        }
    }

    /**
     * Deletes a file tree depth first; null or absent input does nothing, and failed deletes are
     * ignored.
     */
    private void remove(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                remove(f);
            } else {
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Copies to the end of the stream.
     */
    private void copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
        int bytesRead;
        // A read that returns 0 also ends the copy.
        while ((bytesRead = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, bytesRead);
        }
    }

    /**
     * For prefix "zi" and id "X" this tries "zi.X", then "zi.X_1", "zi.X_2" and so on, returning
     * the first name that does not exist.
     */
    private static File getUniqueFile(String ziDirPrefix, String id) {
        File aFile = new File(ziDirPrefix + "." + id);
        if (!aFile.exists()) {
            return aFile;
        }
        int cnt = 1;
        do {
            aFile = new File(ziDirPrefix + "." + id + "_" + cnt++);
        } while (aFile.exists());
        return aFile;
    }

    /**
     * Runs the bundled shell script with the path of this runtime's java launcher; its errors are
     * only logged and never fail the update.
     */
    void correctPackageDB() {
         // Any other operating system returns here without doing anything.
         if ( !osName.toLowerCase().startsWith("sunos")) {
             return;
         }

        // Execute on Solaris only
        File tmpDir = null;
        try {
            File libDir = new File(javaHome + File.separator + "lib");
            if (!libDir.exists()) {
                libDir = new File(javaHome + File.separator + "jre" + File.separator + "lib");
            }
            //Create new tzdata directory
            tmpDir = getTempDir(libDir.getAbsolutePath());
            //Copy resource pkg_resolve.sh to new temp dir
            extractFile(tmpDir, '/' + SCRIPT_NAME);

            //Work out path to jre java starter
            File binDir = new File(javaHome + File.separator + "bin");
            if (!binDir.exists()) {
                binDir = new File(javaHome + File.separator + "jre" + File.separator + "bin");
            }

            //Run .sh resolver and than proceed
            String cmd = "/bin/ksh " + tmpDir.getAbsolutePath() + "/"
                    + SCRIPT_NAME + " " + binDir + File.separator + "java";

            // The child's output is echoed line by line and read to the end before waitFor(), and
            // a non-zero exit status is only reported.
            Process child = Runtime.getRuntime().exec(cmd);

            BufferedReader br = new BufferedReader(new InputStreamReader(child.getInputStream()));

            String line;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }

            try {
                int result = child.waitFor();
                if (result != 0) {
                    System.err.println("exit value = " + result);
                }
            } catch (InterruptedException e) {
                System.err.println(e);
                // will continue
            }
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg != null) {
                Logger.error(msg);
            }
        } finally {
            // The extracted script and its temporary directory are deleted whether or not it ran.
            remove(tmpDir);
        }
    }

    /**
     * mkdir (not mkdirs) is enough because the lib directory already exists; the name is unique,
     * so a failure means the directory could not be created.
     */
    private static File getTempDir(String libDirName) {
        File tmpDir = getUniqueFile(libDirName + File.separator + "tz", "tmp");
        if (!tmpDir.mkdir()) {
            throw new TzRuntimeException(Messages.printf("nocreate.tempdir", tmpDir.getAbsolutePath()));
        }
        return tmpDir;
    }

    /**
     * No output stream is passed to the logger here; a TzupdaterException propagates, and any
     * other exception logs its message and exits with status 1.
     */
    public static void main(String[] args) {
        try {
            TimezoneUpdater tzupdater = new TimezoneUpdater(args, null);
            tzupdater.run();
        } catch (TzupdaterException ex) {
            throw ex;
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg != null) {
                Logger.error(msg);
            }
            System.exit(1); // error exit
        }
    }
}
