/*
 * Prepares a temporary user folder, creates the browser and loads the plugins while capturing
 * stdout, then pulls the browser URL from what was printed. call reaches the zhtml plugin through
 * its IPC interface and invokes a method by name.
 */
package ru.quasatec.plugins.zhtml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gudy.azureus2.plugins.PluginInterface;

import com.aelitis.azureus.core.impl.AzureusCoreImpl;
import com.aelitis.azureus.ui.html.zona.ZonaBrowser;
import com.aelitis.azureus.ui.swt.shells.main.MainWindow;

/**
 * Starts the host stand-in's part that matters here: a user folder, the browser, the plugins.
 */
class HostFixture {

    static File userDir;

    /** Loads the plugins and returns the URL the plugin gave the browser. */
    static String start() throws Exception {
        // The folder is published as host.user.dir before the browser is created or any plugin
        // loaded.
        userDir = Files.createTempDirectory("host").toFile();
        System.setProperty("host.user.dir", userDir.getPath());
        ZonaBrowser.create();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so every printed line reaches the buffer, and stdout is restored in
        // finally even when loading throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            MainWindow.loadPlugins();
        } finally {
            System.setOut(stdout);
        }
        Matcher url = Pattern.compile("Browser URL: (\\S+)").matcher(printed.toString("UTF-8"));
        // The first "Browser URL: " followed by non-space text gives the URL; null when none was
        // printed.
        return url.find() ? url.group(1) : null;
    }

    static Object call(String method, Object... args) throws Exception {
        PluginInterface zhtml = AzureusCoreImpl.getSingleton().getPluginManager().getPluginInterfaceByID("zhtml", false);
        return zhtml.getIPC().invoke(method, args);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
