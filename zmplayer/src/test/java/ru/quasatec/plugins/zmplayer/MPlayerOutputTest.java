/*
 * Drives MPlayer with scripted output and checks the tracks, seeks, buffering figures, volume
 * commands and stop behaviour it derives. The fixture's per-test setup calls binary(), which sets
 * dir, and play() then writes its scripts there, so that setup must run first. The commands the
 * player sends are read back from the .in file that matches each script.
 */
package ru.quasatec.plugins.zmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import ru.quasatec.player.Language;
import ru.quasatec.player.LanguageSource;
import ru.quasatec.player.MediaPlaybackState;
import ru.quasatec.player.PlayerOptions;
import ru.quasatec.utils.ExternalResourceManager;

/**
 * Feeds MPlayer's output path from a fake mplayer, which prints the file it is given to play and
 * records its arguments and the commands it receives beside it. It writes the lines starting "!" to
 * stderr at once, then the others one by one, so that a backlog of error lines would land between
 * them if the two streams were read apart. At a line "?x" it waits for a command starting with x.
 */
public class MPlayerOutputTest extends PlayerFixture {

    private File dir;

    File binary() throws Exception {
        dir = Files.createTempDirectory("fake").toFile();
        File fake = new File(dir, "fake-mplayer");
        Files.write(fake.toPath(), ("#!/bin/sh\nfor last; do :; done\necho \"$@\" > \"$last.args\"\nout=$(grep -v '^!' \"$last\")\nIFS='\n'\n"
                + "sed -n 's/^!//p' \"$last\" >&2\nfor l in $out; do case $l in \\?*) while read -r c; do echo \"$c\" >> \"$last.in\"; "
                + "case $c in \"${l#?}\"*) break;; esac; done;; *) echo \"$l\";; esac; sleep 0.001; done\nexec cat >> \"$last.in\"\n").getBytes());
        fake.setExecutable(true);
        return fake;
    }

    private File play(PlayerOptions options, String... lines) throws Exception {
        // nanoTime keeps the scripts of one test apart. For example, the two plays in the
        // saved-position test record into separate .in files.
        File output = new File(dir, "out" + System.nanoTime() + ".txt");
        Files.write(output.toPath(), Arrays.asList(lines));
        player.play(output.getPath(), shell, options);
        return new File(output + ".in");
    }

    private static String commands(File in) {
        try {
            // The .in file does not exist until the script first appends to it, so a missing file
            // reads as no commands yet.
            return in.exists() ? new String(Files.readAllBytes(in.toPath())) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void trackBlocksBecomeTracksAfterTheErrorLinesWrittenBeforeThem() throws Exception {
        // Like mplayer's font errors, written before the blocks and more than a pipe holds.
        List<String> lines = new ArrayList<String>(Collections.nCopies(50000, "!font"));
        // These lines should give two audio tracks and two subtitles. Three-letter language codes
        // map to the Locales en, ru and de. An audio track without a NAME line keeps a null name.
        // The file subtitle takes its file name as name and the full path as source info.
        lines.addAll(Arrays.asList("ID_AUDIO_ID=0", "ID_AID_0_LANG=eng", "ID_AID_0_NAME=Main", "ID_AUDIO_ID=1",
                "ID_AID_1_LANG=rus", "ID_SUBTITLE_ID=3", "ID_SID_3_NAME=Signs", "ID_SID_3_LANG=ger",
                "ID_FILE_SUB_ID=1", "ID_FILE_SUB_FILENAME=/nowhere/film.ass", "ID_VIDEO_ID=0", "Starting playback..."));
        play(new PlayerOptions(), lines.toArray(new String[0]));
        waitFor("playing", () -> states.contains(MediaPlaybackState.Playing));
        Language[] audio = player.getAudioTracks();
        assertEquals(2, audio.length);
        assertEquals("Main", audio[0].getName());
        assertEquals(new Locale("en"), audio[0].getLanguage());
        assertEquals("1", audio[1].getId());
        assertNull(audio[1].getName());
        assertEquals(new Locale("ru"), audio[1].getLanguage());
        Language[] subs = player.getSubtitles();
        assertEquals(2, subs.length);
        assertEquals(LanguageSource.STREAM, subs[0].getSource());
        assertEquals("Signs", subs[0].getName());
        assertEquals(new Locale("de"), subs[0].getLanguage());
        assertEquals(LanguageSource.FILE, subs[1].getSource());
        assertEquals("film.ass", subs[1].getName());
        assertEquals("/nowhere/film.ass", subs[1].getSourceInfo());
    }

    @Test
    public void savedPositionIsSoughtOnTheFirstLengthOnlyAndNotNearTheEnd() throws Exception {
        PlayerOptions options = new PlayerOptions();
        options.setStartPosition(50);
        File in = play(options, "Starting playback...", "ANS_LENGTH=100.0", "ANS_LENGTH=100.0");
        waitFor("seek", () -> commands(in).contains("seek 50.0 0"));
        waitFor("duration", () -> duration == 100);
        pump(300);
        // The second ANS_LENGTH must not seek again, so the first and the last "seek " have to be
        // the same occurrence.
        assertEquals(commands(in).indexOf("seek "), commands(in).lastIndexOf("seek "));

        // 81 s of 100 leaves 19 s to play, and no seek may be sent. The 50 s start above left 50 s
        // and was sought.
        options.setStartPosition(81);
        File late = play(options, "Starting playback...", "ANS_LENGTH=100.0", "Exiting... (End of file)");
        waitFor("end", () -> player.getCurrentState() == MediaPlaybackState.Closed);
        pump(300);
        assertFalse(commands(late).contains("seek"));
    }

    @Test
    public void aSeekEndsAtItsTargetBeforeTheQueuedOneIsSent() throws Exception {
        // The script prints 2.0, then blocks at "?seek" until a seek command arrives. It then
        // prints 2.1 and blocks on "?none", which no command here matches, so the reported time
        // stays short of the first target 3.
        File in = play(new PlayerOptions(), "Starting playback...", "A:   2.0 V:   2.0 ", "?seek", "A:   2.1 V:   2.1 ", "?none");
        waitFor("position", () -> lastPosition() == 2);
        player.setPosition(3);
        player.setPosition(4);
        waitFor("a time short of the target", () -> lastPosition() > 2);
        pump(300);
        // Only one seek may have gone out: the queued target 4 waits for the time to reach 3,
        // which the script never prints.
        assertEquals(commands(in), commands(in).indexOf("seek "), commands(in).lastIndexOf("seek "));
    }

    @Test
    public void theChosenVobSubFileIsGivenAtStart() throws Exception {
        File video = new File(dir, "film.txt");
        Files.write(video.toPath(), Arrays.asList("Starting playback..."));
        new File(dir, "film.a.sub").createNewFile();
        new File(dir, "film.b.sub").createNewFile();
        // The test takes whichever file detectSubtitles lists first, so it does not rely on that
        // order.
        File first = ExternalResourceManager.getInstance().detectSubtitles(video, null, false).get(0);
        PlayerOptions options = new PlayerOptions();
        options.setOption("initialSubtitlesName", first.getName());
        player.play(video.getPath(), shell, options);
        File args = new File(video + ".args");
        waitFor("arguments", () -> args.length() > 0);
        String sent = new String(Files.readAllBytes(args.toPath()));
        // -vobsub takes the path without ".sub". For "/tmp/x/film.a.sub" the expected text is "
        // -vobsub /tmp/x/film.a " followed by the next argument.
        assertTrue(sent, sent.contains(" -vobsub " + first.getPath().replace(".sub", " ")));
    }

    @Test
    public void stopWaitsForTheUiThreadWithoutThePlayersLock() throws Exception {
        play(new PlayerOptions(), "Starting playback...");
        waitFor("playing", () -> states.contains(MediaPlaybackState.Playing));
        // stop runs on its own thread because it waits for the UI thread, which is this test
        // thread.
        Thread stopper = new Thread(player::stop);
        stopper.start();
        // this thread dispatches nothing meanwhile, so the stopper waits for it to dispose the frame
        Thread.sleep(300);
        // Lists the monitors the stopper holds while it blocks on the UI thread; the player object
        // must not be one of them.
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(new long[]{stopper.getId()}, true, false)[0];
        try {
            for (MonitorInfo lock : info.getLockedMonitors()) {
                assertNotEquals(System.identityHashCode(player), lock.getIdentityHashCode());
            }
        } finally {
            // waitFor pumps the SWT loop, which lets the blocked stop finish even when an
            // assertion above fails.
            waitFor("stopped", () -> !stopper.isAlive());
        }
    }

    @Test
    public void cacheFillIsScaledToTheMinimumFill() throws Exception {
        // Both figures come out multiplied by 5 (10 becomes 50, and 30 becomes 150), and values
        // over 100 are not capped.
        play(new PlayerOptions(), "Cache fill: 10.00% (40960 bytes)", "Cache fill: 30.00% (122880 bytes)");
        waitFor("buffering", () -> buffering.size() == 2);
        assertEquals(Arrays.asList(50.0, 150.0), buffering);
    }

    @Test
    public void volumeAtOrBelowHalfIsDoubledAndAboveAddsGain() throws Exception {
        File in = play(new PlayerOptions(), "Starting playback...");
        // The player's start commands end with this query, and waiting for it leaves only the
        // volume commands after it.
        waitFor("start commands", () -> commands(in).contains("get_property SWITCH_AUDIO\n"));
        player.setVolume(30);
        player.setVolume(80);
        waitFor("gain", () -> commands(in).endsWith("af_add volume=6.0:0\n"));
        String sent = commands(in);
        // 30 is at or below half, so the gain filter is removed and the volume is doubled to 60.
        // 80 sets the player to 100, then replaces the filter with a gain of 6.0.
        assertTrue(sent, sent.endsWith("af_del volume\nvolume 60 1\nvolume 100 1\naf_del volume\naf_add volume=6.0:0\n"));
    }
}
