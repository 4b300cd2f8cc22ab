/*
 * Reads and writes one native bone's scale and world position through the Spine API, addressed by
 * the bone pointer.
 */
package rs.lib.mp.spine

import spinelib.SpineLib

/** Wraps a bone of a native skeleton. World values are in the skeleton's space. */
class SpineBone(val cptr: Long) {
    /**
     * A getter, so the API is looked up anew on every call.
     */
    private val spine get() = SpineLib.instance.platform().api()

    fun setScaleX(scaleX: Float) {
        spine.boneSetScaleX(cptr, scaleX)
    }

    fun setScaleY(scaleY: Float) {
        spine.boneSetScaleY(cptr, scaleY)
    }

    /** The bone's world scale, on the vertical axis, which a horizontal flip leaves alone. */
    fun getScale(): Float = spine.boneGetScale(cptr)

    fun getWorldX(): Float = spine.boneGetWorldX(cptr)

    fun getWorldY(): Float = spine.boneGetWorldY(cptr)
}
