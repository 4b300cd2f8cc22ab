/*
 * Wraps the house's display children and the foreground for the shots. A house's container gives
 * one slot per child, in child order, and the foreground is scaled from a percentage.
 */
package village

import house.House
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import sprite.Foreground

/** A piece of the house's picture (a window, the chimney, a garland...), as a shot shows or hides it. */
class HouseSlot(private val ob: DisplayObject) {
    /**
     * Reads and writes the piece's display object directly, so no state is kept here.
     */
    var enabled: Boolean
        get() = ob.isEnabled
        set(value) = ob.setEnabled(value)

    fun show(visible: Boolean) = ob.setVisible(visible)
}

/** A [slot] of the house, in the order of the house picture's pieces. */
class HouseSlotInfo(val slot: HouseSlot)

/** The pieces of the house's picture, front last. */
fun House.slotInfos(): List<HouseSlotInfo> =
    (requireDob() as DisplayObjectContainer).children.map { HouseSlotInfo(HouseSlot(it)) }

/** Zooms the plants in front by [zoom] percent (60 makes them 1.6 times as large), as a shot frames them. */
fun Foreground.setZoom(zoom: Float) {
    // Scale is 1 plus zoom over 100: 0 leaves scale 1, and -50 halves it.
    requireDob().setScale(1f + zoom / 100f)
}
