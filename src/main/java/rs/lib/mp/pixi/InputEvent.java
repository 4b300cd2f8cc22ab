/*
 * Base type of the pointer and key events; it passes each one's type name to Event.
 */
package rs.lib.mp.pixi;

import rs.core.event.Event;

/** A pointer or key event from the view; a handler sets consumed to keep it from later ones. */
public class InputEvent extends Event {
    public InputEvent(String type) {
        super(type);
    }
}
