/*
 * Extends SoundTimer by overriding its local time: a set value pins localTimeMs, and null falls
 * back to the timer's own clock. The setters change state silently; only apply dispatches
 * onChange, so a change reaches listeners only after apply.
 */
package yo.lib.mp.model.moment

import time.SoundTimer
import time.StringUtils

/**
 * The moment a window shows: live, or set to a time; a change is told on [onChange] when
 * [apply]ed.
 */
class Moment : SoundTimer() {
    /** The local time set, in ms; null while live. */
    private var localMs: Long? = null

    val isLive: Boolean
        get() = localMs == null

    override fun localTimeMs(): Long = localMs ?: super.localTimeMs()

    /** Sets the moment to the UTC time [ms]. */
    fun setTime(ms: Long) {
        // The UTC value is converted by StringUtils.toLocalMs, so localMs always holds local time.
        localMs = StringUtils.toLocalMs(ms)
    }

    /** Sets the moment to the local time [ms]. */
    fun setLocalTime(ms: Long) {
        localMs = ms
    }

    fun goLive() {
        localMs = null
    }

    /** Tells the change on [onChange]. */
    fun apply() {
        onChange.dispatch(this)
    }
}
