/*
 * Wraps a Callback2 as a script command that invokes it with the scene and then finishes.
 */
package actor.command

import app.callback.Callback2

/*
 * Callback in script command form
 */
class CallbackCommand(private val callback: Callback2): ScriptCommand() {
    private val name: String = "callback"

    override fun describe() = name

    override fun execute() {
        callback.invoke(scene)
        finish()
    }
}
