/*
 * Gives each test class one shared shell, and each test a new plugin folder with an MPlayer
 * started through MPlayerPlugin. The player's listeners record into synchronized lists and
 * volatile fields. The tests read them while waitFor pumps the SWT loop, so events posted to the
 * display keep being dispatched while a test waits. Subclasses choose the binary that the folder
 * links as "mplayer".
 */
package ru.quasatec.plugins.zmplayer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.plugins.PluginInterface;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import ru.quasatec.player.Language;
import ru.quasatec.player.LanguageSource;
import ru.quasatec.player.MediaPlaybackState;
import ru.quasatec.player.MetaDataListener;

/**
 * An SWT shell, an MPlayer started through its plugin, and what its listeners heard.
 */
abstract class PlayerFixture {

    /**
     * Static because openShell creates the shell once per class and all the tests of that class
     * share it.
     */
    static Display display;
    static Shell shell;

    MPlayer player;
    /**
     * Listeners add from the player's threads while tests read. lastPosition also locks positions
     * so its check and its get see the same list.
     */
    final List<MediaPlaybackState> states = Collections.synchronizedList(new ArrayList<MediaPlaybackState>());
    final List<Double> positions = Collections.synchronizedList(new ArrayList<Double>());
    final List<Integer> volumes = Collections.synchronizedList(new ArrayList<Integer>());
    final List<Double> buffering = Collections.synchronizedList(new ArrayList<Double>());
    final List<String> audioChanges = Collections.synchronizedList(new ArrayList<String>());
    final List<Language> subtitleChanges = Collections.synchronizedList(new ArrayList<Language>());
    /**
     * Volatile because a metadata callback writes these fields while the test thread reads them.
     */
    volatile double duration;
    volatile String resolution;

    @BeforeClass
    public static void openShell() {
        display = Display.getDefault();
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setSize(640, 480);
        shell.open();
    }

    @AfterClass
    public static void closeShell() {
        shell.dispose();
    }

    /** The binary the plugin starts, linked into a plugin folder with the subtitle font. */
    abstract File binary() throws Exception;

    @Before
    public void startPlugin() throws Exception {
        // MPlayerPlugin looks for "mplayer" in the plugin directory when not on Windows, so the
        // symlink has to sit in this folder.
        File dir = Files.createTempDirectory("zmplayer").toFile();
        new File(dir, "fonts").mkdir();
        // The DejaVu Sans Bold font at this system path must exist, because it is linked under the
        // name fonts/segoeuib.ttf.
        Files.createSymbolicLink(new File(dir, "fonts/segoeuib.ttf").toPath(),
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf").toPath());
        Files.createSymbolicLink(new File(dir, "mplayer").toPath(), binary().toPath());
        MPlayerPlugin plugin = new MPlayerPlugin();
        plugin.initialize(new PluginInterface(dir, plugin));
        player = new MPlayer();
        player.addStateListener(states::add);
        player.addPositionListener(positions::add);
        player.addVolumeListener(volumes::add);
        player.addBufferingListener(buffering::add);
        player.addMetaDataListener(new MetaDataListener() {
            public void receivedDuration(double seconds) {
                duration = seconds;
            }

            public void receivedVideoResolution(int width, int height) {
                resolution = width + "x" + height;
            }

            public void receivedDisplayResolution(int width, int height) {
                // This appends to the video resolution. If the display size came first, the field
                // would read "null 320x180".
                resolution += " " + width + "x" + height;
            }

            public void foundSubtitle(Language subtitle) {
            }

            public void activeSubtitleChanged(String subtitleId, LanguageSource source) {
            }

            public void activeSubtitleChanged(Language subtitle, List<String> subtitleIds) {
                subtitleChanges.add(subtitle);
            }

            public void activeAudioTrackChanged(String audioTrackId, List<String> audioTrackIds) {
                audioChanges.add(audioTrackId);
            }
        });
    }

    @After
    public void stopPlayer() {
        // Stopping after each test keeps a player process from outliving its test.
        player.stop();
    }

    /** Runs the SWT loop until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 15000, condition);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked on each turn, so a condition that never holds fails with the
        // name of what was awaited.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The loop sleeps 10 ms only when no event was waiting, so pending events are drained
            // first.
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs the SWT loop for the whole period, whatever happens meanwhile.
        waitFor("nothing", () -> System.currentTimeMillis() >= end);
    }

    double lastPosition() {
        synchronized (positions) {
            return positions.isEmpty() ? -1 : positions.get(positions.size() - 1);
        }
    }
}
