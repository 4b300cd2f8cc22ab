/*
 * Alarms count uptimeMillis, which pauses in deep sleep. A durationMs of 0 or less is due at once.
 */
package time

import android.os.SystemClock

/** The landscape's clock, on the monotonic time the loopers count. */
class Clock {
    /** Due once [durationMs] has passed since it was made. */
    class Alarm(val durationMs: Long) {
        private val startMs = SystemClock.uptimeMillis()

        val isDue: Boolean
            get() = SystemClock.uptimeMillis() - startMs >= durationMs
    }
}
