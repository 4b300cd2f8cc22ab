/*
 * Plays a two-actor petting scene. Side A is a CatYawning and side B is a GrandmaBenchScript, and
 * each side queues animations when its think method is called. The two sides work together only
 * through the shared counters and the finish flag, with barrier commands placed between their
 * steps. onFinish undoes the skeleton attachment and the depth value that the think methods set.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.ExtractAiCommand
import actor.command.PlaySoundAction
import app.landscape.grandma.GrandmaBenchScript
import app.scene.CatYawning
import app.scene.playCueAnimation
import script.ActivityEvent
import landscape.spine.SpineActor
import village.LandscapeScript

class CatPetting(a: LandscapeScript, b: LandscapeScript) : DualActorScript(a, b, DualActorScript.StartMode.BOTH) {
    // Shared by both sides; each side plays its intro while the count is below 2
    private var introCount = 0
    /**
     * Only thinkA sets this, once no pets remain. thinkB reads it and releases its actor on its
     * next call.
     */
    private var finished2 = false
    /**
     * Each thinkA call with pets left queues one pet. Starting from 2, the first call goes 2→1 and
     * plays the intro and a pet, the second goes 1→0 and plays a pet and the ending, and the third
     * call releases the actor.
     */
    private var petsLeft = 2
    protected override fun onFinish() {
        val first = scriptA
        check(first is CatYawning)
        val cat: CatYawning = first
        if (cat.isHidden) {
            cat.detachFromSkeleton()
        }
        val bench = scriptB
        check(bench is GrandmaBenchScript)
        // Replaces the depth value written in thinkB with NaN.
        bench.container.pseudoZ = Float.NaN
    }

    override fun thinkA(acting: LandscapeScript) {
        require(acting is CatYawning)
        val s: CatYawning = acting as CatYawning
        if (petsLeft == 0) {
            s.commandQueue.setCurrentCommand(ExtractAiCommand())
            finished2 = true
            return
        }
        --petsLeft
        if (introCount != 2) {
            s.attachToSkeleton()
            s.addCommand(BarrierCommand())
            s.playCueAnimation("grandma/pet/call_cat")
            s.addCommand(BarrierCommand())
            val action: PlaySoundAction = PlaySoundAction("core/cat-01")
            action.setStartPosition(500L)
            action.setVolume(0.1f)
            s.addCommand(action)
            s.playAnimation("grandma/pet/start")
            ++introCount
        }
        s.addCommand(BarrierCommand())
        val action2: PlaySoundAction = PlaySoundAction("village/cat_purr_long.ogg")
        action2.setStartPosition(500L)
        s.addCommand(action2)
        s.playAnimation("grandma/pet/pet_cat")
        // petsLeft was just decremented, so reaching 0 here means this is the last pet, and the
        // ending clip and IdleReturn are queued behind it.
        if (petsLeft == 0) {
            s.addCommand(BarrierCommand())
            s.playAnimation("grandma/pet/end")
            s.addActivity(IdleReturn(s))
        }
    }

    override fun thinkB(acting: LandscapeScript) {
        check(acting is GrandmaBenchScript)
        val s: GrandmaBenchScript = acting as GrandmaBenchScript
        if (finished2) {
            s.commandQueue.setCurrentCommand(ExtractAiCommand())
            return
        }
        if (introCount != 2) {
            // Puts the bench depth just past nav node 34's y coordinate: a node at y=100 gives 100
            // + 65 - 1 = 164.
            s.container.setPseudoZ(
                s.nav.node(34).position().toArray().get(
                    1
                ).toFloat() + 65.0f - 1
            )
            s.addCommand(BarrierCommand())
            s.playAnimation("cat/pet/call")
            s.addCommand(BarrierCommand())
            s.playAnimation("cat/pet/start")
            ++introCount
        }
        s.addCommand(BarrierCommand())
        s.playAnimation("cat/pet/default")
        // Reads petsLeft as thinkA last left it, so the ending plays here only if side A has
        // already queued its final pet.
        if (petsLeft == 0) {
            s.addCommand(BarrierCommand())
            s.playAnimation("cat/pet/end")
        }
    }

    /**
     * When started, it detaches the actor, moves it back by the skeleton offset, sets the idle
     * clip and finishes at once.
     */
    private class IdleReturn(script: LandscapeScript) : ActivityEvent(script.actor) {
        private val script: LandscapeScript

        init {
            this.script = script
        }

        protected override fun onStart() {
            (script as CatYawning).detachFromSkeleton()
            val a: SpineActor = script.spine
            // Converts the skeleton's x offset to screen units. An offset of 10 at screen scale 2
            // moves the actor 20 to the left.
            a.setScreenX(
                a.getScreenX() - CatYawning.skeletonOffset().toArray().get(0) * a.getScreenScale()
            )
            a.setAnimation("idle/default")
            finish()
        }
    }
}
