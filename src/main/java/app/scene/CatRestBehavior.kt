/*
 * A resting cat script. On entering, it runs FirstAction or SecondAction with equal odds, and half
 * the time it also advances the script. On start, a standing cat with canSpeak set runs IdleAction
 * half the time; CatFishing clears canSpeak to suppress this. Every activity query resolves to
 * PASS.
 */
package app.scene

import animal.CatPose
import app.scene.first.FirstAction
import app.scene.second.SecondAction
import collection.MathUtils
import kotlin.random.Random
import village.ActivityResult

class CatRestBehavior : CatBase() {
    private var speakChance = 0.5f
    var canSpeak = true

    override fun onEnter() {
        // The weights 0.5 and 0.5 sum to one, so exactly one of the two actions starts.
        MathUtils.runOneOf(
            0.5f to {
                startFirstAction(this)
            },
            0.5f to {
                startSecondAction(this)
            },
        )

        if (Random.nextFloat() < this.speakChance) {
            advanceScript()
        }
    }

    override fun onStart() {
        // Both conditions must hold before the 50% roll happens.
        if (canSpeak && cat.pose == CatPose.STAND) {
            val f = Random.nextFloat()

            if (f < 0.5f) {
                runScript(IdleAction())
            }
        }
    }

    override fun resolveActivity(activity: String): ActivityResult = when (activity) {
        else -> ActivityResult.PASS
    }

    private fun startFirstAction(behavior: CatRestBehavior) {
        behavior.runScript(FirstAction())
    }

    private fun startSecondAction(behavior: CatRestBehavior) {
        behavior.runScript(SecondAction())
    }
}
