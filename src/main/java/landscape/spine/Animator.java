/*
 * Holds one variant's settings for how an actor plays its clips: the clip folder, a speed factor,
 * a turn clip, start and stop frame limits, a clip before turns, a head-turn clip, and a stack of
 * frame settings. These are plain fields with setters. Several setters under other names
 * (setSpeed, setRotation, setCount, setStep) write the same fields. currentFrame reads whatever
 * addFrame pushed last.
 */
package landscape.spine;

import java.util.ArrayList;
import java.util.List;

/**
 * A variant of an actor's animations: they are taken from [folder] ("folder/walk/..."), played at
 * [speedFactor] (NaN for the actor's own), and turns play [turnAnimation] when it is set.
 */
public class Animator {
    private String folder = "";
    private float speedFactor = Float.NaN;
    private String turnAnimation;
    private Integer frameLimit;
    private Integer stopFrame;
    private String transitionBefore;
    private String headTurnConfig;
    /**
     * Grows only: addFrame appends and nothing removes, so earlier frames stay in the list though
     * only the last one is read.
     */
    private final List<AnimationFrame> frames = new ArrayList<>();

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public float getSpeedFactor() {
        return speedFactor;
    }

    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    public String getTurnAnimation() {
        return turnAnimation;
    }

    public void setTurnAnimation(String turnAnimation) {
        this.turnAnimation = turnAnimation;
    }

    /** The frame of the start clip from which the actor moves; null: from its start. */
    public Integer getFrameLimit() {
        return frameLimit;
    }

    public void setFrameLimit(Integer frameLimit) {
        this.frameLimit = frameLimit;
    }

    /** The frame of the stop clip up to which the actor keeps moving; null: all of it. */
    public Integer getStopFrame() {
        return stopFrame;
    }

    public void setStopFrame(Integer stopFrame) {
        this.stopFrame = stopFrame;
    }

    /** The clip played before a turn, or null. */
    public String getTransitionBefore() {
        return transitionBefore;
    }

    public void setTransitionBefore(String transitionBefore) {
        this.transitionBefore = transitionBefore;
    }

    /** The clip a head-turning actor turns with in this variant, or null: then it walks as usual. */
    public String headTurnConfig() {
        return headTurnConfig;
    }

    public void setHeadTurnConfig(String headTurnConfig) {
        this.headTurnConfig = headTurnConfig;
    }

    /**
     * Alias of setSpeedFactor; passing NaN here also returns the factor to its unset state.
     */
    public void setSpeed(float speedFactor) {
        setSpeedFactor(speedFactor);
    }

    public void setRotation(String turnAnimation) {
        setTurnAnimation(turnAnimation);
    }

    /**
     * Takes an int, so through this alias the limit can only be set, never cleared;
     * setFrameLimit(null) is the way back to null.
     */
    public void setCount(int frameLimit) {
        setFrameLimit(frameLimit);
    }

    /**
     * Same as setCount for the stop frame: only setStopFrame(null) returns it to null.
     */
    public void setStep(int stopFrame) {
        setStopFrame(stopFrame);
    }

    public void addFrame(AnimationFrame frame) {
        frames.add(frame);
    }

    /** The frame the variant plays now (the last added), or null. */
    public AnimationFrame currentFrame() {
        // An empty list gives null rather than throwing, so callers check for null before reading
        // the frame.
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }

    /**
     * How the variant plays its clips: reversed, looped, and whether it has clips for moving up and
     * down (as a variant's walk has, unless told otherwise: its folder holds the walk's 90 and
     * from_90 clips).
     */
    public static class AnimationFrame {
        private boolean reverse;
        private boolean loop;
        /**
         * True by default, so supportsVertical answers true until setVertical(false) is called.
         */
        private boolean vertical = true;

        public void setReverse(boolean reverse) {
            this.reverse = reverse;
        }

        public void setLoop(boolean loop) {
            this.loop = loop;
        }

        public boolean supportsVertical() {
            return vertical;
        }

        public void setVertical(boolean vertical) {
            this.vertical = vertical;
        }
    }
}
