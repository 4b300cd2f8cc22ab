/*
 * Every draw goes through one generator, and random and instance return that same object, so
 * drawing or seeding through any name affects them all. For example, randomBetween(2000f, 12000f)
 * is 2000 + 10000 × nextFloat.
 */
package util

import java.util.Random

/**
 * The app's shared random generator, under the names callers use for it, and small draws from it.
 * A java.util.Random: kotlin.random.Random probes android.os.Build when first loaded, which breaks
 * Robolectric tests that run after a plain test in the same JVM.
 */
object RandomUtil {
    val generator = Random()
    val random: Random get() = generator
    val instance: Random get() = generator

    /** A double in [0, 1). */
    fun next(): Double = generator.nextDouble()

    fun nextDouble(): Double = generator.nextDouble()

    fun nextF(): Float = generator.nextFloat()

    fun nextBoolean(): Boolean = generator.nextBoolean()

    /** An int in [0, until). */
    fun nextInt(until: Int): Int = generator.nextInt(until)

    /** An int in [from, until). */
    fun nextInt(from: Int, until: Int): Int = generator.nextInt(from, until)

    /** A float in [min, max). */
    fun randomBetween(min: Float, max: Float): Float = min + (max - min) * generator.nextFloat()

    /**
     * An empty array makes nextInt(0) throw IllegalArgumentException.
     */
    fun <T> randomElement(array: Array<T>): T = array[generator.nextInt(array.size)]
}

/** A random element of [array]. */
fun <T> randomItem(array: Array<T>): T = RandomUtil.randomElement(array)
