package village

import script.ActivityEvent
import app.level.Level.LevelId
import landscape.spine.SpineActor
import util.RandomUtil

/**
 * Targets that supply their own script; canRun gates availability.
 */
abstract class BaseTarget : ScriptTarget {
    constructor() {
    }

    constructor(x: Float, levelId: LevelId) : super(x, levelId) {

    }

    /** How the target ranks and may be used where several fit: kept for the targets' registry. */
    private var weight = 0f
    private var count = 0
    private var mode = 0

    fun setWeight(weight: Float) {
        this.weight = weight
    }

    fun setCount(count: Int) {
        this.count = count
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    protected open fun canRun(): Boolean {
        return true
    }

    fun isAvailable(): Boolean {
        return canRun() && (repeatable || runs == 0) && RandomUtil.generator.nextFloat() < probability
    }

    /** The chance (0 to 1) that the target's script runs when an actor comes to it. */
    private var probability = 1f

    /** Whether the target's script may run more than once, and how many times it has run. */
    private var repeatable = true
    private var runs = 0

    /** Whether the target is held for one actor alone. */
    private var exclusive = false

    /** Puts the target on the level of [kind]. */
    fun setLocation(kind: LevelId) {
        levelId = kind
    }

    fun setProbability(value: Float) {
        probability = value
    }

    fun setRepeatable(value: Boolean) {
        repeatable = value
    }

    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    /**
     * How an actor goes there (1 walks, 2 runs), whether it goes whatever it is doing ([forced])
     * and whether it stays there ([locked]).
     */
    private var speed = 1
    private var forced = false
    private var locked = false

    fun setSpeed(value: Int) {
        speed = value
    }

    fun setForced(value: Boolean) {
        forced = value
    }

    fun setLocked(value: Boolean) {
        locked = value
    }

    /** Puts the target on the walk graph's node [nodeId], moved by [setOffsetX] and [setOffsetY]. */
    fun setLocationIndex(nodeId: Int) {
        this.nodeId = nodeId
    }

    fun setOffsetX(value: Float) {
        xOffset = value
    }

    fun setOffsetY(value: Float) {
        zOffset = value
    }

    /** Puts the target at world x [value] (and world z, [setTargetY]). */
    fun setTargetX(value: Float) {
        x = value
    }

    fun setTargetY(value: Float) {
        z = value
    }


    protected abstract fun buildScript(): ActivityEvent

    /**
     * The spine actor is not used; each call builds a new script.
     */
    fun getScript(spineActor: SpineActor): ActivityEvent {
        runs++
        return buildScript()
    }

    /** Puts the target on the walk graph's node [nodeId] ([setLocationIndex]). */
    fun setStartOffset(nodeId: Int) = setLocationIndex(nodeId)

    /** The target's place is taken relative to its node ([setStartOffset]), as node targets' always is. */
    fun setRelative(value: Boolean) {}
}
