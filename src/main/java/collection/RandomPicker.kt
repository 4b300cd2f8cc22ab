/*
 * Walks the pairs, subtracting each weight from one uniform draw over the total.
 */
package collection

import java.util.Random

/**
 * Draws among (weight, value) pairs with [random]: each value comes with probability weight / sum
 * of weights, so weights are relative and a zero weight is never drawn.
 */
class RandomPicker(private val random: Random) {

    /** The drawn value, or null when no weight is positive. */
    fun <T> pick(items: Array<out Pair<Float, T>>): T? {
        // With weights 1 and 3 the sum is 4; r = 2.5 skips the first (r becomes 1.5) and picks the
        // second. Empty or all-zero input leaves r at 0, so the loop picks nothing.
        var r = random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in items) {
            if (r < weight) return value
            r -= weight
        }
        // Float rounding can leave r just above the last weight.
        return items.lastOrNull { it.first > 0f }?.second
    }

    /** Runs one of [actions], drawn by weight. */
    fun pickWeighted(vararg actions: Pair<Float, () -> Unit>) {
        pick(actions)?.invoke()
    }
}
