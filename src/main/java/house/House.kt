/*
 * Builds the house sprite under the name "house" with one door, whose state is a plain flag.
 * setOpen stores the value with no check or event, so setting the same value twice changes
 * nothing.
 */
package house

import sprite.Sprite

/** The village's house, at the depth [distance]; its door ([houseDoor]) is open or shut. */
class House(distance: Float) : Sprite("house", distance) {
    val houseDoor = Door()

    /**
     * The house's door, as its spine opens and shuts it. It does not bar the way in: the village's
     * door state ([village.VillageArena.getDoorState]), which the scripts wait on, stays free as it
     * swings, else the first to go in would shut it on everyone after.
     */
    inner class Door {
        /** Whether it stands open now. */
        var standsOpen = false
            // The private setter forces every write through setOpen.
            private set

        fun setOpen(value: Boolean) {
            standsOpen = value
        }
    }
}
