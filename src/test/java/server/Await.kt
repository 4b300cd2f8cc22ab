/*
 * A test helper that polls condition up to 300 times, each time advancing the main looper's clock
 * by 100 ms and sleeping 10 ms of real time so that other threads can post their work. It fails
 * with "timed out" after the last try.
 */
package server

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper's clock in steps the app's worker threads keep pace with, until [condition]. */
fun await(condition: () -> Boolean) {
    repeat(300) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    fail("timed out")
}
