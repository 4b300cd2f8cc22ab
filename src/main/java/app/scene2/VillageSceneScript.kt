package app.scene2

import landscape.spine.SpineActor
import navigation.Navigator as LandscapeStore
import village.VillageArena
import village.ScriptSpineActor
import village.VillageLandscape
import village.map.VillageLevelMap

abstract class VillageSceneScript(actorA: SpineActor, actorB: SpineActor) :
    DualActorScript(actorA, actorB) {

    private val landscape = actorA.landscape as VillageLandscape

    val villageLandscape: VillageArena
        get() = landscape.arena

    protected var step = -1
        private set

    /**
     * Integer division pairs the two actors' calls: steps 0 and 1 give stage 0, steps 2 and 3 give
     * stage 1, and so on.
     */
    protected val stepIndex: Int
        get() = step / 2

    val worldModel: VillageLevelMap
        get() = villageLandscape.arenaFlow

    val physics: LandscapeStore
        get() = villageLandscape.landscapeStore

    protected open fun onStepEven() {}

    // Both actors advance the shared step; every even step starts a new stage.
    protected fun advanceStep(value: Int) {
        step = value
        if (value % 2 == 0) {
            onStepEven()
        }
    }

    /** The shared step ([step]). */
    protected fun getStepCount(): Int = step

    /** Sets the shared step ([advanceStep]). */
    protected fun setStepCount(value: Int) = advanceStep(value)

    /** The stage both actors are in ([stepIndex]). */
    protected fun getPhase(): Int = stepIndex
    /** Grandpa's script ([scriptA]) and grandma's, his partner's ([scriptB]). */
    fun grandpaScript(): ScriptSpineActor = scriptA
    fun grandmaScript(): ScriptSpineActor = scriptB
    fun partnerScript(): ScriptSpineActor = scriptB
}
