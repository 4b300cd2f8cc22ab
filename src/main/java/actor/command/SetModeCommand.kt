/*
 * Makes the actor visible, then starts walking for "walk", running for "run", or uses any other
 * string as the base animation, and finishes at once.
 */
package actor.command

class SetModeCommand(private val mode: String) : ScriptCommand() {

    private val description = "setMode($mode)"

    override fun describe(): String = description

    override fun execute() {
        scene.actor.setVisible(true)
        when (mode) {
            "walk" -> scene.startWalk()
            "run"  -> scene.startRun()
            else   -> scene.spine.baseAnimation = mode
        }
        finish()
    }
}
