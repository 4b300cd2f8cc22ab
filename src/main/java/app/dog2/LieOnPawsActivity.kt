/*
 * Repeatable dog activity that sets the lie-on-paws pose when it starts and plays one random paws
 * idle track on each enter.
 */
package app.dog2

import animal.CatPose
import app.dog.Dog
import collection.MathUtils
import village.ActivityResult
import village.RandomRepeatPart

class LieOnPawsActivity : RandomRepeatPart() {
    init {
        chance = 0.8f
    }

    /**
     * This cast throws a ClassCastException when spine is not a Dog.
     */
    val dog: Dog get() = spine as Dog

    override fun resolveActivity(activityId: String): ActivityResult = ActivityResult.PASS

    override fun onStart() {
        addCommand(dog.poseActivity(CatPose.LIE_ON_PAWS))
    }

    override fun onEnter() {
        addPlayAnimation(MathUtils.randomElement(Dog.liePawsIdleTracks))
    }
}
