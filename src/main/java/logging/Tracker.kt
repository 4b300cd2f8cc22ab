/*
 * A single tracker is made when its class loads and is reached through getInstance. Its one
 * session is created with it, and the session's flush does nothing.
 */
package logging

/**
 * The analytics tracker. Its events are written to Android's log as they are logged (see
 * analytics.Analytics), so its session holds nothing waiting to be sent.
 */
class Tracker private constructor() {
    val session = Session()

    class Session {
        /** Sends what the session holds; it holds nothing, see the class comment. */
        fun flush() {
        }
    }

    companion object {
        private val instance = Tracker()

        @JvmStatic
        fun getInstance(): Tracker = instance
    }
}
