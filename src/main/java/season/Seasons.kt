/*
 * Lists the season ids in enum order: winter, spring, summer, autumn.
 */
package season

/** The ids of the seasons. */
object Seasons {
    val ALL: List<String> = SeasonModel.Season.values().map { it.id }
}
