/*
 * Moves the dog between pose stages one step at a time. execute queues every in-between transition
 * on animation track 0, and update waits on that track before it records the target pose on the
 * dog. A target in the dog's current stage is set at once, with no animation.
 */
package app.dog

import actor.command.ScriptCommand
import animal.CatPose
import landscape.spine.AnimationParams

/**
 * Brings the dog to [pose], playing the pose changes on the way between standing, sitting and
 * lying ("pose_change/stand_to_sit", "pose_change/sit_to_lie", ...); done when the last ends.
 */
class PoseChangeAction(private val pose: CatPose) : ScriptCommand() {
    override fun describe() = "poseChange($pose)"

    override fun execute() {
        val dog = scene.spine as Dog
        var from = stageOf(dog.pose)
        val to = stageOf(pose)
        if (from == to) {
            dog.pose = pose
            finish()
            return
        }
        var queue = false
        while (from != to) {
            // Steps one stage toward the target, so stand to lie plays stand_to_sit and then
            // sit_to_lie.
            val next = if (to > from) from + 1 else from - 1
            // The first transition replaces what track 0 plays, and the later ones queue behind
            // it.
            scene.activityMixer.playAnimation(0, AnimationParams("pose_change/${stages[from]}_to_${stages[next]}", false, queue))
            queue = true
            from = next
        }
    }

    override fun update(deltaTime: Float) {
        updateWaitTrack(0, deltaTime) { (scene.spine as Dog).pose = pose }
    }

    private companion object {
        val stages = arrayOf("stand", "sit", "lie")

        /**
         * Stand maps to 0 and sit to 1. Every other pose counts as lying (2), which matches the
         * indexes of stages.
         */
        fun stageOf(pose: CatPose) = when (pose) {
            CatPose.STAND -> 0
            CatPose.SIT -> 1
            else -> 2
        }
    }
}

/** The dog's pose change ([PoseChangeAction]), as the scenes name it. */
typealias DogPoseChangeAction = PoseChangeAction
