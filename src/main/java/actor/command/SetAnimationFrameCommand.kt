/*
 * Sets the scene's spine animation animName to a frame and finishes; when marked pending, that
 * work is posted to the landscape view's thread controller instead of running inside execute.
 */
package actor.command

open class SetAnimationFrameCommand(private val animName: String) : ScriptCommand() {

    private var frame: Int = 0
    private var pending = false

    private fun applyFrame() {
        val spine = scene.spine
        spine.setAnimationFrame(animName, frame)
        // Finishing only after the frame is applied keeps a pending command unfinished until the
        // posted action runs.
        finish()
    }

    override fun describe(): String = "setAnimationFrame($animName)"

    override fun execute() {
        val action = { applyFrame() }
        if (pending) {
            scene.landscapeView.getThreadController().post(action)
        } else {
            action()
        }
    }

    fun setPending(pending: Boolean) {
        this.pending = pending
    }
}
