/*
 * Reads and sets one native track entry's times, loop, mix, speed, direction and weight through
 * the Spine API, each call forwarded by the entry pointer. Equality and hash come from that
 * pointer alone, so separate wrappers of one entry match in sets and maps. Listeners are wrapped
 * with the renderer hash before they reach the native side, and an entry holds one listener at a
 * time.
 */
package rs.lib.mp.spine;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import spinelib.SpineApi;
import spinelib.SpineLib;

/**
 * Wraps an entry of a native animation state: an animation playing, or queued, on one track.
 * Times are in seconds of track time. A zero pointer is kept; callers check isNull before use.
 */
public class SpineTrackEntry {
    /**
     * The event type the listener gets on completion; see SpineAnimationStateListener.
     */
    private static final int COMPLETE = 3;

    private final long cptr;
    /**
     * Handed to every listener wrapper this entry makes.
     */
    private final int rendererHash;

    public SpineTrackEntry(long cptr, int rendererHash) {
        this.cptr = cptr;
        this.rendererHash = rendererHash;
    }

    private static SpineApi api() {
        return SpineLib.getInstance().platform().api();
    }

    public boolean isNull() {
        return cptr == 0L;
    }

    /** Two wrappers of the same native entry are equal. */
    @Override
    public boolean equals(Object other) {
        // Only the pointer counts; two wrappers with different renderer hashes are still equal.
        return other instanceof SpineTrackEntry && ((SpineTrackEntry) other).cptr == cptr;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the pointer's high and low halves into the int.
        return Long.hashCode(cptr);
    }

    public float getTrackTime() {
        return api().trackEntryGetTrackTime(cptr);
    }

    public void setTrackTime(float trackTime) {
        api().trackEntrySetTrackTime(cptr, trackTime);
    }

    /** The animation's length as played, from its start to its end. */
    public float getTrackDuration() {
        return api().trackEntryGetTrackDuration(cptr);
    }

    /** Ends the animation this long after its start. */
    public void setTrackDuration(float duration) {
        api().trackEntrySetTrackDuration(cptr, duration);
    }

    /** The track time left until the current loop, or the animation, completes. */
    public float getTrackRemainingTime() {
        return api().trackEntryGetTrackRemainingTime(cptr);
    }

    public String getAnimationName() {
        return api().trackEntryGetAnimationName(cptr);
    }

    public float getAnimationStart() {
        return api().trackEntryGetAnimationStart(cptr);
    }

    public void setAnimationStart(float start) {
        api().trackEntrySetAnimationStart(cptr, start);
    }

    public float getAnimationEnd() {
        return api().trackEntryGetAnimationEnd(cptr);
    }

    /** The animation frame shown, at 30 frames a second. */
    public int getCurrentFrame() {
        return api().trackEntryGetCurrentFrame(cptr);
    }

    /** True once the track time has reached the duration; a looping entry stays complete after its first loop. */
    public boolean isComplete() {
        return api().trackEntryIsComplete(cptr);
    }

    /** True while this is its track's current entry and it has not been stopped. */
    public boolean isPlaying() {
        return api().trackEntryIsPlaying(cptr);
    }

    /** Freezes the entry on its current frame; setting the track time then picks the frame. */
    public void stop() {
        setTimeScale(0f);
    }

    public boolean getLoop() {
        return api().trackEntryGetLoop(cptr);
    }

    public void setLoop(boolean loop) {
        api().trackEntrySetLoop(cptr, loop);
    }

    /** How long the entry mixes in from the one it replaces. */
    public float getMixDuration() {
        return api().trackEntryGetMixDuration(cptr);
    }

    public void setMixDuration(float mixDuration) {
        api().trackEntrySetMixDuration(cptr, mixDuration);
    }

    public float getTimeScale() {
        return api().trackEntryGetTimeScale(cptr);
    }

    public void setTimeScale(float timeScale) {
        // 0 freezes the entry, as stop does.
        api().trackEntrySetTimeScale(cptr, timeScale);
    }

    public boolean getReverse() {
        return api().trackEntryGetReverse(cptr);
    }

    /** Plays the animation from its end back to its start. */
    public void setReverse(boolean reverse) {
        api().trackEntrySetReverse(cptr, reverse);
    }

    /** How much the entry's pose weighs over the tracks below it, 0 to 1. */
    public float getAlpha() {
        return api().trackEntryGetAlpha(cptr);
    }

    public void setAlpha(float alpha) {
        api().trackEntrySetAlpha(cptr, alpha);
    }

    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() {
        // Returns the function inside the native side's wrapper, or null when the entry has no
        // listener.
        SpineAnimationStateListener listener = api().trackEntryGetListener(cptr);
        return listener == null ? null : listener.getOnEvent();
    }

    /**
     * Sets the one listener of this entry's events: it gets the state, the event type (see
     * {@link SpineAnimationStateListener}), the entry and the animation event's name.
     */
    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener) {
        // Replaces any listener the entry had; the renderer hash goes with it.
        api().trackEntrySetListener(cptr, new SpineAnimationStateListener(rendererHash, listener));
    }

    public void removeListener() {
        // Hands the native side null in place of a listener wrapper.
        api().trackEntrySetListener(cptr, null);
    }

    /** Makes {@code block} this entry's listener, run each time the entry completes. */
    public void runOnComplete(Runnable block) {
        // Goes through setListener, so it replaces any listener set before, and a later
        // setListener or removeListener drops it.
        setListener((state, type, entry, name) -> {
            // Only type 3 runs the block; all other event types are ignored.
            if (type == COMPLETE) block.run();
            // Kotlin's Function4 expects a Unit back, which Java must return by hand.
            return Unit.INSTANCE;
        });
    }
}
