/*
 * Holds the pixel measures that set up a landscape view's horizontal panning, as plain get/set
 * pairs. Every value starts at 0 and is returned exactly as it was last set. Nothing here relates
 * one value to another or checks its range.
 */
package scroll;

/**
 * How a landscape's view pans: where it starts ([startPan]), the screen's and the pannable width,
 * the y the view is anchored at, and how far a fling may carry it ([maxDisplacement]), in pixels.
 */
public class ScrollConfig {
    private float startPan;
    private float screenWidth;
    private float panWidth;
    private float anchorY;
    private float maxDisplacement;

    public float getStartPan() {
        return startPan;
    }

    public void setStartPan(float value) {
        startPan = value;
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(float value) {
        screenWidth = value;
    }

    public float getPanWidth() {
        return panWidth;
    }

    public void setPanWidth(float value) {
        panWidth = value;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public void setAnchorY(float value) {
        anchorY = value;
    }

    public float getMaxDisplacement() {
        return maxDisplacement;
    }

    public void setMaxDisplacement(float value) {
        maxDisplacement = value;
    }
}
