/*
 * Forwards animation data settings to the platform Spine API by cptr: named events, a default mix
 * and mixes between pairs of named animations. isNull marks a 0 handle, and no method checks it.
 */
package rs.lib.mp.spine

import spinelib.SpineLib

class SpineAnimationData(val cptr: Long, val rendererHash: Int) {
    val isNull: Boolean = cptr == 0L

    fun addEvent(animName: String, index: Int, eventName: String) {
        SpineLib.instance.platform().api().animDataAddEvent(this.cptr, animName, index, eventName)
    }

    fun setDefaultMix(mix: Float) {
        SpineLib.instance.platform().api().animDataSetDefaultMix(this.cptr, mix)
    }

    fun setMix(fromName: String, toName: String, mix: Float) {
        SpineLib.instance.platform().api().animDataSetMix(this.cptr, fromName, toName, mix)
    }
}
