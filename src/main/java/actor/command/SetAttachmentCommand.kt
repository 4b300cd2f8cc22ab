/*
 * Sets one slot's attachment on the scene's skeleton and finishes in the same call.
 */
package actor.command

class SetAttachmentCommand(
    private val slot: String,
    private val attachment: String
) : ScriptCommand() {

    override fun describe(): String = "SetAttachment"

    override fun execute() {
        val spine = scene.spine.spine
        spine.setAttachment(slot, attachment)
        finish()
    }
}
