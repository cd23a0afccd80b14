package ru.quasatec.plugins.zmplayer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import ru.quasatec.player.swt.Utils;

/**
 * The canvas mplayer draws the video into, through -wid.
 */
public class MPlayerRendererCanvas extends Canvas {

    public MPlayerRendererCanvas(Composite parent, int style) {
        super(parent, Utils.isWindows() ? style : style | SWT.EMBEDDED);
    }

    /** Read off the UI thread, so it uses only the window id. */
    public String[] getExtraMplayerOptions() {
        return new String[]{"-wid", String.valueOf(Utils.isWindows() ? handle : embeddedHandle)};
    }
}
