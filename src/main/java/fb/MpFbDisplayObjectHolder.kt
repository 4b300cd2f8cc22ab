/*
 * Finds children of the held node by name with a linear scan.
 */
package fb

/** Ties a display object to the sprite tree node it was built from. */
class MpFbDisplayObjectHolder(val dob: MpFbDisplayObject) {
    /** The direct child node named [name]. */
    fun findChild(name: String): MpFbDisplayObject? {
        // Only direct children are searched, and with duplicate names the first in order wins.
        for (i in 0 until dob.childrenLength()) {
            val child = dob.children(i)
            if (child.name() == name) return child
        }
        return null
    }
}
