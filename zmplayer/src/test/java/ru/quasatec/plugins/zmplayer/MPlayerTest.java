/*
 * Runs the real mplayer binary from /usr/bin on the packaged clips and checks playback end to end.
 * It covers states, duration, volume, resolution and letterbox placement, a saved-position seek
 * with the mute setting, and pause, resume, seek and volume. It also covers track and subtitle
 * switching, zoom and screenshots, stop and restart, and failure on a file without video. Each
 * test gets a fresh MPlayer from the fixture.
 */
package ru.quasatec.plugins.zmplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.gudy.azureus2.core3.config.COConfigurationManager;
import org.junit.Test;

import ru.quasatec.i18n.MessageText;
import ru.quasatec.player.Language;
import ru.quasatec.player.LanguageSource;
import ru.quasatec.player.MediaPlaybackState;
import ru.quasatec.player.PlayerOptions;

/**
 * Plays a 6 s clip (two audio tracks, a subtitle track, an .srt beside it) and a clip cut short
 * (60 s promised, 6 s held) with Debian's mplayer.
 */
public class MPlayerTest extends PlayerFixture {

    File binary() {
        return new File("/usr/bin/mplayer");
    }

    private static String resource(String name) throws Exception {
        return new File(MPlayerTest.class.getResource("/" + name).toURI()).getPath();
    }

    private void play(PlayerOptions options) throws Exception {
        player.play(resource("clip.mkv"), shell, options);
        waitFor("playing", () -> states.contains(MediaPlaybackState.Playing));
    }

    private Control canvas() {
        // The player adds a composite to the shell and places the renderer canvas first inside it,
        // as playsInTheCanvasUntilTheEnd asserts.
        return ((Composite) shell.getChildren()[0]).getChildren()[0];
    }

    @Test
    public void playsInTheCanvasUntilTheEnd() throws Exception {
        play(new PlayerOptions());
        assertEquals(MediaPlaybackState.Opening, states.get(0));
        // The 6 s clip reports a length slightly over 6.
        waitFor("duration", () -> duration > 6 && duration < 6.1);
        waitFor("volume", () -> volumes.contains(100));
        // Video and display resolution both arrive as 320x180, and the fixture appends the second
        // to the first.
        waitFor("resolution", () -> "320x180 320x180".equals(resolution));
        waitFor("positions", () -> lastPosition() > 1);
        assertTrue(canvas() instanceof MPlayerRendererCanvas);
        Rectangle area = shell.getChildren()[0].getBounds();
        // 1.7778 is the clip's width over height. For an area 640 wide the canvas is 360 high and
        // centred vertically.
        float height = area.width / 1.7778f;
        waitFor("letterbox", () -> canvas().getBounds().equals(
                new Rectangle(0, Math.round((area.height - height) / 2), area.width, Math.round(height))));
        waitFor("end", () -> player.getCurrentState() == MediaPlaybackState.Closed);
        assertTrue(lastPosition() > 5.9);
    }

    @Test
    public void startsAtTheSavedPositionAndMutedBySetting() throws Exception {
        // The setting lives in the configuration, so finally restores it and the later tests start
        // unmuted.
        COConfigurationManager.setParameter("Player mute setting", true);
        try {
            PlayerOptions options = new PlayerOptions();
            options.setStartPosition(3.5);
            // its header promises 60 s, so 3.5 s is more than 20 s before the end
            player.play(resource("cut.mkv"), shell, options);
            waitFor("playing", () -> states.contains(MediaPlaybackState.Playing));
            // playing there would take 3 s
            waitFor("seek", 2000, () -> lastPosition() >= 3.4);
            assertTrue(positions.toString(), positions.get(0) < 1);
            assertTrue(player.isMute());
        } finally {
            COConfigurationManager.setParameter("Player mute setting", false);
        }
    }

    @Test
    public void pausesResumesSeeksAndSetsTheVolume() throws Exception {
        play(new PlayerOptions());
        waitFor("progress", () -> lastPosition() > 0.3);
        player.pause();
        assertEquals(MediaPlaybackState.Paused, player.getCurrentState());
        pump(500);
        double paused = lastPosition();
        pump(700);
        // While paused, the position may drift by at most 0.05 s over 700 ms.
        assertEquals(paused, lastPosition(), 0.05);
        player.resume();
        assertEquals(MediaPlaybackState.Playing, player.getCurrentState());
        waitFor("progress after resume", () -> lastPosition() > paused + 0.3);

        player.setVolume(30);
        player.mute(true);
        player.mute(false);
        // The volume 30 is reported doubled as 60, and unmuting brings that figure back.
        waitFor("volume 60", () -> volumes.get(volumes.size() - 1) == 60);
        player.setVolume(80);
        player.mute(true);
        player.mute(true);
        player.mute(false);
        // Mutes nest: after two mute(true) calls one mute(false) leaves the player muted, and only
        // the second call clears it.
        assertTrue(player.isMute());
        player.mute(false);
        assertFalse(player.isMute());
        // the player stays at 100 and the gain filter raises the level it reports
        waitFor("volume above 100", () -> volumes.get(volumes.size() - 1) > 100);

        double before = lastPosition();
        player.setPosition(before + 2.5);
        waitFor("seek", 1000, () -> lastPosition() >= before + 2.4);
    }

    @Test
    public void switchesAudioTracksAndSubtitles() throws Exception {
        play(new PlayerOptions());
        Language[] audio = player.getAudioTracks();
        assertEquals(2, audio.length);
        assertEquals(new Locale("en"), audio[0].getLanguage());
        assertEquals("Russian", audio[1].getName());
        assertEquals(new Locale("ru"), audio[1].getLanguage());
        player.setAudioTrack(audio[1]);
        // The active id has the form name;id;language;source.
        assertEquals("Russian;1;ru;STREAM", player.getActiveAudioTrackId());

        waitFor("both subtitles", () -> player.getSubtitles().length == 2);
        Language[] subs = player.getSubtitles();
        // The order of the subtitles is not fixed, so the file entry is found by its source.
        Language file = subs[0].getSource() == LanguageSource.FILE ? subs[0] : subs[1];
        assertEquals(Arrays.toString(subs), "clip.srt", file.getName());
        player.setSubtitles(file, true);
        // the player's own report of the file replaces the entry listed when it was loaded
        assertEquals(file.toString(), String.valueOf(subtitleChanges.get(subtitleChanges.size() - 1)));
        assertTrue(player.getActiveSubtitleId().startsWith("clip.srt;"));
        // A stream language with id "-1" turns subtitles off, and both the last change and the
        // active id become null.
        player.setSubtitles(new Language(LanguageSource.STREAM, "-1"), true);
        assertNull(subtitleChanges.get(subtitleChanges.size() - 1));
        assertNull(player.getActiveSubtitleId());
    }

    @Test
    public void zoomsAndTakesScreenshots() throws Exception {
        play(new PlayerOptions());
        // The 16:9 clip in the 640x480 shell first fills the width, so this waits for the
        // letterboxed fit.
        waitFor("aspect", () -> canvas().getBounds().width == shell.getChildren()[0].getBounds().width);
        Rectangle fitted = canvas().getBounds();
        player.zoomIn();
        // The zoomed canvas stays centred, so it grows wider and its top moves up.
        waitFor("zoom in", () -> canvas().getBounds().width > fitted.width && canvas().getBounds().y < fitted.y);
        player.zoomOut();
        // One zoomIn followed by two zoomOut steps ends one step below the fitted size.
        player.zoomOut();
        waitFor("zoom out", () -> canvas().getBounds().width < fitted.width);
        player.zoomReset();
        waitFor("zoom reset", () -> canvas().getBounds().equals(fitted));

        // Screenshots land in the working directory as shotN.png files. The count taken beforehand
        // tells when a new one appears, and finally deletes every matching file, older ones
        // included.
        File[] before = new File(".").listFiles((dir, name) -> name.matches("shot\\d+\\.png"));
        player.screenshot();
        try {
            waitFor("screenshot", () -> new File(".").listFiles((dir, name) -> name.matches("shot\\d+\\.png")).length > before.length);
        } finally {
            for (File shot : new File(".").listFiles((dir, name) -> name.matches("shot\\d+\\.png"))) {
                shot.delete();
            }
        }
    }

    @Test
    public void stopEndsTheProcessAndRestartPlaysFromTheStart() throws Exception {
        play(new PlayerOptions());
        waitFor("progress", () -> lastPosition() > 1);
        player.stop();
        // The process has ended once this JVM has no live child processes.
        waitFor("no mplayer process", () -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
        positions.clear();
        states.clear();
        // Both lists are cleared so the restart's first position can be checked to lie near the
        // start.
        player.restart();
        waitFor("playing again", () -> states.contains(MediaPlaybackState.Playing));
        waitFor("positions again", () -> !positions.isEmpty());
        assertTrue(positions.get(0) < 1);
    }

    @Test
    public void fileWithoutVideoFailsWithTheNoCodecText() throws Exception {
        player.play(resource("novideo.mkv"), shell, new PlayerOptions());
        waitFor("failure", () -> states.contains(MediaPlaybackState.Failed));
        assertEquals(MessageText.getString("zplayer.failed.nocodec"), MediaPlaybackState.Failed.getDetails());
        // the player's own kill must not come back as a signal that restarts the file
        waitFor("no mplayer process", () -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
        pump(1000);
        // Exactly one Opening shows the file was not reopened after the player killed the process.
        assertEquals(states.toString(), 1, Collections.frequency(states, MediaPlaybackState.Opening));
    }
}
