/*
 * Represents a Spine-animated village animal and tracks the level it stands on: setting levelId
 * moves its depth (worldZ) to that level's scale, refreshes its colour and fires a signal. A
 * WalkBehavior script drives it, registering itself as current so stopActions can reach its queue
 * and using travelTimeMs as the delay before a level change.
 */
package animal

import app.gesture.scroll.ActorView
import app.level.Level
import app.level.Level.LevelId
import actor.command.ScriptCommand
import village.ScriptSpineActor
import village.VillageArena
import village.VillageLandscape
import village.map.VillageLevel
import village.map.VillageLevelMap
import landscape.spine.SpineActor
import landscape.spine.SpineActor.InertiaMode
import collection.MathUtils
import geom.EaseUtil
import rs.core.event.Signal
import rs.lib.mp.spine.SpineObject
import kotlin.math.abs

abstract class Animal(view: ActorView, obj: SpineObject) : SpineActor(view, obj) {
    /**
     * Fired by the levelId setter with the new id, including undefined, only when the id changes.
     */
    private val levelEvent = Signal<Level.LevelId>()
    /**
     * Set by WalkBehavior.attachScript and reset to null by the lambda that method hands to add.
     */
    private var activeScript: ScriptSpineActor? = null

    constructor(view: ActorView) : this(view, SpineObject(view.stageRenderer, view.rootLandscape.spineAssets)) {
    }

    /**
     * Runs after the SpineActor constructor, so these four values replace whatever it set.
     */
    init {
        slowSpeed = 1.0f
        rotateSpeed = 1.0f
        turnRate = 1.0f
        angleSpeed = 1.0f
    }

    /**
     * When false, ExitOffscreenAction goes straight to an ExitCommand; when true, it takes the
     * edge-aware route.
     */
    var fixed: Boolean = false

    val currentScript: ScriptSpineActor?
        get() = activeScript

    fun setCurrentScript(value: ScriptSpineActor?) {
        activeScript = value
    }

    /**
     * Keeps trackPhase only when the first animation is the base clip, e.g. baseAnimation "walk"
     * with "walk/0"; any other clip restarts at step 0.
     */
    override fun resetHook() {
        val key = animationNames[0]
        stepIndex = if (key == baseAnimation + "/default" || key == baseAnimation + "/0") trackPhase else 0
    }

    var pose: CatPose = CatPose.STAND
        set(value) {
            if (field == value) return
            field = value
        }

    fun poseActivity(pose: CatPose): ScriptCommand {
        return createPose(pose)
    }

    /**
     * Returns 0 while on no level, and a random whole number of seconds in ms when staying on the
     * same level.
     */
    fun travelTimeMs(targetLevel: LevelId): kotlin.Long {
        if (levelId == LevelId.undefined) {
            return 0
        }
        if (levelId == targetLevel) {
            return MathUtils.randomLong(1L, 5L) * 1000
        }

        // A level change costs a millisecond per 0.1 of scale difference; a level's scale is its
        // depth (world z), so levels 360 apart take 3.6 s.
        return (abs(levels.getLevel(targetLevel).getScale() - levels.getLevel(levelId).getScale()) / 0.1f).toLong()

    }

    protected open fun createPose(pose: CatPose): ScriptCommand {
        throw IllegalStateException("Poses aren't supported by this animal")
    }

    /**
     * Moving to undefined leaves worldZ and colour unchanged, yet the signal still fires.
     */
    var levelId: LevelId = LevelId.undefined
        set(value) {
            if (field == value) return
            field = value
            if (value != LevelId.undefined) {
                worldZ = levels.getLevel(value).getScale()
                updateColorTransform()
            }
            levelEvent.dispatch(value)
        }

    /**
     * Returns 0 unless the script is a WalkBehavior. Example: a 2 s clip at speed 1 gives duration
     * 2.5; time 1 and direction 1 give 1.25, or 1.6875 under INERTIA.
     */
    protected fun animationStep(animName: String, animationTime: Float, direction: Float): Float {
        val walkBehavior = script as? WalkBehavior ?: return 0F
        val inertiaBias = 0.5f
        val animationDuration = spine.state.getAnimationDuration(animName) * walkBehavior.getAnimationSpeedFor(0, animName) + 0.5f

        if (!(animationDuration > 1e-6f)) {
            throw IllegalStateException("probably animation $animName not found");
        }
        val step = inertiaBias * animationDuration * animationTime * direction
        val inertiaFactor: Float = when (walkBehavior.actorConfig.inertiaMode) {
            InertiaMode.INERTIA -> 1.35f
            InertiaMode.NO_INERTIA -> 1.0f
        }
        return step * inertiaFactor
    }

    val villageLandscape: VillageArena
        get() = (landscape as VillageLandscape).arena

    /**
     * Eases between walkSpeed scaled by speedFactor and runSpeed; with walk 2, factor 1 and run 6,
     * a point where smoothStep gives 0.5 yields 4.
     */
    override fun computeTrackSpeed(name: String, t: Float): Float {
        val scaledWalkSpeed = walkSpeed * speedFactor
        return when (name) {
            "run/walk_run" -> scaledWalkSpeed + (runSpeed - scaledWalkSpeed) * EaseUtil.smoothStep(t)
            "run/run_walk" -> runSpeed + (scaledWalkSpeed - runSpeed) * EaseUtil.smoothStep(t)
            else -> super.computeTrackSpeed(name, t)
        }
    }

    public val levels: VillageLevelMap
        get() = villageLandscape.arenaFlow

    /**
     * Unlike locationKind, this plain cast throws when findLevel gives null or a non-village
     * level.
     */
    val level: VillageLevel
        get() = levels.findLevel(levelId) as VillageLevel

    /** The kind of place the animal is at, or null off the levels. */
    val locationKind: VillageLevel.LocationKind?
        get() = (levels.findLevel(levelId) as? VillageLevel)?.levelId2

    override fun resetState() {
        super.resetState()
        pose = CatPose.STAND
        levelId = LevelId.undefined
    }

    companion object {
    }

    /** Puts the animal in [pose] at once, without playing the change. */
    fun placeInPose(pose: CatPose) {
        this.pose = pose
    }

    /** Drops what the animal's script has queued and ends what it is doing now. */
    fun stopActions() {
        // Does nothing while no script is attached; the queue is emptied before the running
        // command is finished.
        val script = currentScript ?: return
        script.commandQueue.clear()
        script.commandQueue.finishCurrentCommand()
    }
}
