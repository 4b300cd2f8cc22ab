package time

import java.util.Calendar

/** Calendar factory. */
object Calendars {
    /** A calendar at the current time in the default time zone. */
    fun create(): Calendar = Calendar.getInstance()
}
