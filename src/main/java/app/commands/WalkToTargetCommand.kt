/*
 * Everything is queued in onStart as commands and callbacks, and onEnter then calls advanceScript.
 * For the idle target, a spawned human walks to node 2, waits for the door and goes in; an
 * unspawned one gets nothing. For other targets, the home-out spawn comes first when needed, then
 * a go that stops at the resolved position and direction.
 */
package app.commands

import actor.command.GoCommand
import actor.command.PoseAction
import actor.command.SetModeCommand
import actor.command.WaitDoorCommand
import village.BaseTarget
import village.IdleAction
import village.LandscapeScript
import village.ScriptTarget

/**
 * Walks a human to [target] (when it has a place), out of the house first if it is in, and faces
 * the way it says; there, a target with a script of its own that is available runs it, with this
 * script's flags. Then it finishes. The idle target has no place: a human out in the scene goes
 * back to the house, in at its door, as the scenes go home.
 */
class WalkToTargetCommand(private val target: ScriptTarget) : ScriptHuman("walkToTarget") {
    override fun onStart() {
        if (target is IdleAction) {
            if (spine.isSpawned) {
                addCommand(SetModeCommand("walk"))
                addCommand(PoseAction(2))
                addCommand(WaitDoorCommand())
                addCommand(homeInState)
            }
            return
        }
        if (!spine.isSpawned) addHomeOutSpawn()
        if (target.isPositioned()) {
            val (position, direction) = target.resolveWorldPosition(this)
            addCommand(SetModeCommand("walk"))
            val go = GoCommand(position)
            go.setStop(true)
            go.setTargetDirection(direction)
            addCommand(go)
        }
        if (target is BaseTarget) {
            // Availability is checked when this callback runs, after the walk, not at queue time;
            // the target's script gets this command's flags.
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
