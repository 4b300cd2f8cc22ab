/*
 * Checks TimeoutTimer and Clock.Alarm against Robolectric's main looper clock. Both measure time
 * that the test advances by hand, so nothing depends on real time.
 */
package time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TimeoutTimerTest {
    private fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun ticksOnTheLooperClockTheGivenNumberOfTimesThenStops() {
        // Ticks every 100 ms, three times in all.
        val timer = TimeoutTimer(100, 3)
        var ticks = 0
        timer.onTick.add { ticks++ }
        timer.start()
        advance(99)
        assertEquals(0, ticks)
        // The first tick lands at exactly 100 ms, not before.
        advance(1)
        assertEquals(1, ticks)
        assertTrue(timer.isRunning())
        // Ticks two and three land at 200 and 300 ms. After the third, the timer stops by itself.
        advance(200)
        assertEquals(3, ticks)
        assertFalse(timer.isRunning())
        advance(1000)
        assertEquals(3, ticks)
    }

    @Test
    fun alarmIsDueOnceItsDurationHasPassed() {
        // The alarm starts counting when it is constructed.
        val alarm = Clock.Alarm(1000)
        advance(999)
        assertFalse(alarm.isDue)
        advance(1)
        assertTrue(alarm.isDue)
    }
}
