/*
 * Checks Signal's listener bookkeeping. A once-listener fires a single time, a listener removed
 * during a dispatch is skipped, and a function reference removes what it added.
 */
package rs.core.event

import org.junit.Assert.assertEquals
import org.junit.Test

class SignalTest {
    @Test
    fun onceFiresOnceAndRemovedDuringDispatchIsNotCalled() {
        val signal = Signal<Int>()
        val calls = ArrayList<String>()
        val second = SignalListener<Int> { calls.add("second $it") }
        // Fires on the first dispatch only and is then dropped.
        signal.once { calls.add("once $it") }
        // Runs before second and removes it during the first dispatch, so second is never called
        // even though it was registered when that dispatch began.
        signal.add { signal.remove(second) }
        signal.add(second)
        signal.dispatch(1)
        signal.dispatch(2)
        assertEquals(listOf("once 1"), calls)
    }

    @Test
    fun functionReferenceRemovesWhatItAdded() {
        val signal = Signal<Int>()
        val seen = ArrayList<Int>()
        fun record(value: Int) {
            seen.add(value)
        }
        signal.add(::record)
        // The reference written again here must match the one added at the line above.
        signal.remove(::record)
        signal.dispatch(1)
        assertEquals(emptyList<Int>(), seen)
    }
}
