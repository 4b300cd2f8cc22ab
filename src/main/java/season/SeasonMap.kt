/*
 * Parses a place's season start dates into an immutable list of month, day and season id entries,
 * and writes them back in the same slash-separated form.
 */
package season

import java.util.Locale

/**
 * When the seasons of a place begin, as the server writes it: "02.15:naked/03.15:spring/...",
 * each entry a month and day and the season from then on (a space may stand for the ":").
 */
class SeasonMap private constructor(private val entries: List<Entry>) {
    private class Entry(val month: Int, val day: Int, val seasonId: String)

    constructor(text: String) : this(
        text.split('/').filter { it.isNotBlank() }.map { entry ->
            val (date, seasonId) = entry.trim().split(':', ' ', limit = 2)
            Entry(date.substringBefore('.').toInt(), date.substringAfter('.').toInt(), seasonId.trim())
        }
    )

    fun copy(): SeasonMap = SeasonMap(entries)

    override fun toString(): String =
        entries.joinToString("/") { "%02d.%02d:%s".format(Locale.ROOT, it.month, it.day, it.seasonId) }
}
