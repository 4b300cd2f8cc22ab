package app.grandpa

import kotlin.random.Random

/** A random Int from [from] to [to], both included. */
internal fun Random.nextIntInRange(from: Int, to: Int): Int = nextInt(from, to + 1)

/** A random index below [size]. */
internal fun Random.nextIndex(size: Int): Int = nextInt(size)

/** A random Long from [from] to [to], both included. */
internal fun Random.between(from: Long, to: Long): Long = nextLong(from, to + 1)
