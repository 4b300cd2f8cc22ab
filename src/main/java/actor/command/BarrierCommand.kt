/*
 * Holds a script step until every ScriptSpineActor listener has no current function or is at a
 * barrier, then finishes the current command of each listener except the scene, and itself.
 */
package actor.command

import village.ScriptSpineActor

class BarrierCommand : ScriptCommand() {

    private val name = "Barrier"

    override fun describe(): String = name

    override fun update(deltaTime: Float) {
        for (x in scene.listeners.filterIsInstance<ScriptSpineActor>()) {
            val func = x.currentFunc
            // Another actor is still busy with a different command, so this call returns and the
            // check repeats on the next update.
            if (func != null && x.commandQueue.currentCommandType != BarrierCommand::class)
                return
        }

        for (x in scene.listeners.filterIsInstance<ScriptSpineActor>()) {
            if (x != scene) x.commandQueue.finishCurrentCommand()
        }

        finish()
    }

    override fun execute() {}
}
