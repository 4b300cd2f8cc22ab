/*
 * Runs an ActivityEvent as a sub-script of the scene, finishing after the optional callback once
 * that event signals it is finished, unless the scene was cancelled.
 */
package actor.command

import script.ActivityEvent

class RunScriptCommand(
    private val script: ActivityEvent,
    private val callback: ((ActivityEvent) -> Unit)? = null
) : ScriptCommand() {

    private val name = "runScript"

    override fun describe(): String = name

    override fun markStarted() {
        super.markStarted()
        if (!script.isFinished) {
            script.cancel()
        }
    }

    override fun execute() {
        // The listener is registered before startSubScript, so a finish dispatched while the
        // sub-script starts is not missed.
        script.onFinished.once {
            callback?.invoke(script)
            if (!scene.isCancelled) finish()
        }
        scene.startSubScript(script)
    }
}
