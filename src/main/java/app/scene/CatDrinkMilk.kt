/*
 * A cat scene for drinking from the shared milk bowl. onStart locks the bowl, places the cat at
 * bowl height and starts the drink animation. onEnter then queues one randomly chosen loop, which
 * drains the bowl while it plays, or finishes when the bowl is unfilled or empty. onFinish
 * restores the height, unlocks the bowl and records the drink time, so start and finish must run
 * as a pair.
 */
package app.scene

import actor.command.FinishCommand
import actor.command.PlayAnimationAction
import kotlin.random.Random
import names.NameHashes
import nav.DebugFlags
import time.StringUtils
import village.MilkBowlPart

/** Makes the cat drink milk from the bowl and manage bowl activity state. */
class CatDrinkMilk : CatBase() {
    /**
     * Divisor for draining: one full track duration of a consuming loop removes 0.1 from fullness.
     */
    private val drinkLimit = 10

    override fun onEnter() {
        if (!milkBowl.isFilled) {
            addCommand(FinishCommand())
            return
        }
        if (milkBowl.fullness <= 0f) {
            playAnimation("scene/drink_milk/end")
            addCommand(FinishCommand())
            return
        }
        val animationIndex = Random.nextInt(drinkAnimations.size)
        // The loop at index 1 plays without lowering fullness.
        val shouldConsume = animationIndex != 1
        val action = DrinkAction(drinkAnimations[animationIndex], shouldConsume)
        addCommand(action)
    }

    override fun onFinish() {
        // Same height as in onStart: the second coordinate of nav point 2 plus the bowl's offset.
        val baseOffset = nav.getPoint(2).position.values[1] + MilkBowlPart.bowlOffset
        actor.worldZ = baseOffset
        milkBowl.locked = false
        gameContext.cat.recordMilkTime(StringUtils.now())
    }

    override fun onStart() {
        if (milkBowl.locked) {
            // A bowl that is still locked makes a second start throw.
            throw IllegalStateException("Check failed.")
        }
        milkBowl.locked = true
        actor.worldZ = nav.getPoint(2).position.values[1] + MilkBowlPart.bowlOffset
        spineObject.state.setEmptyAnimations(0f)
        // With no milk, the cat only plays start, end and a random look track. onEnter then
        // finishes at once.
        if (!milkBowl.isFilled) {
            playAnimation("scene/drink_milk/start")
            playAnimation("scene/drink_milk/end")
            val track = if (Random.nextFloat() < 0.5f) {
                "walk/tracks/look_face"
            } else {
                "walk/tracks/look_around"
            }
            playAnimation(track)
            return
        }

        playAnimation("scene/drink_milk/start")
    }

    /** Reference to the shared milk bowl. */
    private val milkBowl: MilkBowlPart
        get() = gameContext.milkBowl

    /**
     * Looping milk-drinking animation that optionally reduces bowl fullness
     * in proportion to the track duration.
     */
    inner class DrinkAction(name: String, private val consuming: Boolean) : PlayAnimationAction(name) {
        override fun update(f: Float) {
            super.update(f)

            if (this.consuming) {
                // checkNotNull throws if track 0 has no entry.
                val entry = checkNotNull(scene.spine.trackEntries[0])
                val resumeDuration = entry.trackDuration
                // This is the frame step scaled by time speed, as a fraction of the track
                // duration. With f = 0.1, speed 1 and duration 2, deltaRatio is 0.05 and fullness
                // drops by 0.005.
                val deltaRatio = f * DebugFlags.timeSpeed() / resumeDuration

                milkBowl.fullness = milkBowl.fullness - deltaRatio / drinkLimit
            }
        }
    }

    companion object {
        private val drinkAnimations = NameHashes.numbered("scene/drink_milk/loop", 3, 1)
    }
}
