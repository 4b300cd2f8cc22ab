/*
 * Keeps grandma knitting on her bench, one loop of the knitting animation each time onEnter runs,
 * until she passes her limit, ends the knitting and walks off. While the knitting activity is
 * unfinished and current, it takes over instead. onStart must run before onEnter, since it creates
 * that activity.
 */
package app.grandpa

import actor.command.ExitCommand
import app.commands.WalkToTargetCommand
import app.landscape.grandma.GrandmaBaseScript
import app.landscape.grandma.grandma
import app.scene.CatActor
import app.scene2.KnittingActivity
import kotlin.random.Random
import script.ActivityEvent
import village.BaseTarget
import village.CharacterId
import village.IdleAction
import village2.ActorOffsets

class GrandmaKnitScript : GrandmaBaseScript("grandma_knit") {

    private var knitCount = 0

    private lateinit var knitInteraction: KnittingActivity

    private var maxKnitCount = 10

    /**
     * Chosen once per script, with even odds: which ending the knitting gets.
     */
    private val useFatality = Random.nextDouble() < 0.5

    override fun onEnter() {
        // While the activity isn't finished, grandma's current activity must already be its name,
        // or check throws. If gameState's current activity is that name too, the loop is skipped.
        if (knitInteraction.stage != KnittingActivity.KnittingStage.FINISH) {
            val name = knitInteraction.activityName
            if (!gameState.isActivityActive(name)) {
                gameState.goingActivity = (name)
            }
            check(grandma.currentActivity == name)
            if (gameState.currentActivity == name) {
                interaction = knitInteraction

                return
            }
        }

        queueAnimation("bench/knitting/default")
        // Counts loops: with maxKnitCount 10, the eleventh call queues the ending right after its
        // loop.
        knitCount++
        if (knitCount > maxKnitCount) {
            finishGame()
        }
    }

    private fun finishGame() {
        queueAnimation(if (useFatality) "bench/knitting/fatality" else "bench/knitting/end")
        queueAnimation("bench/end")
        val idle = IdleAction()
        idle.enabled = true
        runTarget(WalkToTargetCommand(idle))

        addCommand(ExitCommand())
    }

    private val gameState: CatActor
        get() = gameContext.catActor

    override fun isPlainWalkAnim(baseAnim: String): Boolean {
        return false
    }

    override fun onStart() {
        // Grandma is cleared before anything is queued for her; flag 1 skips sitting down and
        // starting to knit.
        grandma.clear()
        direction = 1
        if (!hasFlag(1)) {
            queueAnimation("bench/start")
            queueAnimation("bench/knitting/start")
        }
        knitInteraction = KnittingActivity(grandma, gameState)
        grandma.setHeadTarget(knitInteraction)
    }

    class GrandmaKnitInfo : BaseTarget() {
        init {
            // Node 34, shifted by grandma's entry in ActorOffsets; getValue throws if there is
            // none.
            nodeId = 35 - 1
            xOffset = ActorOffsets.offsets.getValue(CharacterId.GRANDMA).toFloat()
            zOffset = 65f
            enabled = true
        }

        override fun buildScript(): ActivityEvent {
            return GrandmaKnitScript()
        }
    }

    companion object {
    }
}
