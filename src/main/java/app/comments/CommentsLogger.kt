/*
 * Forwards messages to the core logger, prefixing info messages with the Comments tag and the
 * caller's tag.
 */
package app.comments

import rs.core.log
import rs.core.severe

object CommentsLogger {
    private val TAG = "Comments"
    private var enabled = true

    fun logInfo(tag: String, message: String) {
        log("$TAG::$tag", message)
    }

    fun logError(tag: String, message: String) {
        severe("$tag::$message")
    }
}
