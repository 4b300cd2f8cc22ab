/*
 * Fixed name lists, built anew and read-only on every call.
 */
package app.grandpa

/** What a fishing line brings up: the fish, the golden one last, and the garbage. */
object FishingLoot {
    fun fishNames(): List<String> = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

    fun garbageNames(): List<String> = listOf("boot", "can", "bottle")
}
