/*
 * Adds one FrameLooper to a ThreadController; its wakeUp() and that method's other names all
 * invoke onWake. frameRequester(), getQueue() and loop() return that same object, and postAction()
 * and launch() post just as post() does. When built on the main looper, this controller is not
 * what current() returns there, since current() always gives main for that looper.
 */
package rs.core.thread

import android.os.Looper

/**
 * The GL thread's controller. The app draws nothing (the GPU layer is a stand-in), so the GL
 * thread's work runs on the main looper, and [looper] asks the view for a frame.
 */
class GlThreadController(mainLooper: Looper = Looper.getMainLooper()) : ThreadController(mainLooper) {
    /** The GL loop: wakeUp() asks for a frame at once. */
    val looper = FrameLooper()

    fun frameRequester() = looper

    fun postAction(action: Runnable) = post(action)

    /** The queue of work for the next frame: the GL loop. */
    fun getQueue(): FrameLooper = looper

    fun loop(): FrameLooper = looper

    /** Runs [action] on the thread, after what is posted already. */
    fun launch(action: () -> Unit) = post(action)

    class FrameLooper {
        /** Called to ask for a frame; the view's frame loop sets it. */
        var onWake: (() -> Unit)? = null

        // With no onWake set, the call does nothing.
        fun wakeUp() {
            onWake?.invoke()
        }

        fun requestFrame() = wakeUp()

        /** Runs the work queued for the next frame now, by asking for that frame. */
        fun flush() = wakeUp()

        /** Asks for a frame, to draw what changed. */
        fun invalidate() = wakeUp()
    }
}
