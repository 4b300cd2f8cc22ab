/*
 * Starts the dog's walk: it plays the stand pose and queues walk mode and a move to a random spot
 * in the village level's walk range. It then advances its script to run them.
 */
package app.walk

import actor.command.GoCommand
import actor.command.SetModeCommand
import animal.CatPose
import app.dog.DogBase
import collection.MathUtils

/** The dog's walk: it stands up and walks to a random place of its level's walk range. */
class FirstActivity : DogBase("dogWalk") {
    override fun onStart() {
        playPose(CatPose.STAND)
        addCommand(SetModeCommand("walk"))
        // A new target is drawn every time the walk starts.
        addCommand(GoCommand(MathUtils.randomFloat(villageLevel.walkRange)))
        advanceScript()
    }
}
