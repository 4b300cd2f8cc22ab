/*
 * Ends the bone scene. The dog stands, the mouth attachment is emptied and the bone-end clip
 * plays, then a callback clears the mouth and places a bone beside the dog.
 */
package app.dog

import actor.command.SetAttachmentCommand
import script.ActivityEvent
import animal.CatPose
import nav.DirectionUtil

class DigDog : DogBase() {

    override fun onStart() {
        playPose(CatPose.STAND)
        addCommand(SetAttachmentCommand("mouth", ""))
        playAnimation("scene/digs/bone_end")
        addCallback { onBoneGiven(it) }
        advanceScript()
    }

    private fun onBoneGiven(it: ActivityEvent) {
        dog.setMouth(Dog.MouthType.NONE)
        // The bone is placed 40 units along the facing sign on the current level. For example,
        // worldX 100 with a sign of -1 puts it at 60.
        dog.setBone(dog.BoneData(dog.worldX + DirectionUtil.sign(dog.direction) * 40.0f, dog.levelId))
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        return 0f
    }


}
