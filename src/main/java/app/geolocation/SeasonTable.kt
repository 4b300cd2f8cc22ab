/*
 * Gives a year's season change date as epoch milliseconds at midnight, looked up in a fixed
 * per-year table that holds a west and an east date for each year.
 */
package app.geolocation

import time.StringUtils
import time.Calendars

import java.util.Calendar

object SeasonTable {
    /**
     * month is 1-based as written in the table; getSeasonChangeTime subtracts 1 for Calendar.
     */
    private class MonthDay(private val month: Int, private val day: Int) {
        fun getMonth(): Int = month
        fun getDay(): Int = day
    }

    private class SeasonRange(
        private val west: MonthDay,
        private val east: MonthDay
    ) {
        fun getWest(): MonthDay = west
        fun getEast(): MonthDay = east
    }

    // one entry per year, starting with 2018
    private val RANGES = arrayOf(
        SeasonRange(MonthDay(4, 1), MonthDay(4, 8)),
        SeasonRange(MonthDay(4, 21), MonthDay(4, 28)),
        SeasonRange(MonthDay(4, 12), MonthDay(4, 19)),
        SeasonRange(MonthDay(4, 4), MonthDay(5, 2)),
        SeasonRange(MonthDay(4, 17), MonthDay(4, 24)),
        SeasonRange(MonthDay(4, 9), MonthDay(4, 16)),
        SeasonRange(MonthDay(3, 31), MonthDay(5, 5)),
        SeasonRange(MonthDay(4, 20), MonthDay(4, 20)),
        SeasonRange(MonthDay(4, 5), MonthDay(4, 12)),
        SeasonRange(MonthDay(3, 28), MonthDay(5, 2)),
        SeasonRange(MonthDay(4, 16), MonthDay(4, 16)),
        SeasonRange(MonthDay(4, 1), MonthDay(4, 8)),
        SeasonRange(MonthDay(4, 21), MonthDay(4, 28)),
        SeasonRange(MonthDay(4, 13), MonthDay(4, 13)),
        SeasonRange(MonthDay(3, 28), MonthDay(5, 2)),
        SeasonRange(MonthDay(4, 17), MonthDay(4, 24)),
        SeasonRange(MonthDay(4, 9), MonthDay(4, 9)),
        SeasonRange(MonthDay(3, 25), MonthDay(4, 29)),
        SeasonRange(MonthDay(4, 13), MonthDay(4, 20)),
        SeasonRange(MonthDay(4, 5), MonthDay(4, 5)),
        SeasonRange(MonthDay(4, 25), MonthDay(4, 25)),
    )

    fun getSeasonChangeTime(year: Int, west: Boolean): Long {
        // The calendar is cleared to midnight in the configured zone and set to the given year;
        // the year argument also selects the table row.
        val result = Calendars.create()
        result.clear()
        result.setTimeZone(StringUtils.getTimeZone())
        result.set(Calendar.YEAR, year)

        // The table covers 2018 through 2038 (21 rows). Years outside that range fall back to
        // April 16, because Calendar months start at 0 and 3 is April.
        val index = year - 2018
        if (index < 0 || index > RANGES.size - 1) {
            result.set(Calendar.MONTH, 3)
            result.set(Calendar.DAY_OF_MONTH, 16)
            return result.getTimeInMillis()
        }

        // Example: year 2019 with west gives index 1, MonthDay(4, 21), so MONTH 3 and DAY_OF_MONTH
        // 21, which is midnight on 21 April 2019 in the configured zone.
        val md = RANGES[index].let { if (west) it.getWest() else it.getEast() }
        result.set(Calendar.MONTH, md.getMonth() - 1)
        result.set(Calendar.DAY_OF_MONTH, md.getDay())
        return result.getTimeInMillis()
    }
}
