/*
 * Sleeping form of the side-lying rest: it sets the side pose and plays the sleep start clip when
 * it starts, queues the end clip on each script tick, and plays a weighted idle on each enter.
 */
package app.dog2

import animal.CatPose
import app.dog.Dog
import collection.MathUtils
import names.NameHashes
import village.ActivityResult
import village.RandomRepeatPart

class LieSleepActivity : RandomRepeatPart() {
    companion object {
        private val sleepIdleName = "lie/rest/sleep/idle_1"
        private val sleepIdleAnimations =
            NameHashes.generator.generate("lie/rest/sleep/idle_", 5, 2)
    }

    init {
        chance = 0.05f
    }

    val dog: Dog get() = spine as Dog

    override fun resolveActivity(activityId: String): ActivityResult = ActivityResult.PASS

    override fun onStart() {
        addCommand(dog.poseActivity(CatPose.LIE_SIDE))
        addPlayAnimation("lie/rest/sleep/start")
    }

    override fun onScriptTick() {
        addPlayAnimation("lie/rest/sleep/end")
    }

    override fun onEnter() {
        // The weights 1, 0.1 and 0.02 sum to 1.12, so the fixed idle_1 track holds 1/1.12, about
        // 89%, of the weight, and idle_7 holds about 2%.
        MathUtils.randomPicker.pickWeighted(
            1f to { addPlayAnimation(sleepIdleName) },
            0.1f to { addPlayAnimation(MathUtils.randomElement(sleepIdleAnimations)) },
            0.02f to { addPlayAnimation("lie/rest/sleep/idle_7") }
        )
    }
}
