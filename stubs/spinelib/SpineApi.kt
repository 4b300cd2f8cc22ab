// Stands in for the native Spine runtime: the calls the app makes on it, by pointer.
package spinelib

import rs.lib.mp.spine.SpineAnimationStateListener

/**
 * The runtime's calls. Objects are passed by pointer; a zero pointer is ignored: calls on it do
 * nothing and return 0, false or null, as an unknown name does. Animation names are looked up in
 * the state's own data, so the renderer hash the name lookups pass is not needed here.
 */
class SpineApi {
    private fun state(cptr: Long) = Pointers.get<AnimationState>(cptr)
    private fun data(cptr: Long) = Pointers.get<AnimationStateData>(cptr)
    private fun entry(cptr: Long) = Pointers.get<TrackEntry>(cptr)
    private fun skeleton(cptr: Long) = Pointers.get<Skeleton>(cptr)
    private fun bone(cptr: Long) = Pointers.get<Bone>(cptr)
    private fun skin(cptr: Long) = Pointers.get<Skin>(cptr)
    private fun AnimationState.animation(name: String) = data.skeletonData.animations[name]

    /** Reads a skeleton file (see [SkeletonData]); returns its data. */
    fun skeletonDataLoad(skel: ByteArray): Long = SkeletonData(skel.toString(Charsets.UTF_8)).cptr

    fun skeletonCreate(skeletonData: Long): Long = Pointers.get<SkeletonData>(skeletonData)?.let { Skeleton(it).cptr } ?: 0L

    fun animDataCreate(skeletonData: Long): Long = Pointers.get<SkeletonData>(skeletonData)?.let { AnimationStateData(it).cptr } ?: 0L

    fun animStateCreate(animData: Long): Long = data(animData)?.let { AnimationState(it).cptr } ?: 0L

    /** Frees an object made by one of the create or load calls. */
    fun release(cptr: Long) = Pointers.remove(cptr)

    // Animation state data.

    /** Adds event [eventName] to an animation at [frame], counted at 30 frames a second. */
    fun animDataAddEvent(cptr: Long, animName: String, frame: Int, eventName: String) {
        data(cptr)?.skeletonData?.animations?.get(animName)?.addEvent(frame / FRAME_RATE, eventName)
    }

    fun animDataSetDefaultMix(cptr: Long, mix: Float) {
        data(cptr)?.defaultMix = mix
    }

    fun animDataSetMix(cptr: Long, fromName: String, toName: String, mix: Float) {
        // Spine's AnimationStateData.setMix with names throws when either animation is missing
        // from the skeleton data. This stub stores the pair without checking either name.
        data(cptr)?.mixes?.put(fromName to toName, mix)
    }

    // Animation states. Calls that start an entry return it, or 0 for an unknown animation.

    fun animStateSetAnimation(cptr: Long, rendererHash: Int, trackIndex: Int, animationName: String, loop: Boolean): Long {
        val state = state(cptr) ?: return 0L
        // Spine's AnimationState.setAnimation and addAnimation with a name throw for an animation
        // the skeleton data lacks. Here, and in the add call below, 0 is returned instead.
        return state.animation(animationName)?.let { state.setAnimation(trackIndex, it, loop).cptr } ?: 0L
    }

    fun animStateAddAnimation(cptr: Long, rendererHash: Int, trackIndex: Int, animationName: String, loop: Boolean, delay: Float): Long {
        val state = state(cptr) ?: return 0L
        return state.animation(animationName)?.let { state.addAnimation(trackIndex, it, loop, delay).cptr } ?: 0L
    }

    fun animStateSetEmptyAnimation(cptr: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float): Long =
        state(cptr)?.setEmptyAnimation(trackIndex, mixDuration)?.cptr ?: 0L

    fun animStateAddEmptyAnimation(cptr: Long, rendererHash: Int, trackIndex: Int, mixDuration: Float, delay: Float): Long =
        state(cptr)?.addEmptyAnimation(trackIndex, mixDuration, delay)?.cptr ?: 0L

    fun animStateSetEmptyAnimations(cptr: Long, rendererHash: Int, mixDuration: Float) {
        state(cptr)?.setEmptyAnimations(mixDuration)
    }

    fun animStateClearTrack(cptr: Long, trackIndex: Int) {
        state(cptr)?.clearTrack(trackIndex)
    }

    fun animStateClearTracks(cptr: Long) {
        state(cptr)?.clearTracks()
    }

    fun animStateGetCurrent(cptr: Long, trackIndex: Int): Long = state(cptr)?.tracks?.getOrNull(trackIndex)?.cptr ?: 0L

    fun animStateHasAnimation(cptr: Long, rendererHash: Int, animationName: String): Boolean =
        state(cptr)?.animation(animationName) != null

    fun animStateGetAnimationDuration(cptr: Long, rendererHash: Int, animationName: String): Float =
        state(cptr)?.animation(animationName)?.duration ?: 0f

    fun animStateSetListener(cptr: Long, rendererHash: Int, listener: SpineAnimationStateListener) {
        state(cptr)?.listener = listener
    }

    fun animStateSetTimeScale(cptr: Long, timeScale: Float) {
        state(cptr)?.timeScale = timeScale
    }

    /** Holds the events back until [animStateEnableQueue]; they are reported by the next call that reports events. */
    fun animStateDisableQueue(cptr: Long) {
        state(cptr)?.drainDisabled = true
    }

    fun animStateEnableQueue(cptr: Long) {
        state(cptr)?.drainDisabled = false
    }

    /** Advances the tracks by [delta] seconds, times the state's and each entry's time scale. */
    fun animStateUpdate(cptr: Long, delta: Float) {
        state(cptr)?.update(delta)
    }

    /** Poses [skeleton] by the tracks and reports the events and completions passed. */
    fun animStateApply(cptr: Long, skeleton: Long) {
        val s = skeleton(skeleton) ?: return
        state(cptr)?.apply(s)
    }

    // Track entries.

    fun trackEntryGetTrackTime(cptr: Long) = entry(cptr)?.trackTime ?: 0f

    fun trackEntrySetTrackTime(cptr: Long, time: Float) {
        entry(cptr)?.trackTime = time
    }

    /** The length played: from the animation start to its end. */
    fun trackEntryGetTrackDuration(cptr: Long) = entry(cptr)?.duration ?: 0f

    /** Moves the animation end to [duration] after the start. */
    fun trackEntrySetTrackDuration(cptr: Long, duration: Float) {
        entry(cptr)?.let { it.animationEnd = it.animationStart + duration }
    }

    /** The track time left until the current loop, or the animation, completes. */
    fun trackEntryGetTrackRemainingTime(cptr: Long) = entry(cptr)?.let { it.trackComplete - it.trackTime } ?: 0f

    fun trackEntryGetAnimationName(cptr: Long) = entry(cptr)?.animation?.name

    fun trackEntryGetAnimationStart(cptr: Long) = entry(cptr)?.animationStart ?: 0f

    fun trackEntrySetAnimationStart(cptr: Long, start: Float) {
        entry(cptr)?.animationStart = start
    }

    fun trackEntryGetAnimationEnd(cptr: Long) = entry(cptr)?.animationEnd ?: 0f

    /** The frame of the animation shown, at 30 frames a second. */
    fun trackEntryGetCurrentFrame(cptr: Long) = entry(cptr)?.let { (it.animationTime * FRAME_RATE).toInt() } ?: 0

    fun trackEntryIsComplete(cptr: Long) = entry(cptr)?.isComplete ?: false

    /** True while the entry is its track's current one and its time runs. */
    fun trackEntryIsPlaying(cptr: Long): Boolean {
        val entry = entry(cptr) ?: return false
        return entry.timeScale != 0f && entry in entry.state.tracks
    }

    fun trackEntryGetLoop(cptr: Long) = entry(cptr)?.loop ?: false

    fun trackEntrySetLoop(cptr: Long, loop: Boolean) {
        entry(cptr)?.loop = loop
    }

    fun trackEntryGetMixDuration(cptr: Long) = entry(cptr)?.mixDuration ?: 0f

    fun trackEntrySetMixDuration(cptr: Long, mixDuration: Float) {
        entry(cptr)?.mixDuration = mixDuration
    }

    fun trackEntryGetTimeScale(cptr: Long) = entry(cptr)?.timeScale ?: 0f

    fun trackEntrySetTimeScale(cptr: Long, timeScale: Float) {
        entry(cptr)?.timeScale = timeScale
    }

    fun trackEntryGetReverse(cptr: Long) = entry(cptr)?.reverse ?: false

    fun trackEntrySetReverse(cptr: Long, reverse: Boolean) {
        entry(cptr)?.reverse = reverse
    }

    fun trackEntryGetAlpha(cptr: Long) = entry(cptr)?.alpha ?: 0f

    fun trackEntrySetAlpha(cptr: Long, alpha: Float) {
        entry(cptr)?.alpha = alpha
    }

    fun trackEntryGetListener(cptr: Long) = entry(cptr)?.listener

    fun trackEntrySetListener(cptr: Long, listener: SpineAnimationStateListener?) {
        entry(cptr)?.listener = listener
    }

    // Skins.

    fun createCompositeSkin(name: String): Long = Skin(name).cptr

    /** Adds [child]'s attachments to [cptr]'s, replacing those of the same slot and name. */
    fun skinAddChild(cptr: Long, child: Long) {
        val c = skin(child) ?: return
        skin(cptr)?.attachments?.putAll(c.attachments)
    }

    fun destroyCompositeSkin(cptr: Long) = release(cptr)

    // Skeletons.

    fun skeletonSetToSetupPose(cptr: Long) {
        skeleton(cptr)?.setToSetupPose()
    }

    /** Places the bones in the skeleton's space, and the skeletons attached to its slots. */
    fun skeletonUpdateWorldTransform(cptr: Long) {
        skeleton(cptr)?.updateWorldTransform(0f, 0f, 1f)
    }

    /** Shows the skin of that name, or none when the skeleton has no such skin. */
    fun skeletonSetSkin(cptr: Long, name: String) {
        // Spine's Skeleton.setSkin(String) throws for a name its data lacks. Here an unknown name
        // just leaves the skeleton with no skin.
        skeleton(cptr)?.let { it.skin = it.data.skins[name] }
    }

    fun skeletonSetSkin(cptr: Long, skin: Long) {
        skeleton(cptr)?.skin = skin(skin)
    }

    fun skeletonFindSkin(cptr: Long, name: String): Long = skeleton(cptr)?.data?.skins?.get(name)?.cptr ?: 0L

    fun skeletonHasSlot(cptr: Long, name: String) = skeleton(cptr)?.findSlot(name) != null

    fun skeletonFindBone(cptr: Long, name: String): Long = skeleton(cptr)?.findBone(name)?.cptr ?: 0L

    /** Sets a bone's position in its parent's space. */
    fun skeletonSetBonePosition(cptr: Long, name: String, x: Float, y: Float) {
        skeleton(cptr)?.findBone(name)?.let {
            it.x = x
            it.y = y
        }
    }

    /** Where bone [name] is in the skeleton's space with [animation] alone posed at [time]; the pose is kept. */
    fun skeletonGetBonePositionAt(cptr: Long, name: String, animation: String, time: Float): FloatArray? {
        val skeleton = skeleton(cptr) ?: return null
        val bone = skeleton.findBone(name) ?: return null
        val kept = skeleton.bones.map { floatArrayOf(it.x, it.y) }
        skeleton.data.animations[animation]?.let { a ->
            a.translations.keys.forEach { skeleton.findBone(it)?.setToSetupPosition() }
            skeleton.pose(a, time, 1f)
        }
        skeleton.updateWorldTransform(0f, 0f, 1f)
        val result = floatArrayOf(bone.worldX, bone.worldY)
        skeleton.bones.forEachIndexed { i, b ->
            b.x = kept[i][0]
            b.y = kept[i][1]
        }
        skeleton.updateWorldTransform(0f, 0f, 1f)
        return result
    }

    /** Shows attachment [name] in the slot, or nothing for "". */
    fun skeletonSetAttachment(cptr: Long, slot: String, name: String) {
        // Spine's Skeleton.setAttachment throws for an unknown slot, or for a name that neither
        // the skin nor the default skin has. This stub ignores an unknown slot and stores any name
        // unchecked; an empty name clears the slot, as null does in Spine.
        skeleton(cptr)?.findSlot(slot)?.attachment = name.ifEmpty { null }
    }

    /** Sets the slot's colour transform: the red, green, blue and alpha multipliers, then the offsets. */
    fun skeletonSetSlotColorTransform(cptr: Long, slot: String, transform: FloatArray) {
        skeleton(cptr)?.findSlot(slot)?.let { transform.copyInto(it.colorTransform) }
    }

    /** The rectangle (x, y, width, height) around the attachments shown, in the skeleton's space. */
    fun skeletonGetBounds(cptr: Long): FloatArray = skeleton(cptr)?.bounds() ?: FloatArray(4)

    /**
     * Shows skeleton [child] in [slot], its root at (x, y) in [bone]'s space scaled by [scale]; with
     * [discardSlot] the slot's own attachment is hidden meanwhile.
     */
    fun skeletonAttachSkeleton(cptr: Long, slot: String, bone: String, scale: Float, x: Float, y: Float, discardSlot: Boolean, child: Long) {
        val skeleton = skeleton(cptr) ?: return
        val b = skeleton.findBone(bone) ?: return
        val c = skeleton(child) ?: return
        skeleton.attached[slot] = AttachedSkeleton(c, b, scale, x, y, discardSlot)
    }

    fun skeletonDetachSkeleton(cptr: Long, slot: String) {
        skeleton(cptr)?.attached?.remove(slot)
    }

    // Bones.

    fun boneSetScaleX(cptr: Long, scaleX: Float) {
        bone(cptr)?.scaleX = scaleX
    }

    fun boneSetScaleY(cptr: Long, scaleY: Float) {
        bone(cptr)?.scaleY = scaleY
    }

    /** The bone's scale in the skeleton's space, on the vertical axis, which a flip leaves alone. */
    fun boneGetScale(cptr: Long) = bone(cptr)?.worldScaleY ?: 0f

    fun boneGetWorldX(cptr: Long) = bone(cptr)?.worldX ?: 0f

    fun boneGetWorldY(cptr: Long) = bone(cptr)?.worldY ?: 0f

    private companion object {
        const val FRAME_RATE = 30f
    }
}
