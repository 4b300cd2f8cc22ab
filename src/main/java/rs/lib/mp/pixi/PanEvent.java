/*
 * Carries one phase of a pan, the motion event it came from and the scroll distance since the
 * previous pan event; its target is read from that motion event.
 */
package rs.lib.mp.pixi;

import rs.core.event.Event;

/** A drag of two or more pointers across the view: phase 0 starts it, 1 moves it, 2 ends it. */
public class PanEvent extends Event {
    private final int phase;
    private final MotionEvent motionEvent;

    public PanEvent(int phase, MotionEvent motionEvent) {
        super("pan");
        this.phase = phase;
        this.motionEvent = motionEvent;
    }

    public int phase() {
        return phase;
    }

    public MotionEvent motionEvent() {
        return motionEvent;
    }

    /**
     * Both stay 0 when the two-argument constructor is used.
     */
    private float dx, dy;

    /**
     * A pan whose pointers' middle moved by -[dx], -[dy] pixels since the last event: the distance
     * scrolled, as Android's gesture detector gives it.
     */
    public PanEvent(int phase, MotionEvent motionEvent, float dx, float dy) {
        // Pointers moving 10 pixels right give a dx of -10.
        this(phase, motionEvent);
        this.dx = dx;
        this.dy = dy;
    }

    /** What the pan started on. */
    public DisplayObject target() {
        // Read from the motion event on each call, so it follows later changes to that event's
        // target.
        return motionEvent.target;
    }

    public float dx() {
        return dx;
    }

    public float dy() {
        return dy;
    }
}
