package ru.quasatec.plugins.zmplayer;

/**
 * Layout data of AspectRatioLayout: the child's aspect ratio (0: the area's own) and its zoom.
 */
public class AspectRatioData {

    private static final float SCALE_STEP = 1.1f;

    public float aspectRatio;
    float scaleFactor = 1;

    public void increaseScaleFactor() {
        scaleFactor *= SCALE_STEP;
    }

    public void decreaseScaleFactor() {
        scaleFactor /= SCALE_STEP;
    }

    public void resetScaleFactor() {
        scaleFactor = 1;
    }
}
