/*
 * Pairs a native skin pointer with its name; subclasses reach the Spine API through the protected
 * companion.
 */
package rs.lib.mp.spine

import spinelib.SpineLib

/** A skin of a native skeleton: a set of attachments by slot. */
open class SpineSkin(val cptr: Long, val name: String) {
    protected companion object {
        /** The native runtime's calls. */
        val spine get() = SpineLib.instance.platform().api()
    }
}
