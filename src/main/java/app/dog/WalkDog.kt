/*
 * Builds a randomised walk scene. onEnter hands four weighted activity adders to
 * MathUtils.runWeighted and may then advance the script. onStart, half the time, plays the walk
 * start followed by a weighted choice of idle clips and advances.
 */
package app.dog

import app.dog2.LieOnPawsActivity
import app.dog2.LieRestActivity
import app.dog2.LieSleepActivity
import app.walk.FirstActivity
import collection.MathUtils
import kotlin.random.Random
import village.ActivityResult

class WalkDog : DogBase() {

    /**
     * Chance that onEnter advances the script: a draw below 0.5 in [0,1) advances, otherwise it
     * does not.
     */
    private var threshold = 0.50f

    private fun playWalkRandomIdle() {
        playAnimation("walk/start")
        val f = 0.5f
        // Both actions get weight 0.5, so peeing and shaking off are weighted equally.
        MathUtils.runWeighted(
            f to { playPeeing() },
            f to { playShakeOff() }
        )
    }

    private fun playPeeing() {
        playAnimation("idle/peeing")
    }

    private fun playShakeOff() {
        playAnimation("idle/shakes_off")
    }

    private fun addFirstActivity() {
        addActivity(FirstActivity())
    }

    private fun addSecondActivity() {
        addActivity(LieOnPawsActivity())
    }

    private fun addThirdActivity() {
        addActivity(LieRestActivity())
    }

    private fun addFourthActivity() {
        addActivity(LieSleepActivity())
    }

    /**
     * Returns PASS for every activity id.
     */
    override fun resolveActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onEnter() {
        // The weights sum to 1.9 rather than 1. If runWeighted picks in proportion to them,
        // FirstActivity gets 0.7/1.9, about 37%, and LieSleepActivity 0.2/1.9, about 11%.
        val pair1 = 0.7f to { addFirstActivity() }
        val pair2 = 0.5f to { addSecondActivity() }
        val pair3 = 0.5f to { addThirdActivity() }
        val pair4 = 0.2f to { addFourthActivity() }

        MathUtils.runWeighted(pair1, pair2, pair3, pair4)
        if (Random.nextFloat() < threshold) {
            advanceScript()
        }
    }

    override fun onStart() {
        val v = Random.nextFloat()
        // For a draw of 0.5 or higher, onStart plays nothing and does not call advanceScript.
        if (v < 0.5f) {
            playWalkRandomIdle()
            advanceScript()
        }
    }


}
