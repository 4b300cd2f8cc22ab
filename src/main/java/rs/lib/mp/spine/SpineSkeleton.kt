/*
 * Forwards pose, skin, slot and bone calls on one native skeleton pointer to the Spine API,
 * wrapping the skins and bones it finds.
 */
package rs.lib.mp.spine

import spinelib.SpineLib

/** Wraps a native skeleton: its bones, slots and skin. */
class SpineSkeleton(val cptr: Long) {
    private val spine get() = SpineLib.instance.platform().api()

    fun setToSetupPose() {
        spine.skeletonSetToSetupPose(cptr)
    }

    /** Shows the skin of that name; a name the skeleton lacks, or "", shows none. */
    fun setSkin(name: String) {
        spine.skeletonSetSkin(cptr, name)
    }

    fun setSkin(skin: SpineSkin) {
        spine.skeletonSetSkin(cptr, skin.cptr)
    }

    fun findSkin(name: String): SpineSkin? {
        val skin = spine.skeletonFindSkin(cptr, name)
        // A zero pointer from the lookup means no such skin; the wrapper keeps the name asked for.
        return if (skin == 0L) null else SpineSkin(skin, name)
    }

    fun hasSlot(name: String): Boolean = spine.skeletonHasSlot(cptr, name)

    fun findBone(name: String): SpineBone? {
        val bone = spine.skeletonFindBone(cptr, name)
        // Zero likewise means no bone of that name.
        return if (bone == 0L) null else SpineBone(bone)
    }
}
