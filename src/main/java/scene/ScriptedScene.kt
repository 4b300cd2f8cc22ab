/*
 * Queues prompts so one shows at a time: an immediate prompt pushes the shown one back to the head
 * of the queue, a normal one waits at its tail, and every change dispatches onChange.
 */
package scene

import rs.core.event.Signal

/**
 * The prompts the window shows over its content (an update asked for, a landscape offered, the
 * promos), one at a time: [shown] is the one on screen, the others wait in [queue]; [onChange]
 * tells when [shown] changed.
 */
class ScriptedScene {
    /** A prompt: its kind ("update", "landscape" or a promo's id), title, message and landscape. */
    class Prompt(val kind: String, val title: String?, val message: String?, val landscapeId: String?)

    var shown: Prompt? = null
        private set

    val queue = ArrayList<Prompt>()

    val onChange = Signal<ScriptedScene>()

    /** Shows [prompt] now if [immediate] or nothing is shown, else after the ones waiting. */
    fun show(prompt: Prompt, immediate: Boolean) {
        val current = shown
        // Example: A shown, queue [B]; show(C, true) gives C shown and queue [A, B], so closing C
        // brings A back.
        if (current != null && immediate) queue.add(0, current)
        if (current == null || immediate) shown = prompt else queue.add(prompt)
        onChange.dispatch(this)
    }

    /** Takes the prompt shown away: the next waiting, if any, is shown. */
    fun close() {
        // With an empty queue nothing is shown; onChange is dispatched even when nothing was shown
        // before.
        shown = queue.removeFirstOrNull()
        onChange.dispatch(this)
    }

    /** Asks to update the app to see the notification [title]. */
    fun showUpdate(title: String?) = show(Prompt("update", title, null, null), true)

    /** Offers the landscape [landscapeId] a notification ([title], [message]) told of. */
    fun openLandscape(title: String?, message: String?, landscapeId: String) =
        show(Prompt("landscape", title, message, landscapeId), true)
}
