/*
 * A single mutable flag that starts false. JvmField lets Java read and write it as a bare field,
 * with no accessors.
 */
package app.location

/** The edits of a [LocationInfo] not yet sent out; [changed] when one of them is more than the position. */
class PendingChanges {
    @JvmField
    var changed = false
}
