package com.aelitis.azureus.ui.swt.shells.main;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.core3.util.FileUtil;
import org.gudy.azureus2.plugins.Plugin;
import org.gudy.azureus2.plugins.PluginInterface;

import com.aelitis.azureus.core.impl.AzureusCoreImpl;
import com.aelitis.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.swt.IPlayer;

/**
 * Stand-in for the host program's window, and its start: opens the window, creates the browser,
 * loads the plugins named by the plugin.properties resources on the class path, plays the files
 * given as arguments (prev and next move through them), and on close stops the player and the
 * core.
 */
public class MainWindow {

    private static Shell shell;
    private static List<String> files = Arrays.asList();
    private static int current;

    public static void main(String[] args) throws Exception {
        Display display = new Display();
        open(display, args);
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        close();
        display.dispose();
    }

    /** Opens the window, creates the browser, loads the plugins and plays the first file. */
    public static Shell open(Display display, String... fileNames) throws Exception {
        shell = new Shell(display);
        shell.setText("Plugin host");
        shell.setLayout(new FillLayout());
        shell.setSize(960, 600);
        shell.open();
        ZonaBrowser.create();
        loadPlugins();
        files = Arrays.asList(fileNames);
        if (!files.isEmpty()) {
            playVideo(files.get(0), null, null, false, false);
        }
        return shell;
    }

    /** The window is closed: the player and the core stop. */
    public static void close() {
        IPlayer player = ZonaBrowser.getInstance().getVideoPlayer();
        if (player != null) {
            player.closePlayer(false);
        }
        AzureusCoreImpl.getSingleton().stop();
    }

    /** Each plugin's folder is plugins/<id> in the host's user folder. */
    public static void loadPlugins() throws Exception {
        Enumeration<URL> resources = MainWindow.class.getClassLoader().getResources("plugin.properties");
        while (resources.hasMoreElements()) {
            Properties properties = new Properties();
            InputStream in = resources.nextElement().openStream();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            String id = properties.getProperty("plugin.id");
            if (id == null) {
                // another library's plugin.properties (the SWT jar has one)
                continue;
            }
            Plugin plugin = (Plugin) Class.forName(properties.getProperty("plugin.class")).getDeclaredConstructor().newInstance();
            PluginInterface pluginInterface = new PluginInterface(FileUtil.getUserFile("plugins/" + id), plugin);
            AzureusCoreImpl.getSingleton().getPluginManager().register(id, pluginInterface);
            plugin.initialize(pluginInterface);
        }
    }

    /**
     * Plays mrl in the window, in a new player from the registered creator; a restart reuses the
     * current player and its options. The options say whether the list has a file before or after.
     */
    public static void playVideo(final String mrl, final String torrentId, Object source, boolean restart, boolean external) {
        final ZonaBrowser browser = ZonaBrowser.getInstance();
        if (browser.getPlayerCreator() == null) {
            System.err.println("No player plugin is loaded: " + mrl);
            return;
        }
        if (files.contains(mrl)) {
            current = files.indexOf(mrl);
        }
        if (!restart || browser.getVideoPlayer() == null) {
            shell.getDisplay().syncExec(new Runnable() {
                public void run() {
                    IPlayer old = browser.getVideoPlayer();
                    if (old != null) {
                        old.closePlayer(false);
                    }
                    PlayerOptions options = new PlayerOptions();
                    options.setOption("torrentId", torrentId);
                    options.setOption("hasPrev", current > 0 && files.contains(mrl));
                    options.setOption("hasNext", current < files.size() - 1 && files.contains(mrl));
                    browser.setVideoPlayer(browser.getPlayerCreator().createPlayer(shell, options));
                    shell.layout(true, true);
                }
            });
        }
        browser.getVideoPlayer().play(mrl);
    }

    /** "openPlayer" shows and activates the window; "prev" and "next" play the file before or after. */
    public static void handlePlayMessage(final String operation) {
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if ("openPlayer".equals(operation)) {
                    shell.setVisible(true);
                    shell.setActive();
                    shell.layout(true, true);
                } else if ("prev".equals(operation) && current > 0) {
                    playVideo(files.get(current - 1), null, null, false, false);
                } else if ("next".equals(operation) && current < files.size() - 1) {
                    playVideo(files.get(current + 1), null, null, false, false);
                }
            }
        });
    }
}
