/*
 * Keeps a queue of recent picks and trims it before each draw, so that some index below the count
 * stays free.
 */
package collection

import util.RandomUtil

/**
 * Draws indices below a count, never one of the last [memory] drawn (when the count leaves room
 * for that), so a sound or clip does not come back right after it played.
 */
class RandomIndex(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    /** An index in [0, count). */
    fun next(count: Int): Int {
        // For example, with memory 2, count 4 and recent [1, 3, 0], the 1 is dropped and 1 and 2
        // are free. Count must be at least 1: at 0 this loop empties the queue and removeFirst
        // throws.
        while (recent.size > minOf(memory, count - 1)) recent.removeFirst()
        val free = (0 until count).filter { it !in recent }
        val index = free[RandomUtil.generator.nextInt(free.size)]
        recent.addLast(index)
        return index
    }
}

/** The same as [RandomIndex]. */
typealias RandomIndices = RandomIndex

/** The same as [RandomIndex]. */
typealias ShuffleBag = RandomIndex
