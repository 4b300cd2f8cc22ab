/*
 * Plays the scene where grandpa (side B, a BaseScene) catches the fishing cat (side A). Side A
 * plays its busted cue, turns around and stands, runs 200 units down the x axis, walks back to its
 * fishing tree spot, sits and releases AI. Side B clears its queue, plays its sleep-end and busted
 * clips chosen by season, then stops the fishing sleep event and turns its head.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.ExtractAiCommand
import actor.command.GoCommand
import actor.command.SetModeCommand
import animal.CatPose
import app.commands.HeadTurnActor
import app.grandpa.BaseScene
import app.scene.CatActor
import app.scene.CatChangePose
import app.scene.CatFishing
import app.scene.FishingTreeTarget
import app.scene.playCueAnimation
import geom.Vec2
import nav.DirectionUtil
import village.LandscapeScript

class FishingCatBusted(a: LandscapeScript, b: LandscapeScript) :
    DualActorScript(a, b, DualActorScript.StartMode.BOTH) {
    override fun thinkA(acting: LandscapeScript) {
        require(acting is CatFishing)
        val s: CatFishing = acting
        val spineActor: CatActor = s.spine as CatActor
        s.addCommand(BarrierCommand())
        s.playCueAnimation("grandpa/fisher/fishing_busted")
        s.addCallback {
            // These run when the queue reaches the callback, after the cue clip, not at the moment
            // thinkA is called.
            s.direction = DirectionUtil.opposite(s.direction)
            spineActor.pose = CatPose.STAND
        }
        s.addCommand(SetModeCommand("run"))
        // The target is computed when thinkA runs, from where the cat stands then: from x=500 it
        // runs to x=300 at the same z.
        val action: GoCommand = GoCommand(Vec2(s.spine.worldX - 200.0f, s.spine.worldZ))
        action.setWaitCycle(true)
        s.addCommand(action)
        s.addCommand(SetModeCommand("walk"))
        val action1: GoCommand = GoCommand(
            FishingTreeTarget(
                s
            ).resolve(s)
        )
        // The walk back must end exactly on the tree target so that the sit pose lines up.
        action1.setExact(true)
        s.addCommand(action1)
        s.addCommand(CatChangePose(CatPose.SIT))
        s.addCommand(ExtractAiCommand())
    }

    override fun thinkB(acting: LandscapeScript) {
        check(acting is BaseScene)
        val s: BaseScene = acting
        val winter: Boolean =
            s.villageLandscape.context.seasonModel.seasonId == "winter"
        s.addCommand(BarrierCommand())
        s.commandQueue.clear()
        s.playAnimation(if (winter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
        s.playAnimation(
            if (winter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted"
        )
        s.addCallback {
            // This runs only after both busted clips are reached in the queue.
            s.eventBus.stop("fishing_sleep")
            s.headTurnActor.turnHead(HeadTurnActor.HeadMode.RANDOM)
        }
        s.commandQueue.setCurrentCommand(ExtractAiCommand())
    }
}
