/*
 * Runs the bone-start scene. With a 20% chance, onStart plays one of three "back" start clips and
 * advances at once. Otherwise it plays a front start, queues an idle frame and a bone mouth
 * attachment, and registers a callback that sets the mouth to BONE and clears the stored bone.
 */
package app.dog

import actor.command.SetAnimationFrameCommand
import actor.command.SetAttachmentCommand
import script.ActivityEvent
import collection.MathUtils
import kotlin.random.Random

class BoneDog : DogBase() {

    private fun setBoneHeld(it: ActivityEvent) {
        dog.setMouth(Dog.MouthType.BONE)
        dog.setBone(null)
    }


    override fun onStart() {
        val random = Random.Default
        // nextFloat is in [0,1), so a draw such as 0.13 takes this branch. It returns before the
        // attachment and callback are added, which leaves the mouth and bone state untouched.
        if (random.nextFloat() < 0.2f) {
            playAnimation(MathUtils.randomItem(
                arrayOf(
                    "scene/digs/bone_start_happy_back",
                    "scene/digs/bone_start_happy_back_lick",
                    "scene/digs/bone_start_happy_back_sniff",
                )
            ))
            advanceScript()
            return
        }
        // On the common path, a coin flip picks between the two front start clips.
        playAnimation(if (random.nextBoolean()) {
            "scene/digs/bone_start"
        } else {
            "scene/digs/bone_start_happy"
        })
        val frameCommand = SetAnimationFrameCommand("idle/default")
        frameCommand.setPending(true)
        addCommand(frameCommand)
        addCommand(SetAttachmentCommand("mouth", "bone_1"))
        // The callback sets the mouth to BONE and passes null to setBone, so no separate bone
        // position is kept while it is in the mouth.
        addCallback { setBoneHeld(it) }
        advanceScript()
    }

    /**
     * Returns zero for every pair and replaces the DogBase table, so every clip change in this
     * scene is immediate.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        return 0f
    }


}
