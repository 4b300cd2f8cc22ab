package time

/** A [value] that holds from [hour] of the local day on, for a [TimeMonitor]. */
class TimeMark(val hour: Float, val value: String)
