/*
 * Holds one phase of a pinch: a relative scale factor, its focus point and, with the longer
 * constructor, the object pinched.
 */
package rs.lib.mp.pixi;

import rs.core.event.Event;

/**
 * A two-finger pinch: phase 0 starts it, 1 changes it, 2 ends it; scale is the change since the
 * last event, around the focus point.
 */
public class PinchEvent extends Event {
    private final int phase;
    /**
     * Scales multiply, so two events of 1.1 make 1.21 over both.
     */
    private final float scale, focusX, focusY;

    public PinchEvent(int phase, float scale, float focusX, float focusY) {
        super("pinch");
        this.phase = phase;
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    public int phase() {
        return phase;
    }

    public float scale() {
        return scale;
    }

    public float focusX() {
        return focusX;
    }

    public float focusY() {
        return focusY;
    }

    /**
     * Null when the four-argument constructor is used.
     */
    private DisplayObject target;

    /** A pinch on [target]. */
    public PinchEvent(int phase, float scale, float focusX, float focusY, DisplayObject target) {
        this(phase, scale, focusX, focusY);
        this.target = target;
    }

    /** What the pinch is on. */
    public DisplayObject target() {
        return target;
    }
}
