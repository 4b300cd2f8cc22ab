/*
 * Wraps a copy of an Android motion event, together with the state the display tree keeps while
 * routing it: target and propagate for bubbling, and the drag start and moved flags for drags and
 * swipes. The getters read the copy, mostly for the pointer at the action index. The handled flag
 * records that some object has dealt with the event.
 */
package rs.lib.mp.pixi;

import geom.Vec2;

/**
 * A pointer event in stage coordinates, made from the view's Android motion event. While it
 * bubbles, target is the object it is given to; an object that handles it sets propagate to pass
 * it on to its interactive ancestors.
 */
public class MotionEvent extends InputEvent {
    /**
     * obtain makes a copy, so this event keeps its data after the framework reuses the one it was
     * made from.
     */
    private final android.view.MotionEvent source;
    /**
     * Public and written by the code that routes the event; PanEvent reads it as its own target.
     */
    public DisplayObject target;
    public boolean propagate;
    private Vec2 dragStart;
    private boolean movedX, movedY, handled;

    public MotionEvent(android.view.MotionEvent source) {
        super("motion");
        this.source = android.view.MotionEvent.obtain(source);
    }

    public int getAction() {
        // The action without its pointer index bits; actionMasked returns the same value.
        return source.getActionMasked();
    }

    public int actionMasked() {
        return source.getActionMasked();
    }

    public int actionIndex() {
        return source.getActionIndex();
    }

    public float getX() {
        // Uses the action index, which is the pointer that changed for a pointer going down or up,
        // and 0 otherwise.
        return source.getX(source.getActionIndex());
    }

    public float getY() {
        return source.getY(source.getActionIndex());
    }

    public float x(int pointerIndex) {
        return source.getX(pointerIndex);
    }

    public float y(int pointerIndex) {
        return source.getY(pointerIndex);
    }

    public int pointerId(int pointerIndex) {
        return source.getPointerId(pointerIndex);
    }

    public int pointerCount() {
        return source.getPointerCount();
    }

    public boolean isDown() {
        int action = getAction();
        // A second finger going down also counts as down.
        return action == android.view.MotionEvent.ACTION_DOWN || action == android.view.MotionEvent.ACTION_POINTER_DOWN;
    }

    public boolean isUp() {
        // Only the last pointer going up counts; one of several fingers lifting is not up.
        return getAction() == android.view.MotionEvent.ACTION_UP;
    }

    public boolean isCancelled() {
        return getAction() == android.view.MotionEvent.ACTION_CANCEL;
    }

    /** The gesture ended: the last pointer went up, or the gesture was cancelled. */
    public boolean isComplete() {
        return isUp() || isCancelled();
    }

    public Vec2 getDragStart() {
        // Null until setDragStart is called.
        return dragStart;
    }

    public void setDragStart(Vec2 dragStart) {
        this.dragStart = dragStart;
    }

    /** Whether the pointer moved past the touch slop horizontally since it went down. */
    public boolean isMovedX() {
        return movedX;
    }

    public void setMovedX(boolean movedX) {
        this.movedX = movedX;
    }

    public boolean isMovedY() {
        return movedY;
    }

    public void setMovedY(boolean movedY) {
        this.movedY = movedY;
    }

    /** The pointer moved sideways past the touch slop and not up or down. */
    public boolean isHorizontalSwipe() {
        // A drag that moved past the slop both ways is no horizontal swipe.
        return movedX && !movedY;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    /** The index of the pointer [pointerId], -1 when it is not down. */
    public int findPointerIndex(int pointerId) {
        // Pointer indices shift as fingers go down and up, so this turns a stable id into the
        // index that x and y take.
        return source.findPointerIndex(pointerId);
    }
}
