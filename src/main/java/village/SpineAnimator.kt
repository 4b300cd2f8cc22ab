/*
 * Plays and stops animations on a spine object's tracks while keeping the SpineActor's per-track
 * records, trackEntries and animationNames, in step with the spine state. playAnimation either
 * keeps an entry that is already playing or starts a new one by set, add or empty-then-add. It
 * then sets the entry's mix duration and time scale, records it and reports it through
 * onAnimationEvent. stop fades a track to empty and clears its name, and the other play, set and
 * clear methods route to these two.
 */
package village

import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import nav.DebugFlags
import rs.core.log
import rs.core.severe
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

open class SpineAnimator(
    private val script: ScriptSpineActor,
) {
    private val spine: SpineObject
        get() = script.spineObject
    private val spineController: SpineActor
        get() = script.spine

    fun reset() {
        spineController.resetSpine()
    }

    /**
     * A track counts only with both a stored entry and a non-empty name; stop clears the name but
     * keeps the entry, so a stopped track reads as inactive.
     */
    fun hasAnimation(trackIndex: Int): Boolean =
        spineController.trackEntries[trackIndex] != null &&
            spineController.animationNames[trackIndex].isNotEmpty()

    open fun playAnimation(trackIndex: Int, data: AnimationParams): SpineTrackEntry? {
        val currentEntry = spineController.trackEntries[trackIndex]
        val currentAnimation = spineController.animationNames[trackIndex]

        // Reuse case: the same animation is still playing, no restart or queue is asked, and it is
        // either not complete or looping; only the loop flag may change, and the existing entry is
        // returned.
        if (currentEntry != null &&
            currentEntry.isPlaying &&
            !data.restart &&
            data.name == currentAnimation &&
            !data.queue &&
            (!currentEntry.isComplete || data.loop)
        ) {
            if (data.loop) {
                currentEntry.setLoop(true)
            }
            spineController.onAnimationEvent(trackIndex, data, currentEntry)
            return spineController.trackEntries[trackIndex]
        }

        // Upper tracks with no current name first get an empty animation, so the new one is added
        // after it; queue adds after what plays; a delay over 1e-6 clears the track and adds with
        // that delay; otherwise the animation replaces the current one at once.
        var trackEntry = if (trackIndex > 0 && currentAnimation == "") {
            spine.state.setEmptyAnimation(trackIndex, 0f)
            spine.state.addAnimation(trackIndex, data.name, data.loop, data.delay)
        } else if (data.queue) {
            spine.state.addAnimation(trackIndex, data.name, data.loop, data.delay)
        } else if (data.delay > 1e-6f) {
            spine.state.setEmptyAnimation(trackIndex, 0f)
            spine.state.addAnimation(trackIndex, data.name, data.loop, data.delay)
        } else {
            spine.state.setAnimation(trackIndex, data.name, data.loop)
        }

        // An unknown name clears the stored entry, logs it as severe and returns null, leaving
        // animationNames holding the old name.
        if (trackEntry.isNull) {
            spineController.trackEntries[trackIndex] = null
            var message = "===${spineController.getName()}: No such animation \"${data.name}\" track:$trackIndex"
            if (spine.state.isNull) {
                message += " (state.isNull=true)"
            }
            severe(message)
            return null
        }

        // A NaN mixDuration lets the script pick the transition from the previous name to the new
        // one.
        val transitionDuration = if (data.mixDuration.isNaN()) {
            script.getTransitionDuration(spineController.animationNames[trackIndex], data.name)
        } else {
            data.mixDuration
        }
        // A finite data.speed is used, otherwise the script's speed for this animation; either is
        // multiplied by timeScale, so speed 2 at timeScale 0.5 plays at 1.
        val animationSpeed = script.timeScale *
            if (Math.abs(data.speed) <= Float.MAX_VALUE) {
                data.speed
            } else {
                script.getAnimationSpeedFor(trackIndex, data.name)
            }

        trackEntry.mixDuration = transitionDuration
        trackEntry.timeScale = animationSpeed

        if (data.reverse) {
            trackEntry.reverse = true
            spine.update(0.0f)
        }

        spine.update(0.0f)

        // Logging runs only with DebugFlags enabled and either debug on the script or verbose on
        // the controller.
        if (DebugFlags.enabled && (script.debug || spineController.verbose)) {
            val duration = trackEntry.trackDuration
            var logMessage = "===  ${spineController.getName()}: " +
                "tr$trackIndex: \"$currentAnimation\" > \"${data.name}\" " +
                "mix=$transitionDuration loop=${data.loop} dur=$duration"
            if (animationSpeed != 1.0f) {
                logMessage += " speed=$animationSpeed"
            }
            if (data.queue) {
                logMessage += " queue"
            }
            if (data.reverse) {
                logMessage += " reverse"
            }
            if (data.queue && data.delay > 1e-6f) {
                logMessage += " delay=${data.delay}"
            }
            log(logMessage)
            if (data.name == spineController.animationNames[trackIndex]) {
                val reuseEntry = spineController.trackEntries[trackIndex]
                log(
                    "===  ${spineController.getName()}: " +
                        "condition to reuse: ${!data.queue} && " +
                        "(${reuseEntry != null && !reuseEntry.isComplete} || ${data.loop})"
                )
            }
        }

        // Records the new name and entry, then reports the change together with the previous
        // entry.
        spineController.animationNames[trackIndex] = data.name
        spineController.trackEntries[trackIndex] = trackEntry
        spineController.onAnimationEvent(trackIndex, data, currentEntry)
        return trackEntry
    }

    /** Plays [data] on [trackIndex] (as [playAnimation]). */
    fun setAnimation(trackIndex: Int, data: AnimationParams): SpineTrackEntry? = playAnimation(trackIndex, data)

    /** Whether [trackIndex] plays an animation (as [hasAnimation]). */
    fun isTrackActive(trackIndex: Int): Boolean = hasAnimation(trackIndex)

    /** Plays [name] on [trackIndex] (as [play]). */
    fun playAnimationNamed(trackIndex: Int, name: String, loop: Boolean = true): SpineTrackEntry? = play(trackIndex, name, loop)

    fun startAnimation(trackIndex: Int, name: String, loop: Boolean = true): SpineTrackEntry? = play(trackIndex, name, loop)

    fun playTrack(trackIndex: Int, name: String, loop: Boolean = true): SpineTrackEntry? = play(trackIndex, name, loop)

    fun playOn(trackIndex: Int, name: String, loop: Boolean = true): SpineTrackEntry? = play(trackIndex, name, loop)

    /** Plays [name] on [trackIndex], after what the track plays when [queue] (as [play]). */
    fun playNext(trackIndex: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? = play(trackIndex, name, loop, queue)

    fun addAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? = play(trackIndex, name, loop, queue)

    /**
     * Builds AnimationParams from name, loop and queue alone and sends it through playAnimation.
     */
    fun play(trackIndex: Int, name: String, loop: Boolean = true, queue: Boolean = false): SpineTrackEntry? {
        val params = AnimationParams(name, loop, queue)
        return playAnimation(trackIndex, params)
    }

    fun stop(trackIndex: Int, mixDuration: Float = 0.0f) {
        val currentAnimation = spineController.animationNames[trackIndex]
        // A track without a name is left as is, without even an empty animation.
        if (currentAnimation.isEmpty()) {
            return
        }
        // A NaN mixDuration becomes an instant cut of 0.
        val fixedMixDuration = if (mixDuration.isNaN()) 0.0f else mixDuration
        spine.state.setEmptyAnimation(trackIndex, fixedMixDuration)
        if (DebugFlags.enabled && (script.debug || spineController.verbose)) {
            log(
                "===  ${spineController.getName()}: " +
                    "tr$trackIndex: \"${spineController.animationNames[trackIndex]}\" > \"\" " +
                    "mix=$fixedMixDuration"
            )
        }
        spineController.animationNames[trackIndex] = ""
    }

    /** Fades [trackIndex] out over [mixDuration] seconds (as [stop]). */
    fun clearTrack(trackIndex: Int, mixDuration: Float = 0.0f) = stop(trackIndex, mixDuration)

    /** The entries playing on the tracks, by track index. */
    val trackEntries: Array<SpineTrackEntry?>
        get() = spineController.trackEntries

    /** Stops every track at once. */
    fun clearTracks() {
        // Each index gets an instant stop; tracks without a name are skipped inside stop.
        for (i in trackEntries.indices) stop(i)
    }

    /** Plays [data] on [trackIndex] ([playAnimation]). */
    fun play(trackIndex: Int, data: AnimationParams): SpineTrackEntry? = playAnimation(trackIndex, data)
}
