package actor.command

class BarrierCommand : ScriptCommand() {

    private val name = "Barrier"

    override fun describe(): String = name

    override fun update2(deltaTime: Float) {
        // Waits while any listener is running a command other than a barrier, so every queue
        // reaches its barrier first.
        for (x in scene.getListeners()) {
            val func = x.getCurrentFunc()
            if (func != null && x.getCommandQueue().getCurrentCommandType() != BarrierCommand::class)
                return
        }

        for (x in scene.getListeners()) {
            // Releases the other listeners' barriers; this scene's own one finishes below.
            if (x != scene) x.getCommandQueue().startCurrentCommand()
        }

        finish()
    }

    override fun execute() {}
}
