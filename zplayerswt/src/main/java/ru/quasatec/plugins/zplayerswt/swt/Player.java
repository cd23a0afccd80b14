/*
 * Builds a composite with a black video area above PlayerControls, then routes MPlayer's events to
 * the controls through ui(). ui() posts each update to the display and drops it once the controls
 * are gone. Control callbacks go to MPlayer, to the host's play listener for prev and next, or to
 * the shell for full screen. options is shared state: the position listener and volumeChanged
 * write into it, so a restart resumes at the last position and volume. closePlayer(false) disposes
 * the view, while a restart only stops the media player.
 */
package ru.quasatec.plugins.zplayerswt.swt;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.gudy.azureus2.core3.config.COConfigurationManager;

import com.aelitis.azureus.core.messenger.browser.BrowserMessage;
import com.aelitis.azureus.ui.html.zona.ZonaBrowser;

import ru.quasatec.player.ActivityListener;
import ru.quasatec.player.IBufferingListener;
import ru.quasatec.player.Language;
import ru.quasatec.player.LanguageSource;
import ru.quasatec.player.MediaPlaybackState;
import ru.quasatec.player.MetaDataListener;
import ru.quasatec.player.PlayerOptions;
import ru.quasatec.player.PositionListener;
import ru.quasatec.player.StateListener;
import ru.quasatec.player.VolumeListener;
import ru.quasatec.player.swt.IPlayer;
import ru.quasatec.plugins.zmplayer.MPlayer;
import ru.quasatec.plugins.zplayerswt.IPlayerControls;
import ru.quasatec.plugins.zplayerswt.IPlayerControlsListener;

/**
 * The player view: a video area over the control bar, playing through MPlayer. Control events
 * become player calls, and player events update the controls on the UI thread.
 */
public class Player implements IPlayer, IPlayerControlsListener {

    private static final String MUTE_SETTING = "Player mute setting";

    final MPlayer mediaPlayer = new MPlayer();
    final IPlayerControls controls;
    final PlayerOptions options;
    private final Composite composite;
    private final Composite videoArea;
    private final AudioTracksPopupMenu menu;
    /**
     * Volatile because play and the duration callback write it while the position callback, on the
     * player's side, reads it.
     */
    private volatile boolean lengthKnown;

    public Player(Composite parent, PlayerOptions opts) {
        options = opts;
        composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // With no margins or spacing, the video area and the controls reach the edges and each
        // other.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        composite.setLayout(layout);
        videoArea = new Composite(composite, SWT.NONE);
        videoArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        videoArea.setLayout(new FillLayout());
        videoArea.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        controls = new PlayerControls(composite, this);
        // The menu is created on the shell rather than the composite, so closePlayer disposes it
        // separately.
        menu = new AudioTracksPopupMenu(parent.getShell());

        mediaPlayer.addStateListener(new StateListener() {
            /** A failure's reason is shown to the user. */
            public void stateChanged(final MediaPlaybackState state) {
                // The details are read at once, on the notifying thread, because the state
                // constant carries them and the posted update runs later.
                final String details = state.getDetails();
                ui(new Runnable() {
                    public void run() {
                        controls.setPlaying(state == MediaPlaybackState.Playing);
                        // The play button works only while playing or paused, so every other state
                        // disables it.
                        controls.setPlayEnabled(state == MediaPlaybackState.Playing || state == MediaPlaybackState.Paused);
                        if (state == MediaPlaybackState.Failed) {
                            MessageBox box = new MessageBox(composite.getShell(), SWT.ICON_ERROR | SWT.OK);
                            box.setMessage(details);
                            box.open();
                        }
                    }
                });
            }
        });
        mediaPlayer.addPositionListener(new PositionListener() {
            public void positionChanged(final double seconds) {
                // a restart through the host resumes here; before the length is known the saved
                // position is still to be sought
                if (lengthKnown) {
                    options.setStartPosition(seconds);
                }
                ui(new Runnable() {
                    public void run() {
                        controls.setCurrentTimeSecs(seconds);
                    }
                });
            }
        });
        // the player reports twice the volume up to half, the gain filter's level above it, and 0
        // while muted
        mediaPlayer.addVolumeListener(new VolumeListener() {
            public void volumeChanged(final int volume) {
                ui(new Runnable() {
                    public void run() {
                        // Muted, the player reports 0, which is ignored so the slider keeps its
                        // level. A report of 60 shows 30. Above 100 the filter's level has no
                        // slider value, so the stored volume is shown instead.
                        if (!mediaPlayer.isMute()) {
                            controls.setVolume(volume > 100 ? options.getVolume() : volume / 2);
                        }
                    }
                });
            }
        });
        mediaPlayer.addBufferingListener(new IBufferingListener() {
            public void buffering(final double percent) {
                ui(new Runnable() {
                    public void run() {
                        controls.setDownloadPercent(percent);
                    }
                });
            }
        });
        mediaPlayer.addMetaDataListener(new MetaDataListener() {
            public void receivedDuration(final double seconds) {
                lengthKnown = true;
                ui(new Runnable() {
                    public void run() {
                        controls.setDurationInSeconds(seconds);
                    }
                });
            }

            public void receivedVideoResolution(int width, int height) {
            }

            public void receivedDisplayResolution(int width, int height) {
            }

            public void foundSubtitle(Language subtitle) {
                // Finding a subtitle or switching audio can change whether there is anything to
                // choose, so the menu is checked again.
                tracksChanged();
            }

            public void activeSubtitleChanged(String subtitleId, LanguageSource source) {
            }

            public void activeSubtitleChanged(Language subtitle, List<String> subtitleIds) {
            }

            public void activeAudioTrackChanged(String audioTrackId, List<String> audioTrackIds) {
                tracksChanged();
            }
        });
        mediaPlayer.addActivityListener(new ActivityListener() {
            public void mouseMoved(int x, int y) {
                controls.show();
            }

            public void mouseDoubleClick(int x, int y) {
                fullscreenButtonPressed();
            }

            public void mouseClick(int button, int x, int y) {
                // Button 3 in SWT's numbering opens the track menu.
                if (button == 3) {
                    languageButtonPressed();
                }
            }

            public void mouseExited() {
                Point cursor = videoArea.getDisplay().getCursorLocation();
                // Controls hide only when the cursor is over neither them nor the video area. The
                // area's bounds are relative to composite, so map turns them into display
                // coordinates first.
                if (!controls.isOverControls() && !videoArea.getDisplay().map(composite, null, videoArea.getBounds()).contains(cursor)) {
                    controls.hide();
                }
            }

            public void mouseScrolled(int count) {
            }
        });
    }

    /** Runs an update of the controls on the UI thread while they exist. */
    private void ui(final Runnable update) {
        // getDisplay fails on a disposed widget, which is why this checks first. The inner check
        // covers controls disposed between posting and running.
        if (!composite.isDisposed()) {
            composite.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!controls.isDisposedOrNull()) {
                        update.run();
                    }
                }
            });
        }
    }

    private void tracksChanged() {
        ui(new Runnable() {
            public void run() {
                // The menu opens only when there is a choice: more than one audio track, or any
                // subtitle.
                controls.setSubsMenuEnabled(mediaPlayer.getAudioTracks().length > 1 || mediaPlayer.getSubtitles().length > 0);
            }
        });
    }

    /** The host's options say whether its list has a file before or after this one. */
    public void play(String mrl) {
        // Cleared so that positions reported before the new file's length is known do not
        // overwrite the saved start position.
        lengthKnown = false;
        // syncExec finishes resetting the controls before mediaPlayer.play starts, so the new
        // file's updates are posted after the reset.
        composite.getDisplay().syncExec(new Runnable() {
            public void run() {
                controls.prepare();
                controls.setSubsMenuEnabled(false);
                controls.setPrevButtonEnabled(Boolean.TRUE.equals(options.getOption("hasPrev")));
                controls.setNextButtonEnabled(Boolean.TRUE.equals(options.getOption("hasNext")));
                controls.setStreamMode(options.isStreaming());
                controls.setVolume(options.getVolume());
                // The mute indicator comes from the stored setting that muteButtonPressed writes.
                controls.updateMuteIndicator(COConfigurationManager.getBooleanParameter(MUTE_SETTING));
            }
        });
        mediaPlayer.play(mrl, videoArea, options);
    }

    public void closePlayer(boolean restart) {
        // A second close after disposal returns at once.
        if (composite.isDisposed()) {
            return;
        }
        // The player stops before the view is disposed. Any of its events still posted are dropped
        // by ui()'s checks.
        stopMediaPlayer();
        if (!restart) {
            composite.getDisplay().syncExec(new Runnable() {
                public void run() {
                    Shell shell = composite.getShell();
                    // Full screen is left before the composite goes, and shell.layout then lays
                    // out the remaining children without it.
                    shell.setFullScreen(false);
                    menu.dispose();
                    controls.close();
                    composite.dispose();
                    shell.layout(true, true);
                }
            });
        }
    }

    /**
     * MPlayer.stop waits for the UI thread, and a restart on the player's own thread may hold the
     * player's lock meanwhile; so the UI thread goes on dispatching.
     */
    private void stopMediaPlayer() {
        Display display = composite.getDisplay();
        // Off the UI thread, stop can simply block while the UI thread keeps dispatching.
        if (display.getThread() != Thread.currentThread()) {
            mediaPlayer.stop();
            return;
        }
        Thread stopper = new Thread("Player stop") {
            public void run() {
                mediaPlayer.stop();
            }
        };
        stopper.start();
        // The UI thread dispatches events while the stopper runs, so stop's wait on it can end. It
        // joins for 10 ms only when no event is waiting. On interrupt it restores the flag and
        // returns, leaving the stop running.
        while (stopper.isAlive()) {
            if (!display.readAndDispatch()) {
                try {
                    stopper.join(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void playPauseButtonPressed() {
        if (mediaPlayer.getCurrentState() == MediaPlaybackState.Paused) {
            mediaPlayer.resume();
        } else {
            mediaPlayer.pause();
        }
        // The button shows the state as it stands after the call, so a pause that did not take
        // effect is not shown as paused.
        controls.setPlaying(mediaPlayer.getCurrentState() == MediaPlaybackState.Playing);
    }

    public void volumeChanged(int percent) {
        // Stored in options because play sets the slider from options.getVolume, and the volume
        // listener falls back to it above 100.
        options.setVolume(percent);
        mediaPlayer.setVolume(percent);
    }

    /** The choice is the host's setting for the next files too. */
    public void muteButtonPressed() {
        boolean mute = !mediaPlayer.isMute();
        mediaPlayer.mute(mute);
        controls.updateMuteIndicator(mute);
        // Stored in the configuration so the next play shows the indicator from it; the player
        // also starts muted by this setting.
        COConfigurationManager.setParameter(MUTE_SETTING, mute);
    }

    public void prevButtonPressed() {
        tellHost("prev");
    }

    public void nextButtonPressed() {
        tellHost("next");
    }

    private static void tellHost(String operation) {
        // The host gets a "player" message naming the operation with no parameters and picks the
        // file itself.
        ZonaBrowser.getInstance().getPlayListener().handleMessage(new BrowserMessage("player", operation, Collections.EMPTY_MAP));
    }

    public void shutdownButtonPressed() {
        closePlayer(false);
    }

    public void languageButtonPressed() {
        Point cursor = composite.getDisplay().getCursorLocation();
        menu.showMenu(mediaPlayer, cursor.x, cursor.y);
    }

    public void positionChanged(double seconds) {
        mediaPlayer.setPosition(seconds);
    }

    public void fullscreenButtonPressed() {
        Shell shell = composite.getShell();
        shell.setFullScreen(!shell.getFullScreen());
    }

    public void shellDeactivated() {
        // In full screen the controls are hidden when the shell loses focus, and in a window they
        // stay.
        if (composite.getShell().getFullScreen()) {
            controls.hide();
        }
    }
}
