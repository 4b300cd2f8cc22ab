package app.commands

import actor.command.GoCommand
import actor.command.SetModeCommand
import village.BaseTarget
import village.LandscapeScript
import village.ScriptTarget

/**
 * Walks a human to [target] (when it has a place) and faces the way it says; there, a target with
 * a script of its own that is available runs it, with this script's flags. Then it finishes.
 */
class WalkToTargetCommand(private val target: ScriptTarget) : ScriptHuman("walkToTarget") {
    override fun onStart() {
        if (target.isPositioned()) {
            val (position, direction) = target.resolveWorldPosition(this)
            addCommand(SetModeCommand("walk"))
            val go = GoCommand(position)
            go.setStop(true)
            go.setTargetDirection(direction)
            addCommand(go)
        }
        if (target is BaseTarget) {
            addCallback {
                if (target.isAvailable()) {
                    val script = target.getScript(spine)
                    if (script is LandscapeScript) script.flags = flags
                    addNext(script)
                }
            }
        }
    }

    override fun onEnter() {
        advanceScript()
    }
}
