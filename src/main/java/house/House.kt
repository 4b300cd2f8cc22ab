package house

import sprite.Sprite
import village.VillageLandscape

/** The village's house, at the depth [distance]; its door ([houseDoor]) is open or shut. */
class House(distance: Float) : Sprite("house", distance) {
    val houseDoor = Door()

    /** The house's door: whether it is open is the village's door state, which the scripts wait on. */
    inner class Door {
        fun setOpen(value: Boolean) {
            (landscape as VillageLandscape).arena.getDoorState().isOpen = value
        }
    }
}
