/*
 * Runs an eating scene: the dog stands, the mouth attachment is emptied and the eating clip plays.
 * Both the end callback and onDispose set the mouth to NONE.
 */
package app.dog

import actor.command.SetAttachmentCommand
import script.ActivityEvent
import animal.CatPose

class EatDog : DogBase() {

    companion object Companion

    private fun finishEating(it: ActivityEvent) {
        dog.setMouth(Dog.MouthType.NONE)
    }

    /**
     * Resets the mouth even if the callback never fires.
     */
    override fun onDispose() {
        dog.setMouth(Dog.MouthType.NONE)
    }

    override fun onStart() {
        playPose(CatPose.STAND)
        addCommand(SetAttachmentCommand("mouth", ""))
        playAnimation("grandpa/eat/eat_one_sosiska")
        addCallback { finishEating(it) }
        advanceScript()
    }

    /**
     * Returns zero for every pair, so every clip change here is immediate.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return 0f
    }


}
