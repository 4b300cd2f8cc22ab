/*
 * A walk script for the cow that ends at once if the cow is already off the viewport in its facing
 * direction. Otherwise it queues a left step and a right step, each followed by a random wait of
 * up to 10 s. Every activity request is passed on.
 */
package app.pasture

import collection.MathUtils
import nav.DirectionUtil
import village.ActivityResult

class WalkingCow : CowBehavior() {
    private var walkCount = 0
    var maxWalks = 5

    override fun onEnter() {
        var offViewX = cow.getOffViewportWorldX(cow.direction)
        // The sign flip makes this positive only once the cow's x is beyond the off-viewport x in
        // its facing direction.
        val walkZ = (cow.worldX - offViewX) * DirectionUtil.getSign(cow.direction)
        if (walkZ > 0) {
            // already off viewport
            cow.exited()
            return
        }
        addCommand(GrazeStepLeftActivity())
        addWait(randomDelay())
        addCommand(GrazeStepRightActivity())
        addWait(randomDelay())
        walkCount++;
        // After more than maxWalks entries, a head-up stop is queued and the script advanced.
        if (walkCount > maxWalks && !finished) {
            addCommand(WalkPastureStopActivity())
            advanceScript()
        }
    }

    private fun randomDelay(): Long {
        return MathUtils.randomLong(0L, 10000L)
    }

    override fun resolveActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    private var finished = false

}
