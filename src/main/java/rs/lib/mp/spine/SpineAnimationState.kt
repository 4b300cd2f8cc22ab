/*
 * Wraps an animation state handle and forwards track operations to the platform Spine API. Calls
 * that look animations up by name also pass rendererHash. Each returned track entry handle is
 * wrapped in a SpineTrackEntry that carries the same hash. The companion onEvent turns a
 * callback's raw handles back into wrappers, taking the hash from the listener.
 */
package rs.lib.mp.spine

import spinelib.SpineLib

class SpineAnimationState(val cptr: Long, val rendererHash: Int) {
    val isNull: Boolean = cptr == 0L

    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val entry = SpineLib.instance.platform().api().animStateAddAnimation(this.cptr, this.rendererHash, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(entry, this.rendererHash)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val entry = SpineLib.instance.platform().api().animStateAddEmptyAnimation(
            this.cptr,
            this.rendererHash,
            trackIndex,
            mixDuration,
            delay
        )
        return SpineTrackEntry(entry, this.rendererHash)
    }

    fun clearTrack(trackIndex: Int) {
        SpineLib.instance.platform().api().animStateClearTrack(this.cptr, trackIndex)
    }

    fun clearTracks() {
        SpineLib.instance.platform().api().animStateClearTracks(this.cptr)
    }

    fun disableQueue() {
        SpineLib.instance.platform().api().animStateDisableQueue(this.cptr)
    }

    fun enableQueue() {
        SpineLib.instance.platform().api().animStateEnableQueue(this.cptr)
    }

    fun getAnimationDuration(animationName: String): Float {
        return SpineLib.instance.platform().api().animStateGetAnimationDuration(this.cptr, this.rendererHash, animationName)
    }

    /**
     * A 0 handle from the API becomes null here, while the other methods that return entries wrap
     * whatever handle comes back without this check.
     */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val entry = SpineLib.instance.platform().api().animStateGetCurrent(this.cptr, trackIndex)
        return if (entry == 0L) null else SpineTrackEntry(entry, this.rendererHash)
    }

    fun hasAnimation(animationName: String): Boolean {
        return SpineLib.instance.platform().api().animStateHasAnimation(this.cptr, this.rendererHash, animationName)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        // The entry wrapper takes this state's rendererHash, so later calls made through the entry
        // carry the same renderer hash.
        val entry = SpineLib.instance.platform().api().animStateSetAnimation(this.cptr, this.rendererHash, trackIndex, animationName, loop)
        return SpineTrackEntry(entry, this.rendererHash)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val entry = SpineLib.instance.platform().api().animStateSetEmptyAnimation(this.cptr, this.rendererHash, trackIndex, mixDuration)
        return SpineTrackEntry(entry, this.rendererHash)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        SpineLib.instance.platform().api().animStateSetEmptyAnimations(this.cptr, this.rendererHash, mixDuration)
    }

    /**
     * The listener goes to the API together with rendererHash, and onEvent later reads the hash
     * back from the listener itself rather than from a state wrapper.
     */
    fun setListener(listener: SpineAnimationStateListener) {
        SpineLib.instance.platform().api().animStateSetListener(this.cptr, this.rendererHash, listener)
    }

    fun setTimeScale(timeScale: Float) {
        SpineLib.instance.platform().api().animStateSetTimeScale(this.cptr, timeScale)
    }

    companion object {
        /**
         * Each event builds new state and entry wrappers from the raw handles, so wrapper identity
         * is not kept from one event to the next.
         */
        fun onEvent(listener: SpineAnimationStateListener, stateCptr: Long, trackIndex: Int, entryCptr: Long, eventName: String) {
            listener.onEvent(SpineAnimationState(stateCptr, listener.rendererHash), trackIndex, SpineTrackEntry(entryCptr, listener.rendererHash), eventName)
        }
    }
}
