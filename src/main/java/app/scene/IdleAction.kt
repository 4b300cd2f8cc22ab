/*
 * onStart queues the mew and plays the idle clip. onEnter moves the script straight on, so nothing
 * more is queued.
 */
package app.scene

import actor.command.PlaySoundAction

/** The standing cat mews once: its idle plays with the mew, then it is done. */
class IdleAction : CatBase() {
    override fun onStart() {
        addCommand(PlaySoundAction("core/cat-01"))
        playAnimation("idle/default")
    }

    override fun onEnter() {
        advanceScript()
    }
}
