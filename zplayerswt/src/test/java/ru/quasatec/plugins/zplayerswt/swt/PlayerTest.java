/*
 * Integration tests that open the host window on real media files, find the player's controls by
 * walking the SWT widget tree, fire selection events on them, and then check both the bar's text
 * and the media player's state. Every wait runs the SWT event loop itself through waitFor, so
 * queued display work can go on while a test blocks on the display thread. Class setup lays out a
 * temporary plugin folder that links the system mplayer and a font. Each test's teardown closes
 * the window and resets the saved mute setting.
 */
package ru.quasatec.plugins.zplayerswt.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.aelitis.azureus.ui.html.zona.ZonaBrowser;
import com.aelitis.azureus.ui.swt.shells.main.MainWindow;

import ru.quasatec.player.MediaPlaybackState;

/**
 * The host stand-in opens its window with the plugins on the class path and plays files through
 * PlayerSWTPlugin's Player and the real mplayer; the tests press its controls.
 */
public class PlayerTest {

    /**
     * Resolved once at class load against the working directory, so the tests expect to run from
     * this module's folder, next to the zmplayer module.
     */
    private static final String CLIP = new File("../zmplayer/src/test/resources/clip.mkv").getAbsolutePath();
    private static final String CUT = new File("../zmplayer/src/test/resources/cut.mkv").getAbsolutePath();

    private Shell shell;

    @BeforeClass
    public static void pluginFolder() throws Exception {
        // A fresh temp directory is made for each run, and the property points the host at it. The
        // setup fails if either symbolic link cannot be created, e.g. when a file with that name
        // already exists.
        File userDir = Files.createTempDirectory("host").toFile();
        System.setProperty("host.user.dir", userDir.getPath());
        File plugin = new File(userDir, "plugins/zmplayer");
        new File(plugin, "fonts").mkdirs();
        Files.createSymbolicLink(new File(plugin, "mplayer").toPath(), new File("/usr/bin/mplayer").toPath());
        Files.createSymbolicLink(new File(plugin, "fonts/segoeuib.ttf").toPath(),
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf").toPath());
    }

    @After
    public void closeHost() {
        // The host window is closed first, then the shell that open returned.
        MainWindow.close();
        shell.dispose();
        // Reset so that a test failing between its two mute presses doesn't leave the saved
        // setting on for the next test.
        COConfigurationManager.setParameter("Player mute setting", false);
    }

    private Player open(String... files) throws Exception {
        shell = MainWindow.open(Display.getDefault(), files);
        return player();
    }

    private static Player player() {
        // Cast to Player so the tests can read its controls, mediaPlayer and options fields
        // directly.
        return (Player) ZonaBrowser.getInstance().getVideoPlayer();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Fifteen-second deadline per wait; the assertion fails with the name of the awaited
        // condition.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // readAndDispatch returns false when no event is queued, and only then does the loop
            // sleep 10 ms, which avoids a busy spin while still handling bursts of events without
            // delay.
            if (!Display.getDefault().readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Depth-first, in child order, so index 0 is the first matching widget in creation order. The
     * tests rely on this: button 0 is play/pause, scale 0 is position, scale 1 is volume, and
     * label 0 is the time.
     */
    private <T extends Control> List<T> find(Class<T> type, Composite in) {
        List<T> found = new ArrayList<T>();
        for (Control child : in.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find(type, (Composite) child));
            }
        }
        return found;
    }

    /**
     * Matches the exact text, which changes for play/pause, so callers ask for "Play" or "Pause"
     * according to the state they expect.
     */
    private Button button(String text) {
        for (Button button : find(Button.class, shell)) {
            if (button.getText().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private String time() {
        return find(Label.class, shell).get(0).getText();
    }

    private static void press(Widget widget) {
        // Calls the Selection listeners without a real click, so the widget's own state is not
        // changed; the tests set selections themselves before pressing.
        widget.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    public void controlsDriveTheMediaPlayerAndShowItsEvents() throws Exception {
        Player player = open(CLIP);
        // "Pause" appears once setPlaying(true) has run on the bar.
        waitFor("playing", () -> find(Button.class, shell).get(0).getText().equals("Pause"));
        // The pattern accepts a current time of 1 to 5 seconds against a 6-second duration.
        waitFor("duration and time", () -> time().matches("0:0[1-5] / 0:06"));
        assertEquals(100, player.controls.getDownloadPercent(), 0);
        assertEquals(50, find(Scale.class, shell).get(1).getSelection());

        press(button("Pause"));
        assertEquals(MediaPlaybackState.Paused, player.mediaPlayer.getCurrentState());
        press(button("Play"));
        assertEquals(MediaPlaybackState.Playing, player.mediaPlayer.getCurrentState());

        Scale position = find(Scale.class, shell).get(0);
        double target = player.mediaPlayer.getPosition() + 2.5;
        // The scale holds only integers, so the target is rounded up; e.g. position 1.3 gives a
        // target of 3.8 and a selection of 4.
        position.setSelection((int) Math.ceil(target));
        press(position);
        long seekStart = System.currentTimeMillis();
        waitFor("seek", () -> player.mediaPlayer.getPosition() >= target);
        // The seek has to reach the target within 1.5 s of the press.
        assertTrue(System.currentTimeMillis() - seekStart < 1500);

        Scale volume = find(Scale.class, shell).get(1);
        volume.setSelection(30);
        press(volume);
        // Pressed twice: the first press must mute the player and save the setting, the second
        // must unmute it.
        press(button("Mute"));
        assertTrue(player.mediaPlayer.isMute());
        assertTrue(COConfigurationManager.getBooleanParameter("Player mute setting"));
        press(button("Mute"));
        assertFalse(player.mediaPlayer.isMute());
        waitFor("volume 30 reached the player", () -> player.mediaPlayer.getVolume() == 60);
    }

    @Test
    public void trackMenuIsBuiltFromThePlayersTracksAndSwitchesThem() throws Exception {
        Player player = open(CLIP);
        waitFor("tracks", () -> player.mediaPlayer.getAudioTracks().length == 2 && player.mediaPlayer.getSubtitles().length == 2);
        press(button("Tracks"));
        MenuItem[] items = shell.getMenu().getItems();
        // Six items: two audio tracks, a separator at index 2, subtitle entries from index 3, and
        // "Hide subtitles" last.
        assertEquals(6, items.length);
        assertTrue(items[0].getText().startsWith("Audio track 1 English"));
        assertTrue(items[1].getText().startsWith("Audio track 2 Russian"));
        assertTrue(items[0].getSelection());
        assertEquals(SWT.SEPARATOR, items[2].getStyle() & SWT.SEPARATOR);
        assertTrue(items[3].getText(), items[3].getText().startsWith("Subtitles 1"));
        assertEquals("Hide subtitles", items[5].getText());
        assertTrue(items[5].getSelection());
        // The selection is moved by hand, as a click on the item would do, because press alone
        // leaves it unchanged.
        items[0].setSelection(false);
        items[1].setSelection(true);
        press(items[1]);
        assertEquals("Russian;1;ru;STREAM", player.mediaPlayer.getActiveAudioTrackId());
        // Hidden so the menu isn't left open going into teardown.
        shell.getMenu().setVisible(false);
    }

    @Test
    public void prevNextFullScreenAndShutdownGoThroughTheHost() throws Exception {
        Player first = open(CLIP, CUT);
        waitFor("playing", () -> find(Button.class, shell).get(0).getText().equals("Pause"));
        assertFalse(button("Prev").isEnabled());
        press(button("Next"));
        // Moving to another file gives a different Player instance; the 1:00 duration identifies
        // the second file.
        waitFor("second file", () -> player() != first && time().endsWith("/ 1:00"));
        assertTrue(button("Prev").isEnabled());
        assertFalse(button("Next").isEnabled());
        assertFalse(button("Tracks").isEnabled());
        press(button("Tracks"));
        // The bar shows 0 items in the menu, matching the disabled Tracks button.
        assertEquals("one audio track, no subtitles: no items", 0, shell.getMenu().getItems().length);
        Player second = player();
        press(button("Prev"));
        waitFor("first file again", () -> player() != second && time().endsWith("/ 0:06"));

        press(button("Full screen"));
        assertTrue(shell.getFullScreen());
        press(button("Full screen"));
        assertFalse(shell.getFullScreen());
        press(button("Close"));
        // Close leaves the shell with no children.
        assertEquals(0, shell.getChildren().length);
        // Polls the JVM's child processes until none is alive, so no mplayer outlives the player.
        waitFor("no mplayer process", () -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
    }

    @Test
    public void clipCutShortRestartsThroughTheHostAtTheSavedPosition() throws Exception {
        Player player = open(CUT);
        waitFor("end before 99 % and a restart 25 s on", () -> player.options.getStartPosition() > 25);
        waitFor("restarting", () -> player.mediaPlayer.getCurrentState() != MediaPlaybackState.Playing);
        waitFor("playing again", () -> player.mediaPlayer.getCurrentState() == MediaPlaybackState.Playing);
        long restarted = System.currentTimeMillis();
        // the seek past the data lands on its last key frame at once; playing there takes 5 s
        waitFor("the saved position sought", () -> player.mediaPlayer.getPosition() > 5);
        // Playing from zero can't pass 5 s within 2.5 s, so this bound shows that the saved
        // position was used.
        assertTrue(System.currentTimeMillis() - restarted < 2500);
        // The restart reuses the same Player rather than creating a new one.
        assertSame(player, player());
        assertTrue(shell.isVisible());
    }

    @Test
    public void aRestartThatFindsNoFileStillReopensThePlayerView() throws Exception {
        // Works on a temp copy, so deleting it below leaves the shared test file in place.
        File copy = File.createTempFile("cut", ".mkv");
        Files.copy(new File(CUT).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Player player = open(copy.getPath());
        waitFor("playing", () -> player.mediaPlayer.getPosition() > 1);
        // mplayer reads on to the early end, and the restart finds the file gone
        copy.delete();
        // The shell is hidden first, so becoming visible can only come from the restart reopening
        // the view.
        shell.setVisible(false);
        waitFor("the view reopened", shell::isVisible);
    }
}
