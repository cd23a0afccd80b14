/*
 * Builds one SWT row of player controls and forwards each user action on it to the listener given
 * at construction, while the player pushes its state back in through the setters. The constructor
 * creates the widgets in grid order, hooks deactivation of the parent's shell, and ends with
 * prepare, so the bar starts in a not-playing, zero-time state. Time, duration and download
 * percent are cached in fields and rendered into labels, and the position scale counts whole
 * seconds. After close sets bar to null, any method that touches bar throws a
 * NullPointerException; isDisposedOrNull reports that state.
 */
package ru.quasatec.plugins.zplayerswt.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;

import ru.quasatec.plugins.zplayerswt.IPlayerControls;
import ru.quasatec.plugins.zplayerswt.IPlayerControlsListener;

/**
 * The player's control bar: buttons, the position scale, time and duration, the volume scale and
 * the download percent. Its events go to the listener.
 */
public class PlayerControls implements IPlayerControls {

    private final IPlayerControlsListener listener;
    /**
     * Kept so close can remove the same instance that the constructor added to the shell.
     */
    private final ShellListener shellListener;
    /**
     * Not final because close sets it to null, which isDisposedOrNull checks.
     */
    private Composite bar;
    private final Button playPause;
    private final Button prev;
    private final Button next;
    private final Scale position;
    private final Label time;
    private final Button mute;
    private final Scale volume;
    private final Label download;
    private final Button language;
    /**
     * Records what show or hide last asked for; setVisible alone changes the widget but leaves
     * this flag as it was.
     */
    private boolean shown = true;
    private boolean streamMode;
    private double currentTime;
    private double duration;
    private double downloadPercent;

    public PlayerControls(Composite parent, final IPlayerControlsListener listener) {
        this.listener = listener;
        bar = new Composite(parent, SWT.NONE);
        bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Eleven columns for the eleven children created below, so they all share one row.
        bar.setLayout(new GridLayout(11, false));
        playPause = button(SWT.PUSH, "Play", new Listener() {
            public void handleEvent(Event e) {
                listener.playPauseButtonPressed();
            }
        });
        prev = button(SWT.PUSH, "Prev", new Listener() {
            public void handleEvent(Event e) {
                listener.prevButtonPressed();
            }
        });
        next = button(SWT.PUSH, "Next", new Listener() {
            public void handleEvent(Event e) {
                listener.nextButtonPressed();
            }
        });
        position = new Scale(bar, SWT.HORIZONTAL);
        // The only child that grabs extra width, so the position scale stretches while the other
        // controls keep their preferred sizes.
        position.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        position.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                // The selection is in whole seconds, because setCurrentTimeSecs and
                // setDurationInSeconds map seconds one to one onto this scale.
                listener.positionChanged(position.getSelection());
            }
        });
        time = new Label(bar, SWT.NONE);
        // TOGGLE keeps a pressed state, which updateMuteIndicator sets from the player side.
        mute = button(SWT.TOGGLE, "Mute", new Listener() {
            public void handleEvent(Event e) {
                listener.muteButtonPressed();
            }
        });
        volume = new Scale(bar, SWT.HORIZONTAL);
        // With the default minimum of 0, the selection reads directly as a percent, the same unit
        // setVolume takes.
        volume.setMaximum(100);
        volume.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                listener.volumeChanged(volume.getSelection());
            }
        });
        download = new Label(bar, SWT.NONE);
        language = button(SWT.PUSH, "Tracks", new Listener() {
            public void handleEvent(Event e) {
                listener.languageButtonPressed();
            }
        });
        // These two buttons are not kept in fields because nothing later enables or relabels them.
        button(SWT.PUSH, "Full screen", new Listener() {
            public void handleEvent(Event e) {
                listener.fullscreenButtonPressed();
            }
        });
        button(SWT.PUSH, "Close", new Listener() {
            public void handleEvent(Event e) {
                listener.shutdownButtonPressed();
            }
        });
        shellListener = new ShellAdapter() {
            @Override
            public void shellDeactivated(ShellEvent e) {
                listener.shellDeactivated();
            }
        };
        // Added to the shell of parent; close removes it through bar.getShell(), which is the same
        // shell because bar is a child of parent.
        parent.getShell().addShellListener(shellListener);
        // Must run last, since it writes into the buttons, scale and labels created above.
        prepare();
    }

    /**
     * Creates children of bar, so bar has to be assigned before the first call.
     */
    private Button button(int style, String text, Listener action) {
        Button button = new Button(bar, style);
        button.setText(text);
        button.addListener(SWT.Selection, action);
        return button;
    }

    public void show() {
        shown = true;
        setVisible(true);
    }

    public boolean isShow() {
        return shown;
    }

    public void hide() {
        shown = false;
        setVisible(false);
    }

    public void setVisible(boolean visible) {
        bar.setVisible(visible);
        ((GridData) bar.getLayoutData()).exclude = !visible;
        bar.getParent().layout();
    }

    public boolean isVisible() {
        return bar.isVisible();
    }

    public void close() {
        bar.getShell().removeShellListener(shellListener);
        bar.dispose();
        bar = null;
    }

    public boolean isOverControls() {
        Point cursor = bar.getDisplay().getCursorLocation();
        // The bar's bounds are relative to its parent, so they are mapped to display coordinates
        // before comparing them with the cursor. A hidden bar always gives false.
        return bar.isVisible() && bar.getDisplay().map(bar.getParent(), null, bar.getBounds()).contains(cursor);
    }

    public boolean hasFocus() {
        Control focus = bar.getDisplay().getFocusControl();
        // Covers the bar itself and its direct children, which is where every control created in
        // the constructor sits.
        return focus != null && (focus == bar || focus.getParent() == bar);
    }

    /** Before a file plays: no time, duration or download yet. */
    public void prepare() {
        setPlaying(false);
        setDurationInSeconds(0);
        setCurrentTimeSecs(0);
        setDownloadPercent(0);
    }

    public void setDownloadPercent(double downloadPercent) {
        this.downloadPercent = downloadPercent;
        // Rounds to a whole percent padded to three characters, e.g. 42.6 gives " 43%". The
        // relayout lets the label's width follow its text.
        download.setText(String.format("%3.0f%%", downloadPercent));
        bar.layout();
    }

    public double getDownloadPercent() {
        return downloadPercent;
    }

    /** False when the scale shows that volume already. */
    public boolean setVolume(int percent) {
        // Example: with the scale at 30, setVolume(30) returns false and sets nothing, while
        // setVolume(40) moves the scale and returns true.
        if (volume.getSelection() == percent) {
            return false;
        }
        volume.setSelection(percent);
        return true;
    }

    public void setCurrentTimeSecs(double seconds) {
        currentTime = seconds;
        // The cast truncates, so 12.9 s puts the scale on 12 while the label still formats the
        // full value.
        position.setSelection((int) seconds);
        updateTime();
    }

    public void updateMuteIndicator(boolean muted) {
        mute.setSelection(muted);
    }

    public void setPlaying(boolean playing) {
        playPause.setText(playing ? "Pause" : "Play");
    }

    public double getDurationInSeconds() {
        return duration;
    }

    public void setDurationInSeconds(double seconds) {
        duration = seconds;
        // Ceil keeps the last fraction of a second reachable, e.g. 6.2 s gives a maximum of 7. The
        // floor of 1 keeps the maximum above the scale's minimum of 0 when prepare passes a
        // duration of 0.
        position.setMaximum(Math.max(1, (int) Math.ceil(seconds)));
        updateTime();
    }

    private void updateTime() {
        time.setText(clock(currentTime) + " / " + clock(duration));
        bar.layout();
    }

    private static String clock(double seconds) {
        // Truncates to whole seconds and never rolls over into hours: 125.7 gives "2:05" and 3700
        // gives "61:40".
        int s = (int) seconds;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    public void setPlayEnabled(boolean enable) {
        playPause.setEnabled(enable);
    }

    public void setPrevButtonEnabled(boolean enable) {
        prev.setEnabled(enable);
    }

    public void setNextButtonEnabled(boolean enable) {
        next.setEnabled(enable);
    }

    public void setSubsMenuEnabled(boolean enable) {
        language.setEnabled(enable);
    }

    public boolean isDisposedOrNull() {
        // True after close, or once the widget has been disposed together with its parent.
        return bar == null || bar.isDisposed();
    }

    public int getHeight() {
        return bar.getSize().y;
    }

    /** A stream cannot be sought. */
    public void setStreamMode(boolean streamMode) {
        this.streamMode = streamMode;
        // The scale is disabled so that no positionChanged events come from it while in stream
        // mode.
        position.setEnabled(!streamMode);
    }

    public boolean isStreamMode() {
        return streamMode;
    }

    public IPlayerControlsListener getListener() {
        return listener;
    }
}
