/*
 * Sets grandma's spine assets, scale and turning speeds once, when she is made. It supplies what
 * the base human script asks for: the walk-out clip pair, a home-in script and the bounds of her
 * walk. A scene calls clear, spawn and setPhase around her part, and checks isInteractionReady
 * before pairing her with grandpa.
 */
package app.landscape.grandma

import app.commands.HeadTurnActor
import app.commands.ScriptHuman
import app.gesture.scroll.ActorView
import village.LandscapeScript

/**
 * Grandma: a human of the village like grandpa, with her own skeleton and her way in and out of
 * the house; she shows up ([spawn]) when a script takes her out.
 */
class GrandmaActor(landscapeView: ActorView) : HeadTurnActor(landscapeView) {
    init {
        name = "grandma"
        assetName = "grandma"
        assetFolder = "grandma"
        assetNames = arrayOf("grandma.skel")
        animationOverride = "walk/0"
        directionIndex = 1
        scale = 0.78124994f
        rotateSpeed = 54.687496f
        turnRate = 17.187498f
        angleSpeed = 15.624999f
    }


    /** Whether she can take part in a scene with grandpa: she is out and free. */
    val isInteractionReady: Boolean
        get() = isSpawned && !isBusy

    /** Lets go of what she holds and looks at, before a new scene. */
    fun clear() {
        removeItem("")
        setHeadTarget(null)
    }

    /** Brings her out: shown in the scene, ready to play. */
    fun spawn() {
        activateSpine()
    }

    /**
     * The track index v is ignored: every call pairs the walk-out clip with the clip that opens
     * the door.
     */
    override fun getAnimRange(v: Int): Pair<String, String> = Pair("home_out", "open_home_out")

    /**
     * Each read builds a new HomeInScript bound to this grandma.
     */
    override val animationMode: ScriptHuman.HomeIn
        get() = HomeInScript(this)

    override fun getWalkStartLimit(): Float = 0.13333334f

    override fun getWalkEndMin(): Float = 0f

    override fun getWalkEndMax(): Float = 0.6f

    /** Grandma goes into the house: she faces the door and walks in as it opens. */
    class HomeInScript(private val grandma: GrandmaActor) : ScriptHuman.HomeIn() {
        override fun onReady() {
            grandma.direction = 1
            // When animPairValue gives no clip pair, the home-in walk and door clips are used.
            val (walkIn, doorOpen) = animPairValue ?: Pair("home_in", "open_home_in")
            // The walk plays once on track 0, not looping. The door clip goes to the game animator
            // at the scene's time scale.
            scene.activityMixer.play(0, walkIn, false)
            scene.gameContext.getAnimator().playAnimation(doorOpen, scene.timeScale)
        }
    }

    /** Sets the execution flags ([LandscapeScript.flags]) of the script grandma runs, if any, to [phase]. */
    fun setPhase(phase: Int) {
        (script as? LandscapeScript)?.flags = phase
    }
}
