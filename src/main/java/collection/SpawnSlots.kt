/*
 * Binds a fixed count to a RandomIndex, so callers just ask for the next slot.
 */
package collection

/** Hands out indices below [count], none of them one of the last [memory] handed out. */
class SpawnSlots(private val count: Int, memory: Int) {
    private val indices = RandomIndex(memory)

    fun next(): Int = indices.next(count)
}
