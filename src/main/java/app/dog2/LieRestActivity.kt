/*
 * Repeatable side-lying rest for the dog: it sets the side pose when it starts, and each enter
 * either plays a random rest idle or nests a sleep activity.
 */
package app.dog2

import animal.CatPose
import app.dog.Dog
import collection.MathUtils
import names.NameHashes
import util.RandomUtil
import village.ActivityResult
import village.RandomRepeatPart

class LieRestActivity : RandomRepeatPart() {
    companion object {
        private val idleAnimations =
            NameHashes.generator.generate("lie/rest/idle_", 4, 1)
    }

    init {
        chance = 0.2f
    }

    val dog: Dog get() = spine as Dog

    override fun resolveActivity(activityId: String): ActivityResult = ActivityResult.PASS

    override fun onStart() {
        addCommand(dog.poseActivity(CatPose.LIE_SIDE))
    }

    override fun onEnter() {
        // With chance at 0.2 the threshold is 0.1, so if nextFloat returns values in [0, 1), about
        // one entry in ten starts LieSleepActivity.
        if (RandomUtil.random.nextFloat() < chance * 0.5f) {
            addActivity(LieSleepActivity())
        } else {
            addPlayAnimation(MathUtils.randomElement(idleAnimations))
        }
    }
}
