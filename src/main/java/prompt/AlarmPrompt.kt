/*
 * Tracks one prompt's life in a flag and a result code. signal fires only for an answer, while
 * onChange fires on every start, answer and dismissal.
 */
package prompt

import rs.core.event.Signal

/**
 * The alarm's snooze-or-dismiss prompt on the screen: shown from [start]; when the user answers,
 * [result] (1 snooze, 2 dismiss) is set and [signal] tells it; [dismiss] takes it away unanswered.
 * [onChange] tells each start and end.
 */
class AlarmPrompt {
    @JvmField
    val signal = Signal<AlarmPrompt>()

    val onChange = Signal<AlarmPrompt>()

    @JvmField
    var result = 0

    private var active = false

    fun isActive(): Boolean = active

    fun start() {
        // Cleared so that a dismissed prompt reads 0 rather than the previous answer.
        result = 0
        active = true
        onChange.dispatch(this)
    }

    /** The user answered [result]. */
    fun finish(result: Int) {
        this.result = result
        // Result and flag are set before dispatching, so listeners read the finished state.
        active = false
        signal.dispatch(this)
        onChange.dispatch(this)
    }

    fun dismiss() {
        active = false
        onChange.dispatch(this)
    }
}
