/*
 * Moves an animal to the neighbouring level with a Z transition animation. Out-direction 3 goes to
 * the previous level using the current level's enter animation, 4 goes to the next level using its
 * exit animation, and any other value throws. The new levelId is set by a callback queued after
 * the animation command.
 */
package animal

import actor.command.ZTransitionCommand
import app.level.Level.LevelId
import logging.Logger
import village.ActivityResult
import village.ScriptSpineActor
import village.map.VillageLevel

class LevelTransitionActivity(private val outDirection: Int) : ScriptSpineActor("transition") {

    val animal: Animal
        get() = spine as Animal

    override fun resolveActivity(activityId: String): ActivityResult {
        // Rejects every activity request, whereas the walk activities return PASS.
        return ActivityResult.REJECT
    }

    override fun onStart() {
        val currentLevel = animal.level
        // Requires the animal to be on a defined level.
        check(currentLevel.levelId2 !== LevelId.undefined)
        when (outDirection) {
            3 -> {
                val up = currentLevel.levelId2 == VillageLevel.LocationKind.BACKYARD
                if (up) {
                    Logger.w("animal", animal.toString())
                    Logger.w("animal.name", animal.name)
                    throw IllegalStateException("up from backyard")
                }
                val myLevel = currentLevel.getPrevious() as VillageLevel
                val enterAnim = checkNotNull(currentLevel.getEnterAnim())
                addCommand(ZTransitionCommand(enterAnim.animName, "motion", myLevel.getScale(), enterAnim.isLooping))
                addCallback {
                    animal.levelId = myLevel.levelId2
                }
            }
            4 -> {
                // A missing next level throws, reporting the level id and the animal name.
                val myLevel = currentLevel.getNext() as VillageLevel? ?: throw IllegalStateException("down level is null, levelId=${animal.levelId}, animal=${animal.name}")
                val exitAnim = checkNotNull(currentLevel.getExitAnim())
                addCommand(ZTransitionCommand(exitAnim.animName, "motion", myLevel.getScale(), exitAnim.isLooping))
                addCallback {
                    animal.levelId = myLevel.levelId2
                }
            }
            else -> throw IllegalStateException("Unexpected direction=$outDirection")
        }
        // Starts running the queued transition and level callback.
        advanceScript()
    }
}
