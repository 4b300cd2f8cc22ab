package village

import script.ActivityEvent
import app.level.Level.LevelId
import landscape.spine.SpineActor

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
    private var repeatable = false
    private var mode = 0

    fun setWeight(weight: Float) {
        this.weight = weight
    }

    fun setCount(count: Int) {
        this.count = count
    }

    fun setRepeatable(repeatable: Boolean) {
        this.repeatable = repeatable
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    protected open fun canRun(): Boolean {
        return true
    }

    fun isAvailable(): Boolean {
        return canRun()
    }


    protected abstract fun buildScript(): ActivityEvent

    /**
     * The spine actor is not used; each call builds a new script.
     */
    fun getScript(spineActor: SpineActor): ActivityEvent {
        return buildScript()
    }
}
