/*
 * realTime reads the wall clock through time.StringUtils, and localTimeMs shifts it by the device
 * zone's offset. Nothing here dispatches onChange.
 */
package time

import rs.core.event.Signal

/**
 * The moment the landscape shows, live by default: [realTime] is now, [localTimeMs] the same time
 * in local form. A moment that can be set off live overrides [localTimeMs] and dispatches
 * [onChange] when it moves.
 */
open class SoundTimer {
    val onChange = Signal<SoundTimer>()

    fun realTime(): Long = StringUtils.currentTimeMs()

    open fun localTimeMs(): Long = StringUtils.toLocalMs(realTime())
}
