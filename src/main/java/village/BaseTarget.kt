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
