/*
 * Keeps a one-shot TimeoutTimer armed for the next mark, and re-evaluates on each tick, each
 * moment change and each new mark list. It must be created on a thread with a ThreadController, as
 * its timer requires one.
 */
package time

import rs.core.event.Signal
import rs.core.event.SignalListener

/**
 * Follows a moment's local time of day through marks given in order of their hour: [getValue] is
 * the value of the last mark passed (before the day's first mark, the day's last one), and
 * [onChange] dispatches the mark that takes over, when the moment moves or its time reaches it.
 */
class TimeMonitor {
    val onChange = Signal<TimeMark>()

    private var marks: List<TimeMark> = emptyList()
    private var moment: SoundTimer? = null
    private var current: TimeMark? = null
    private val timer = TimeoutTimer(0, 1)
    private val momentListener = SignalListener<SoundTimer> { update() }

    init {
        timer.onTick.add(SignalListener { update() })
    }

    fun setMarks(marks: List<TimeMark>) {
        this.marks = marks
        update()
    }

    fun setMoment(moment: SoundTimer) {
        this.moment?.onChange?.remove(momentListener)
        this.moment = moment
        moment.onChange.add(momentListener)
        update()
    }

    fun getValue(): String? = current?.value

    fun dispose() {
        timer.stop()
        moment?.onChange?.remove(momentListener)
        moment = null
    }

    private fun update() {
        val moment = moment ?: return
        // With no marks, the timer and the current value are left as they were.
        if (marks.isEmpty()) return
        val dayMs = Math.floorMod(moment.localTimeMs(), DAY_MS)
        // At 03:00 with marks at 6 h and 18 h, no mark has passed yet today, so yesterday's 18 h
        // mark holds.
        val mark = marks.lastOrNull { msOf(it) <= dayMs } ?: marks.last()
        val next = marks.firstOrNull { msOf(it) > dayMs } ?: marks.first()
        // Waits for the next mark, tomorrow's when today's are all passed.
        timer.reset()
        // The -1 and +1 keep the delay within 1..DAY_MS. At 03:00 the next mark, at 6 h, is 3 h
        // away. With a single mark falling exactly now, the wait is a full day rather than 0.
        timer.delay = Math.floorMod(msOf(next) - dayMs - 1, DAY_MS) + 1
        timer.start()
        // Marks are compared by identity, so a new list of equal marks dispatches again.
        if (mark === current) return
        current = mark
        onChange.dispatch(mark)
    }

    private fun msOf(mark: TimeMark): Long = (mark.hour.toDouble() * HOUR_MS).toLong()

    private companion object {
        const val HOUR_MS = 3_600_000L
        const val DAY_MS = 24 * HOUR_MS
    }
}
