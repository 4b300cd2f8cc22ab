/*
 * A plain holder for a task's failure; Task stores one, and CompositeTask passes a child's on.
 */
package rs.core

/** An error a task finishes with: an id, a message for the user and optional details. */
class RsError @JvmOverloads constructor(val id: String, val message: String?, val details: String? = null) {
    /** The exception behind the error, when there is one. */
    var internalException: Throwable? = null

    /**
     * Details appear only when set, as in RsError(id=x, message=y).
     */
    override fun toString(): String = "RsError(id=$id, message=$message" + (details?.let { ", details=$it" } ?: "") + ")"
}
