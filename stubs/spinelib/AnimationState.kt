// Stands in for the native Spine runtime: animation states, which play animations on tracks, mix
// between them and report to listeners, as Spine's AnimationState does.
package spinelib

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import kotlin.math.max
import kotlin.math.min

/** Event types, as the listeners receive them. */
internal const val START = 0
internal const val INTERRUPT = 1
internal const val END = 2
internal const val COMPLETE = 3
internal const val DISPOSE = 4
internal const val EVENT = 5

/** The animation an empty entry plays: nothing, for no time. */
internal val EMPTY = Animation("<empty>", 0f)

/** The mix durations between a skeleton's animations. */
internal class AnimationStateData(val skeletonData: SkeletonData) : Native() {
    var defaultMix = 0f
    val mixes = HashMap<Pair<String, String>, Float>()

    fun getMix(from: Animation, to: Animation) = mixes[from.name to to.name] ?: defaultMix
}

/** An animation playing, or queued, on a track. Times are in seconds. */
internal class TrackEntry(val state: AnimationState, val animation: Animation, var loop: Boolean) : Native() {
    var listener: SpineAnimationStateListener? = null
    var next: TrackEntry? = null
    var mixingFrom: TrackEntry? = null
    var delay = 0f
    var trackTime = 0f
    var trackLast = -1f
    var nextTrackLast = -1f
    var trackEnd = Float.MAX_VALUE
    var animationStart = 0f
    var animationEnd = animation.duration
    var animationLast = -1f
    var nextAnimationLast = -1f
    var timeScale = 1f
    var alpha = 1f
    var mixTime = 0f
    var mixDuration = 0f
    var reverse = false

    val duration get() = animationEnd - animationStart

    val isComplete get() = trackTime >= duration

    /** The time in the animation: wrapped when looping, else held at the end. */
    val animationTime: Float
        get() = if (!loop) min(trackTime + animationStart, animationEnd)
        else if (duration == 0f) animationStart else trackTime % duration + animationStart

    /** The track time at which the current loop, or the animation, completes. */
    val trackComplete: Float
        get() {
            if (duration != 0f) {
                if (loop) return duration * (1 + (trackTime / duration).toInt())
                if (trackTime < duration) return duration
            }
            return trackTime
        }
}

/**
 * Plays animations on tracks. [update] advances the tracks' times, [apply] poses a skeleton and
 * reports the events passed; listeners hear of them once the call that caused them is done, in
 * order, unless the queue is disabled.
 */
internal class AnimationState(val data: AnimationStateData) : Native() {
    val tracks = ArrayList<TrackEntry?>()
    var timeScale = 1f
    var listener: SpineAnimationStateListener? = null
    var drainDisabled = false
    private val pending = ArrayList<Triple<Int, TrackEntry, String>>()
    private var draining = false

    fun update(delta: Float) {
        val d = delta * timeScale
        for (i in tracks.indices) {
            val current = tracks[i] ?: continue
            current.animationLast = current.nextAnimationLast
            current.trackLast = current.nextTrackLast
            var currentDelta = d * current.timeScale
            if (current.delay > 0) {
                current.delay -= currentDelta
                if (current.delay > 0) continue
                currentDelta = -current.delay
                current.delay = 0f
            }
            val next = current.next
            if (next != null) {
                // Past the next entry's delay the track moves on to it, keeping the time left over.
                val nextTime = current.trackLast - next.delay
                if (nextTime >= 0) {
                    next.delay = 0f
                    next.trackTime += if (current.timeScale == 0f) 0f else (nextTime / current.timeScale + d) * next.timeScale
                    current.trackTime += currentDelta
                    setCurrent(i, next, true)
                    var e: TrackEntry = next
                    while (true) {
                        val from = e.mixingFrom ?: break
                        e.mixTime += d
                        e = from
                    }
                    continue
                }
            } else if (current.trackLast >= current.trackEnd && current.mixingFrom == null) {
                tracks[i] = null
                queue(END, current)
                continue
            }
            if (current.mixingFrom != null && updateMixingFrom(current, d)) {
                var from = current.mixingFrom
                current.mixingFrom = null
                while (from != null) {
                    queue(END, from)
                    from = from.mixingFrom
                }
            }
            current.trackTime += currentDelta
        }
        drain()
    }

    /** True when every entry [to] mixes from has ended. */
    private fun updateMixingFrom(to: TrackEntry, delta: Float): Boolean {
        val from = to.mixingFrom ?: return true
        val finished = updateMixingFrom(from, delta)
        from.animationLast = from.nextAnimationLast
        from.trackLast = from.nextTrackLast
        // The mix ends once it has been applied with some time passed and its time is up.
        if (to.mixTime > 0 && to.mixTime >= to.mixDuration) {
            to.mixingFrom = from.mixingFrom
            queue(END, from)
            return finished
        }
        from.trackTime += delta * from.timeScale
        to.mixTime += delta
        return false
    }

    /**
     * Returns nothing, unlike Spine, whose apply returns whether any track was applied. Spine's
     * AnimationState also never resets bones to their setup position itself, as this one does
     * before posing.
     */
    fun apply(skeleton: Skeleton) {
        // Bones that an active animation keys start from their setup position.
        for (track in tracks) {
            var e = track
            while (e != null) {
                for (name in e.animation.translations.keys) skeleton.findBone(name)?.setToSetupPosition()
                e = e.mixingFrom
            }
        }
        for (current in tracks) {
            if (current == null || current.delay > 0) continue
            var mix = current.alpha
            if (current.mixingFrom != null) mix *= applyMixingFrom(current, skeleton)
            else if (current.trackTime >= current.trackEnd && current.next == null) mix = 0f
            pose(current, skeleton, mix)
            queueEvents(current)
            current.nextAnimationLast = current.animationTime
            current.nextTrackLast = current.trackTime
        }
        drain()
    }

    /** Poses what [to] mixes from, by what is left of the mix; returns how far the mix is. */
    private fun applyMixingFrom(to: TrackEntry, skeleton: Skeleton): Float {
        val from = to.mixingFrom!!
        if (from.mixingFrom != null) applyMixingFrom(from, skeleton)
        val mix = if (to.mixDuration == 0f) 1f else min(1f, to.mixTime / to.mixDuration)
        pose(from, skeleton, from.alpha * (1 - mix))
        // The entry being mixed out queues no events and no complete here. Spine still queues them
        // for it while a mix with a nonzero duration runs.
        from.nextAnimationLast = from.animationTime
        from.nextTrackLast = from.trackTime
        return mix
    }

    /** A reversed entry poses its animation from the end back, and reports no events. */
    private fun pose(entry: TrackEntry, skeleton: Skeleton, alpha: Float) {
        val time = if (entry.reverse) entry.animation.duration - entry.animationTime else entry.animationTime
        skeleton.pose(entry.animation, time, alpha)
    }

    /** Queues the events passed since the last apply, and complete where a loop or the animation ended. */
    private fun queueEvents(entry: TrackEntry) {
        val animationTime = entry.animationTime
        val events = if (entry.reverse) emptyList() else entry.animation.eventsBetween(entry.animationLast, animationTime)
        val trackLastWrapped = entry.trackLast % entry.duration
        var i = 0
        while (i < events.size) {
            val (time, name) = events[i]
            if (time < trackLastWrapped) break
            if (time <= entry.animationEnd) queue(EVENT, entry, name)
            i++
        }
        val complete = if (entry.loop) entry.duration == 0f || trackLastWrapped > entry.trackTime % entry.duration
        else animationTime >= entry.animationEnd && entry.animationLast < entry.animationEnd
        if (complete) queue(COMPLETE, entry)
        for ((time, name) in events.drop(i)) if (time >= entry.animationStart) queue(EVENT, entry, name)
    }

    private fun expand(index: Int): TrackEntry? {
        while (tracks.size <= index) tracks.add(null)
        return tracks[index]
    }

    private fun trackEntry(animation: Animation, loop: Boolean, last: TrackEntry?) = TrackEntry(this, animation, loop).apply {
        mixDuration = if (last == null) 0f else data.getMix(last.animation, animation)
    }

    private fun setCurrent(index: Int, entry: TrackEntry, interrupt: Boolean) {
        val from = expand(index)
        tracks[index] = entry
        if (from != null) {
            if (interrupt) queue(INTERRUPT, from)
            // An interrupted mix keeps its full weight here. Spine also scales the entry being
            // mixed out by how far the interrupted mix had got (its interruptAlpha), so it fades
            // from where that mix stopped.
            entry.mixingFrom = from
            entry.mixTime = 0f
        }
        queue(START, entry)
    }

    fun setAnimation(index: Int, animation: Animation, loop: Boolean): TrackEntry {
        var interrupt = true
        var current = expand(index)
        if (current != null) {
            clearNext(current)
            if (current.nextTrackLast == -1f) {
                // An entry never applied is dropped rather than mixed from.
                tracks[index] = current.mixingFrom
                queue(INTERRUPT, current)
                queue(END, current)
                current = current.mixingFrom
                interrupt = false
            }
        }
        val entry = trackEntry(animation, loop, current)
        setCurrent(index, entry, interrupt)
        drain()
        return entry
    }

    /** Queues [animation] after the track's last entry, [delay] seconds after that one starts (<= 0: before it completes). */
    fun addAnimation(index: Int, animation: Animation, loop: Boolean, delay: Float): TrackEntry {
        var last = expand(index)
        while (last?.next != null) last = last.next
        val entry = trackEntry(animation, loop, last)
        entry.delay = delay
        if (last == null) {
            setCurrent(index, entry, true)
            drain()
        } else {
            last.next = entry
            if (delay <= 0) entry.delay = max(delay + last.trackComplete - entry.mixDuration, 0f)
        }
        return entry
    }

    fun setEmptyAnimation(index: Int, mixDuration: Float) = setAnimation(index, EMPTY, false).apply {
        this.mixDuration = mixDuration
        trackEnd = mixDuration
    }

    fun addEmptyAnimation(index: Int, mixDuration: Float, delay: Float) = addAnimation(index, EMPTY, false, delay).apply {
        if (delay <= 0) this.delay = max(this.delay + this.mixDuration - mixDuration, 0f)
        this.mixDuration = mixDuration
        trackEnd = mixDuration
    }

    fun setEmptyAnimations(mixDuration: Float) {
        val disabled = drainDisabled
        drainDisabled = true
        for (i in tracks.indices) if (tracks[i] != null) setEmptyAnimation(i, mixDuration)
        drainDisabled = disabled
        drain()
    }

    fun clearTrack(index: Int) {
        clear(index)
        drain()
    }

    fun clearTracks() {
        for (i in tracks.indices) clear(i)
        tracks.clear()
        drain()
    }

    private fun clear(index: Int) {
        val current = tracks.getOrNull(index) ?: return
        queue(END, current)
        clearNext(current)
        var entry: TrackEntry = current
        while (true) {
            val from = entry.mixingFrom ?: break
            queue(END, from)
            entry.mixingFrom = null
            entry = from
        }
        tracks[index] = null
    }

    /** Drops the entries queued after [entry]. */
    private fun clearNext(entry: TrackEntry) {
        var next = entry.next
        while (next != null) {
            queue(DISPOSE, next)
            next = next.next
        }
        entry.next = null
    }

    private fun queue(type: Int, entry: TrackEntry, name: String = "") {
        pending.add(Triple(type, entry, name))
    }

    /** Reports the queued events; an ended entry is then disposed and hears no more. */
    private fun drain() {
        if (draining || drainDisabled) return
        draining = true
        var i = 0
        while (i < pending.size) {
            val (type, entry, name) = pending[i++]
            emit(type, entry, name)
            if (type == END) emit(DISPOSE, entry, "")
            if (type == END || type == DISPOSE) entry.listener = null
        }
        pending.clear()
        draining = false
    }

    private fun emit(type: Int, entry: TrackEntry, name: String) {
        entry.listener?.let { SpineAnimationState.onEvent(it, cptr, type, entry.cptr, name) }
        listener?.let { SpineAnimationState.onEvent(it, cptr, type, entry.cptr, name) }
    }
}
