/*
 * A one-shot script command that moves the cat from its current pose to a target pose. It compares
 * the two poses and builds the chain of pose_change animations between them, then adds a callback
 * that stores the new pose. The whole list goes to the front of the scene's command queue, and the
 * command finishes at once so the queue plays the chain. The comparisons assume CatPose is ordered
 * from standing toward lying on the back.
 */
package app.scene

import actor.command.CallbackCommand
import actor.command.PlayAnimationAtStartAction
import actor.command.ScriptCommand
import animal.CatPose

/** Adjusts cat pose by inserting rest/sit/stand transitions on demand. */
class CatChangePose(private val targetPose: CatPose) : ScriptCommand() {
    override fun describe(): String = "CatChangePose"

    override fun execute() {
        val cat = cat
        val currentPose = cat.pose
        // When the cat is already in the target pose, nothing is queued.
        if (currentPose == targetPose) {
            finish()
            return
        }

        val callbacks = ArrayList<ScriptCommand>()
        var pose = currentPose

        // Trace STAND to LIE_BACK: stand_to_sit, then sit_to_rest (pose becomes LIE), then
        // rest_to_back. The second check uses <= SIT, so it also fires after starting from STAND.
        if (pose < targetPose) {
            // Sitting down from standing
            if (pose == CatPose.STAND) {
                callbacks.add(PlayAnimationAtStartAction("pose_change/stand_to_sit"))
            }
            // Sitting down to lie
            if (pose <= CatPose.SIT && targetPose >= CatPose.LIE) {
                callbacks.add(PlayAnimationAtStartAction("pose_change/sit_to_rest"))
                pose = CatPose.LIE
            }
            // Rolling from side to back
            if (pose == CatPose.LIE && targetPose == CatPose.LIE_BACK) {
                callbacks.add(PlayAnimationAtStartAction("pose_change/rest_to_back"))
            }
        } else if (pose > targetPose) {
            // Rolling from back to side
            if (pose == CatPose.LIE_BACK && targetPose <= CatPose.LIE) {
                callbacks.add(PlayAnimationAtStartAction("pose_change/back_to_rest"))
                pose = CatPose.LIE
            }
            // Sitting up from lying down
            if (pose == CatPose.LIE && targetPose <= CatPose.SIT) {
                callbacks.add(PlayAnimationAtStartAction("pose_change/rest_to_sit"))
            }
            // Standing up from sitting/lying
            if (pose >= CatPose.SIT && targetPose == CatPose.STAND) {
                callbacks.add(PlayAnimationAtStartAction("pose_change/sit_to_stand"))
            }
        }

        // Because this callback is last, the stored pose changes only after every transition
        // animation has played.
        callbacks.add(
            CallbackCommand {
                val instruction = this@CatChangePose.cat
                instruction.pose = targetPose
            },
        )

        // Inserting at index 0 runs these steps before anything already queued. The command then
        // finishes itself.
        scene.commandQueue.insertCommands(0, callbacks)
        finish()
    }

    /**
     * Unlike CatBase.cat, this reads scene.spine and casts it to CatActor.
     */
    val cat: CatActor
        get() = scene.spine as CatActor
}
