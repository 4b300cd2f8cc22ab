/*
 * Plays a sausage-feeding scene between grandpa (side A, a BaseScene) and the dog (side B, a
 * WalkBehavior), built on DogFeedActivity. Each side queues its clips, then a barrier, then a
 * callback that ends its spine activity and returns AI control. onFinish clears the mouth
 * attachment and shows the mouth again.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.SetModeCommand
import actor.command.StayCommand
import animal.CatPose
import animal.GoToTargetActivity
import animal.WalkBehavior
import app.dog.Dog
import app.grandpa.BaseScene
import app.grandpa.GrandpaActor
import village.LandscapeScript

class DogEatsSausage(grandpa: GrandpaActor, dog: Dog) :
    DogFeedActivity("dog_eats_sausage", grandpa, dog) {
    init {
        scale = 120.0f
    }

    protected override fun onFinish() {
        dog.spine.setAttachment("mouth", "")
        dog.setMouthVisible(true)
    }

    protected override fun onStart() {
        mode = pickRandomMode()
    }

    override fun thinkA(acting: LandscapeScript) {
        require(acting is BaseScene)
        val s: BaseScene = acting
        s.addCommand(StayCommand(false))
        // Whistle only when the lowest flag bit is clear
        if ((s.flags and 1).toUInt() == 0u) {
            s.playAnimation("dog/whistle")
        }
        playOnMode(s)
        s.addCommand(BarrierCommand())
        s.addCommand(StayCommand(false))
        // This is queued last, behind the barrier and stay command, so it runs only after every
        // command queued before it.
        s.addCallback {
            s.spine.finishActivity()
            s.extractAI()
        }
    }

    override fun thinkB(acting: LandscapeScript) {
        if (acting !is WalkBehavior) {
            throw IllegalArgumentException("not ScriptDog, s=$acting")
        }
        val d: WalkBehavior = acting
        // The dog stands and switches to walk mode before the walk-to-target activity, and only
        // then plays its feeding phase.
        d.playPose(CatPose.STAND)
        d.addCommand(SetModeCommand("walk"))
        d.addActivity(GoToTargetActivity(DogWalk()))
        playFeedPhase(d)
        d.addCommand(BarrierCommand())
        d.addCallback {
            d.spine.finishActivity()
            d.extractAI()
        }
    }
}
