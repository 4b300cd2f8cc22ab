/*
 * Copies the key code and action out of an Android key event into an input event of type "key".
 */
package rs.lib.mp.pixi;

/** A key event from the view. */
public class RsKeyEvent extends InputEvent {
    private final int keyCode;
    private final int action;

    public RsKeyEvent(android.view.KeyEvent source) {
        super("key");
        // Copied at construction, so no reference to the Android event is kept.
        keyCode = source.getKeyCode();
        action = source.getAction();
    }

    public int getKeyCode() {
        return keyCode;
    }

    /** 0 for a key going down, 1 for going up, as Android's KeyEvent. */
    public int getAction() {
        return action;
    }
}
