/*
 * Drives a Spine skeleton through the native API: the constructor loads one native skeleton-data
 * pointer per skeleton file, and setSkeleton builds a skeleton, animation data and animation state
 * from one of them, releasing the previous three first. frameUpdate turns each frame's
 * milliseconds into seconds and, while playing, calls update, which advances the state, poses the
 * skeleton and lets the pre- and post-update signals adjust it. Slot colour transforms are stored
 * and combined again with the object's composite colour transform whenever that changes. Copies
 * share the data array and texture but own their native skeleton and state.
 */
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import color.ColorTransformUtils;
import geom.Vec2;
import kotlin.UInt;
import rs.core.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Texture;
import rs.lib.mp.pixi.TextureBounds;
import spinelib.SpineApi;
import spinelib.SpineLib;

/**
 * A display object that shows a Spine skeleton, one of the skeleton files loaded with one atlas,
 * posed by its animation state. While playing, each frame advances the state and poses the
 * skeleton; nothing is drawn. Copies share the loaded skeleton data and have their own skeleton and
 * state. Skeleton space has y up; the object shows it with y down, so bounds are given that way.
 */
public class SpineObject extends DisplayObject {
    private final Renderer renderer;
    private final long spineManager;
    /**
     * Given to every wrapper of the animation data and state, which tag their listeners with it.
     */
    private final int rendererHash;
    private final Signal<SpineObject> onPreUpdate = new Signal<>();
    private final Signal<SpineObject> onPostUpdate = new Signal<>();
    private String atlasPath = "";
    private List<String> skelPaths = Collections.emptyList();
    /**
     * Native skeleton-data pointers, one per entry of skelPaths and in the same order; copies hold
     * this same array.
     */
    private long[] skeletonData = new long[0];
    /**
     * Index into skelPaths and skeletonData of the skeleton shown; -1 means the three native
     * pointers below hold nothing.
     */
    private int handle = -1;
    private long skeletonCptr, animDataCptr, stateCptr;
    /**
     * A zero-pointer wrapper until setSkeleton builds a real skeleton.
     */
    private SpineSkeleton skeleton = new SpineSkeleton(0L);
    private SpineAnimationData stateData;
    private SpineAnimationState state;
    private Texture texture;
    /**
     * Kept here because each setSkeleton makes new animation data, which gets this value again.
     */
    private float defaultMix;
    private boolean playing;
    private boolean useCulling = true;
    /** The slot colour transforms that go on top of this object's composite one. */
    private final Map<String, float[]> slotTransforms = new HashMap<>();

    /** An object with nothing loaded yet; copyFrom() fills it. */
    public SpineObject(Renderer renderer, long spineManager) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        rendererHash = renderer.hashCode();
        // Zero-pointer wrappers, so the getters return objects before anything is loaded.
        stateData = new SpineAnimationData(0L, rendererHash);
        state = new SpineAnimationState(0L, rendererHash);
    }

    /**
     * Reads the skeleton files [skelData], one for each of [skelPaths], and shows the first. The
     * stand-in runtime has no atlas regions, so [atlasData] is not read.
     */
    public SpineObject(Renderer renderer, long spineManager, String atlasPath, List<String> skelPaths, byte[] atlasData, ArrayList<byte[]> skelData) {
        this(renderer, spineManager);
        this.atlasPath = atlasPath;
        this.skelPaths = skelPaths;
        skeletonData = new long[skelData.size()];
        // skelData.get(i) belongs to skelPaths.get(i), so the indexes line up for setSkeleton.
        for (int i = 0; i < skeletonData.length; i++) skeletonData[i] = api().skeletonDataLoad(skelData.get(i));
        // handle is -1 here, so index 0 differs from it and the first skeleton is built.
        setSkeleton(skelPaths.get(0));
    }

    private static SpineApi api() {
        return SpineLib.getInstance().platform().api();
    }

    /** The key under which a load of these files is shared. */
    public static UInt getHash(long spineManager, String atlasPath, List<String> skelPaths) {
        // Equal manager, atlas path and skeleton paths give equal keys, so an object and its
        // copies share one.
        return SpineHash.of(spineManager, atlasPath, skelPaths);
    }

    public UInt getHash() {
        return getHash(spineManager, atlasPath, skelPaths);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /** A new object showing the same skeleton of the same data, with the same texture. */
    public SpineObject copy() {
        SpineObject copy = new SpineObject(renderer, spineManager);
        copy.copyFrom(this);
        return copy;
    }

    /** Takes [other]'s data and texture and shows the skeleton it shows, in its setup pose. */
    public void copyFrom(SpineObject other) {
        // Frees this object's own native objects; the shared skeleton data stays.
        releaseNative();
        // releaseNative leaves handle as it was; resetting it stops setSkeleton from skipping the
        // build when the other shows the same index, which would leave the freed pointers in use.
        handle = -1;
        atlasPath = other.atlasPath;
        skelPaths = other.skelPaths;
        // The array is shared, not copied, so both objects read the same native skeleton data.
        skeletonData = other.skeletonData;
        texture = other.texture;
        // The other's file name maps back to its index in the shared paths.
        setSkeleton(other.getSkelHash());
    }

    /** Shows the loaded skeleton file [path] with a new animation state; the default mix is kept. */
    public void setSkeleton(String path) {
        int index = skelPaths.indexOf(path);
        // The same skeleton again changes nothing: pose, state and slot colours stay.
        if (index == handle) return;
        releaseNative();
        handle = index;
        skeletonCptr = api().skeletonCreate(skeletonData[index]);
        animDataCptr = api().animDataCreate(skeletonData[index]);
        // The state is made from the animation data, so that data must exist first.
        stateCptr = api().animStateCreate(animDataCptr);
        // New wrappers replace the old; ones fetched before the switch hold pointers that
        // releaseNative has freed, so fetch them again.
        skeleton = new SpineSkeleton(skeletonCptr);
        stateData = new SpineAnimationData(animDataCptr, rendererHash);
        state = new SpineAnimationState(stateCptr, rendererHash);
        stateData.setDefaultMix(defaultMix);
        // The new skeleton starts with none of the stored slot colours, and clearing them stops
        // updateColorTransform from applying them to it.
        slotTransforms.clear();
    }

    private void releaseNative() {
        if (handle == -1) return;
        // State first, then the animation data it was made from, then the skeleton: the reverse of
        // the order they are made in.
        api().release(stateCptr);
        api().release(animDataCptr);
        api().release(skeletonCptr);
    }

    public boolean isLoaded() {
        return handle != -1;
    }

    /** The index of the skeleton shown among the loaded files, -1 before loading. */
    public int getHandle() {
        return handle;
    }

    /** The atlas the skeleton files were loaded with. */
    public String getPath() {
        return atlasPath;
    }

    /** The file of the skeleton shown, "" before loading. */
    public String getSkelHash() {
        return handle == -1 ? "" : skelPaths.get(handle);
    }

    public SpineSkeleton getSkeleton() {
        return skeleton;
    }

    public SpineAnimationState getState() {
        return state;
    }

    /** The mix durations and events of the skeleton's animations. */
    public SpineAnimationData getStateData() {
        return stateData;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public float getDefaultMix() {
        return defaultMix;
    }

    /** Seconds that animations on a track mix into each other, unless a pair has its own. */
    public void setDefaultMix(float mix) {
        defaultMix = mix;
        // setSkeleton hands the stored value to the next animation data.
        stateData.setDefaultMix(mix);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Whether frames advance the animations. */
    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isUseCulling() {
        return useCulling;
    }

    /** Whether the skeleton is left undrawn outside its bounds. */
    public void setUseCulling(boolean useCulling) {
        this.useCulling = useCulling;
    }

    /** Dispatched at the start of each update, before the state poses the skeleton. */
    public Signal<SpineObject> getOnPreUpdate() {
        return onPreUpdate;
    }

    /** Dispatched after each update, with the bones in place; bones moved then are placed again. */
    public Signal<SpineObject> getOnPostUpdate() {
        return onPostUpdate;
    }

    /** Plays [name] once on track 0. */
    public SpineTrackEntry setAnimation(String name) {
        return setAnimation(0, name, false);
    }

    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        return state.setAnimation(trackIndex, name, loop);
    }

    /** With [queue], [name] plays after what the track already has, else at once. */
    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop, boolean queue) {
        // A queued entry starts with no added delay (0).
        return queue ? state.addAnimation(trackIndex, name, loop, 0f) : state.setAnimation(trackIndex, name, loop);
    }

    @Override
    public void frameUpdate(long dt) {
        // Milliseconds to seconds: a 16 ms frame advances 0.016 s. Nothing advances while not
        // playing.
        if (playing) update(dt / 1000f);
    }

    /** Advances the animations by [dt] seconds and poses the skeleton. */
    public void update(float dt) {
        onPreUpdate.dispatch(this);
        // Advance the state's time, write its pose into the skeleton, then compute world
        // positions, which getBonePosition and the post-update listeners read.
        api().animStateUpdate(stateCptr, dt);
        api().animStateApply(stateCptr, skeletonCptr);
        api().skeletonUpdateWorldTransform(skeletonCptr);
        onPostUpdate.dispatch(this);
        api().skeletonUpdateWorldTransform(skeletonCptr);
    }

    /** Shows attachment [name] in [slot], or nothing for "". */
    public void setAttachment(String slot, String name) {
        api().skeletonSetAttachment(skeletonCptr, slot, name);
    }

    /** Multiplies the colour of [slot]'s attachment by [rgb] (0xRRGGBB). */
    public void setAttachmentColor(String slot, int rgb) {
        setSlotColorTransform(slot, ColorTransformUtils.fromColor(rgb));
    }

    public void setSlotColorTransform(String slot, float[] transform) {
        setSlotColorTransform(slot, transform, false);
    }

    /** Colours [slot] by [transform], on top of this object's colour transform unless [absolute]. */
    public void setSlotColorTransform(String slot, float[] transform, boolean absolute) {
        if (absolute) {
            // An absolute colour is dropped from the stored ones, so updateColorTransform leaves
            // it as set.
            slotTransforms.remove(slot);
            api().skeletonSetSlotColorTransform(skeletonCptr, slot, transform);
            return;
        }
        // A copy is kept, so later changes to the caller's array do not alter what
        // updateColorTransform reapplies.
        slotTransforms.put(slot, transform.clone());
        applySlotTransform(slot, transform);
    }

    private void applySlotTransform(String slot, float[] transform) {
        float[] composite = getCompositeColorTransform();
        // With no composite transform the slot's own is set as it is; otherwise the two are joined
        // by ColorTransformUtils.concat.
        api().skeletonSetSlotColorTransform(skeletonCptr, slot, composite == null ? transform : ColorTransformUtils.concat(transform, composite, null));
    }

    @Override
    public void updateColorTransform() {
        super.updateColorTransform();
        // Runs after the parent recomputes the composite, so every stored slot colour follows the
        // object's new colour; absolute ones are not in the map and stay.
        for (Map.Entry<String, float[]> e : slotTransforms.entrySet()) applySlotTransform(e.getKey(), e.getValue());
    }

    /**
     * Shows [child]'s skeleton in [slot], its root at (x, y) in [bone]'s space scaled by [scale];
     * with [discardSlot] the slot's own attachment is hidden meanwhile. The stand-in runtime has
     * no physics, bone rotation or mixing, so [mass], [angBias], [sx], [sy] and [mixDuration] have
     * no effect.
     */
    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias, float sx, float sy, float x, float y, float mixDuration, boolean discardSlot, SpineObject child) {
        api().skeletonAttachSkeleton(skeletonCptr, slot, bone, scale, x, y, discardSlot, child.skeletonCptr);
    }

    public void removeSkeletonFromSlot(String slot) {
        api().skeletonDetachSkeleton(skeletonCptr, slot);
    }

    /** Where bone [name] is now, in skeleton space. */
    public Vec2 getBonePosition(String name) {
        SpineBone bone = skeleton.findBone(name);
        // Values are those of the last world-transform update, made by update or by getBounds in
        // mode 1.
        return new Vec2(bone.getWorldX(), bone.getWorldY());
    }

    /** Where bone [name] is, in skeleton space, at [time] of track 0's animation; the pose is kept. */
    public Vec2 getBonePosition(String name, float time) {
        // The animation is whatever track 0 plays now; the time is passed to the native call as
        // given.
        String animation = state.getCurrent(0).getAnimationName();
        float[] p = api().skeletonGetBonePositionAt(skeletonCptr, name, animation, time);
        return new Vec2(p[0], p[1]);
    }

    /** Places bone [name] at [position] in its parent's space. */
    public void setBonePosition(String name, Vec2 position) {
        api().skeletonSetBonePosition(skeletonCptr, name, position.getX(), position.getY());
    }

    /**
     * The rectangle around the attachments shown, y down: [mode] 0 measures the current pose,
     * 1 the setup pose, to which the skeleton is put.
     */
    public TextureBounds getBounds(int mode) {
        if (mode == 1) {
            // Mode 1 resets the pose and recomputes world positions before measuring; any other
            // mode measures things as they are.
            skeleton.setToSetupPose();
            api().skeletonUpdateWorldTransform(skeletonCptr);
        }
        float[] b = api().skeletonGetBounds(skeletonCptr);
        // Native bounds are x, y, width, height with y up, so the top in y-down space is -(y +
        // height): x 0, y 10, width 20, height 30 gives (0, -40, 20, 30).
        return new TextureBounds(b[0], -(b[1] + b[3]), b[2], b[3]);
    }

    @Override
    protected void doDispose() {
        releaseNative();
        // Reset so isLoaded is false and a second dispose frees nothing.
        handle = -1;
    }
}
