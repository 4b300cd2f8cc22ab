/*
 * Holds five plain flags beside what ScriptTarget provides. Each setter stores its value without a
 * check, and isEnabled reports the inherited getEnabled under a Java-style name.
 */
package village;

/**
 * The target of a script that leaves its scene to go back to what its actor does when idle. It has
 * no place of its own; its flags say how the actor goes: whether it may be interrupted on the way,
 * is forced to go, goes strictly, at once, or locked to it.
 */
public class IdleAction extends ScriptTarget {
    private boolean interruptible;
    private boolean forced;
    private boolean strict;
    private boolean instant;
    private boolean locked;

    public boolean isEnabled() {
        return getEnabled();
    }

    public void setInterruptible(boolean value) {
        interruptible = value;
    }

    public void setForced(boolean value) {
        forced = value;
    }

    public void setStrict(boolean value) {
        strict = value;
    }

    public void setInstant(boolean value) {
        instant = value;
    }

    /**
     * Of the five flags, only the lock flag has a getter here.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean value) {
        locked = value;
    }
}
