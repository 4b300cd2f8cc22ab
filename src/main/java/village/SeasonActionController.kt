/*
 * Keeps the landscape's offered actions in step with the season. start reads the season id,
 * subscribes to context changes and computes the list. Each change touching the season that yields
 * a new id recomputes the list and dispatches onActionsChange. start must run before any change
 * event, since currentSeasonId is first set there.
 */
package village

import rs.core.event.DeltaEvent
import rs.core.event.Event
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

class SeasonActionController(private val landscape: VillageLandscape) {
    val seasonModel
        get() = landscape.context.model.seasonModel

    lateinit var currentSeasonId: String
    private val winterActionIds = arrayOf("sleigh", "skating", "ski", "snowman", "snowball")
    private val summerActionIds = arrayOf("sunbathe", "swim", "duck", "spade")
    var actions: Array<LandscapeAction> = emptyArray()
        private set

    fun unsubscribeFromContext() {
        landscape.context.onChange.removeListener(::onContextChange)
    }

    fun start() {
        currentSeasonId = seasonModel.getSeasonId()
        landscape.context.onChange.addListener(::onContextChange)
        updateActions()
    }

    private fun onContextChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.season) {
            val id = seasonModel.getSeasonId()
            if (currentSeasonId != id) {
                currentSeasonId = id
                updateActions()
            }
        }
    }

    /**
     * Winter ids stay only in winter, summer ids in every season but winter, and scythe only in
     * summer and autumn; all other manifest actions always stay.
     */
    private fun updateActions() {
        // Drop the actions that don't fit the current season
        actions = landscape.getInfo().manifest.requireActions.filterNot {
            (winterActionIds.contains(it.id) && currentSeasonId != "winter") ||
                    (summerActionIds.contains(it.id) && currentSeasonId == "winter") ||
                    (it.id == "scythe" && currentSeasonId != "summer" && currentSeasonId != "autumn")
        }.toTypedArray()

        landscape.onActionsChange.dispatch()
    }
}
