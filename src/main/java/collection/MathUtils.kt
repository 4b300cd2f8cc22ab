/*
 * A facade over RandomUtil's generator. Every method draws from it, directly or through the shared
 * RandomPicker, so all results come from one sequence. Several names are plain aliases of the same
 * draw.
 */
package collection

import nav.WalkRange
import util.RandomUtil

/**
 * Random draws on the shared generator: numbers in a range (integer ranges include both ends),
 * elements of an array, and weighted choices among actions.
 */
object MathUtils {
    /**
     * Built once on the shared generator; Playlist also draws through it.
     */
    val randomPicker = RandomPicker(RandomUtil.generator)

    /** Runs one of [actions], drawn by weight. */
    fun runWeighted(vararg actions: Pair<Float, () -> Unit>) = randomPicker.pickWeighted(*actions)

    /** Runs one of [actions], drawn by weight. */
    fun runOneOf(vararg actions: Pair<Float, () -> Unit>) = randomPicker.pickWeighted(*actions)

    fun <T> randomElement(array: Array<T>): T = RandomUtil.randomElement(array)

    fun <T> randomItem(array: Array<T>): T = randomElement(array)

    fun <T> pick(array: Array<T>): T = randomElement(array)

    /** A random element, or null for an empty array. */
    fun <T> pickRandom(array: Array<T>): T? = if (array.isEmpty()) null else randomElement(array)

    /** A float in [min, max). */
    fun randomFloat(min: Float, max: Float): Float = RandomUtil.randomBetween(min, max)

    /** A float in [range]'s [start, end). */
    fun randomFloat(range: WalkRange): Float = randomFloat(range.start, range.end)

    fun randomRange(min: Float, max: Float): Float = randomFloat(min, max)

    fun randomRange(min: Long, max: Long): Long = randomLong(min, max)

    /**
     * The + 1 makes max reachable, because nextLong excludes its bound; min equal to max returns
     * min.
     */
    fun randomLong(min: Long, max: Long): Long = RandomUtil.generator.nextLong(min, max + 1)

    /**
     * Both ends are included; a max below min makes nextInt throw IllegalArgumentException.
     */
    fun randomInt(min: Int, max: Int): Int = RandomUtil.generator.nextInt(min, max + 1)

    fun randomBetween(min: Int, max: Int): Int = randomInt(min, max)
}
