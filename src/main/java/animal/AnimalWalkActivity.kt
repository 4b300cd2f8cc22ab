package animal

import nav.DirectionUtil
import village.ActivityResult
import village.ScriptTarget

/**
 * Walk to a target, exit when ended up out of viewport
 */
class AnimalWalkActivity(private val walkSpeed: Float) : WalkBehavior("animalWalk") {
    override fun resolveActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    /**
     * Each run stands, walks to a target at walkSpeed, then checks whether the animal left the
     * screen.
     */
    override fun onStart() {
        // start from the standing pose
        playPose(CatPose.STAND)
        
        // walk to the target
        val activity = GoToTargetActivity(ScriptTarget(walkSpeed))
        startActivity(activity)
        
        // if ended up beyond the viewport border, then exit
        addCallback {
            val borderX = animal.getOffViewportWorldX(animal.direction)
            // Positive when the animal is past the border in its facing direction; sign makes this
            // hold for both directions.
            if ((animal.worldX - borderX) * DirectionUtil.sign(animal.direction) > 0) {
                animal.exited()
            }
        }
        advanceScript()
    }
}
