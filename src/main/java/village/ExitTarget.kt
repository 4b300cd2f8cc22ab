/*
 * Makes a disabled target just off the viewport on the actor's facing side. Its script calls the
 * optional onExit callback and then queues an ExitCommand.
 */
package village

import actor.command.ExitCommand
import animal.Animal
import landscape.spine.SpineActor
import script.ActivityEvent

class ExitTarget(spineActor: SpineActor, private val onExit: ((ScriptSpineActor) -> Unit)? = null) : BaseTarget() {
    init {
        enabled = false
        val direction = spineActor.direction
        // setting off landscape target
        x = spineActor.getOffViewportWorldX(direction)
        val actor = spineActor
        // An animal's target takes the animal's level, so z later resolves from that level. Any
        // other actor fixes z at its current world z.
        if (actor is Animal) {
            levelId = actor.levelId
        } else {
            z = spineActor.worldZ
        }
    }

    override fun buildScript(): ActivityEvent {
        return object : ScriptSpineActor("exit") {
            protected override fun onStart() {
                onExit?.invoke(this)
                addCommand(ExitCommand())
            }
        }
    }
}
