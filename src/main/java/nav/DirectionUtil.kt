/*
 * Converts between the int facing codes and signs, slot indexes and names, with many alias
 * functions that only delegate. In every mapping an unrecognised code falls to a default, so no
 * function here throws. The horizontal codes 1 and 2 drive signs, spine facings and x components.
 * The codes 3 and 4 matter only to flip, isVertical and toName.
 */
package nav

import kotlin.random.Random

/**
 * Helpers for facing directions, which are ints: 1 faces left (towards smaller x), 2 faces right,
 * 3 is up and 4 is down (the vertical directions a walker leaves a level by); 0 is no direction.
 */
object DirectionUtil {
    /** -1 for left, 1 for right, 0 otherwise, e.g. to mirror an x offset by the facing. */
    @JvmStatic
    fun sign(direction: Int): Int = when (direction) {
        // Left maps to -1, so an offset of 30 becomes -30 when facing left; up, down and 0 give 0.
        1 -> -1
        2 -> 1
        else -> 0
    }

    fun toSign(direction: Int) = sign(direction)

    fun getSign(direction: Int) = sign(direction)

    fun directionSign(direction: Int) = sign(direction)

    fun directionFactor(direction: Int) = sign(direction)

    fun signOf(direction: Int) = sign(direction)

    fun stepFor(direction: Int) = sign(direction)

    fun yComponent(direction: Int) = sign(direction)

    /**
     * The reverse direction: left and right swap, up and down swap. Anything else becomes 1, so
     * flipping the unset walk step 0 starts it on the left foot.
     */
    fun flip(direction: Int): Int = when (direction) {
        // Only 1, 3 and 4 are matched here; right (2), none (0) and any unknown code all reach the
        // else branch and become left.
        1 -> 2
        3 -> 4
        4 -> 3
        else -> 1
    }

    fun opposite(direction: Int) = flip(direction)

    /** 1 (left) for a negative x, 2 (right) otherwise. */
    fun fromX(x: Float): Int = if (x < 0f) 1 else 2

    fun fromDeltaX(dx: Float) = fromX(dx)

    /** The direction of a sign: 1 (left) for a negative one, 2 (right) otherwise. */
    fun fromIndex(sign: Int): Int = if (sign < 0) 1 else 2

    /**
     * Zero counts as non-negative, so both directionFor(0) and fromX(0f) give right.
     */
    fun directionFor(sign: Int) = fromIndex(sign)

    /** The direction facing back at one facing [direction]: a partner's, or a walker's return. */
    fun directionOf(direction: Int) = flip(direction)

    fun getDirection(side: Int) = flip(side)

    /** The 1-based slot in an (approach from the left, from the right) pair: 2 is 1, 1 is 2. */
    fun toIndex(direction: Int): Int = if (direction == 2) 1 else 2

    fun isVertical(direction: Int) = direction == 3 || direction == 4

    /** True for the directions that lead to another level: up and down. */
    fun isValid(direction: Int) = isVertical(direction)

    /** The horizontal part of a direction: left or right as is, 0 for the others. */
    fun xComponent(direction: Int): Int = if (direction == 1 || direction == 2) direction else 0

    /** A spine faces only left or right: left stays left, everything else faces right. */
    fun toSpineDirection(direction: Int): Int = if (direction == 1) 1 else 2

    /** Left or right with even odds. */
    fun randomDirection(): Int = Random.nextInt(1, 3)

    /**
     * Codes outside 1 to 4, including 0, print as none.
     */
    fun toName(direction: Int): String = when (direction) {
        1 -> "left"
        2 -> "right"
        3 -> "up"
        4 -> "down"
        else -> "none"
    }

    fun name(direction: Int) = toName(direction)

    fun describe(direction: Int) = toName(direction)
}
