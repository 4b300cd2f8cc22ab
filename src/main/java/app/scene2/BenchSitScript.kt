/*
 * Scripts a grandpa and a grandma sitting on a bench as a DualActorScript pair. thinkA queues the
 * grandpa's four bench animations and his sleep finish. thinkB queues the grandma's four. Each
 * animation is followed by a BarrierCommand, and each queue ends with an ExtractAiCommand after a
 * barrier.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.ExtractAiCommand
import app.grandpa.GrandpaBenchScene
import app.landscape.grandma.GrandmaBenchScript
import yo.nativeland.village.ScriptSpineActor

class BenchSitScript(
    a: ScriptSpineActor,
    b: ScriptSpineActor,
    startNow: DualActorScript.StartMode
) : DualActorScript(a, b, startNow) {

    /**
     * Clears grandma's pseudo-Z, which thinkB pins just above the grandpa.
     */
    override fun onFinish() {
        scriptB.spine.setPseudoZ(Float.NaN)
    }

    override fun thinkA(s: ScriptSpineActor) {
        // Both think methods need the matching scene type, and any other actor throws
        // IllegalArgumentException; in thinkB the pseudo-Z callback is already added by then.
        val grandpa = s as? GrandpaBenchScene ?: throw IllegalArgumentException("Failed requirement.")

        // Reads indices 0 to 3, so the list of bench animations must hold at least four tracks or
        // this loop throws.
        repeat(4) {
            val trackName = GrandpaBenchScene.benchAnimations()[it]
            grandpa.addCommand(grandpa.AnimationCommand(trackName))
            grandpa.addCommand(BarrierCommand())
        }

        grandpa.addCommand(grandpa.AnimationCommand("bench/bench_sleep_finish"))
        grandpa.addCommand(BarrierCommand())
        grandpa.addCommand(ExtractAiCommand())
    }

    override fun thinkB(s: ScriptSpineActor) {
        s.addCallback {
            s.spine.setPseudoZ(scriptA.spine.worldZ + 1f)
        }

        val grandma = s as? GrandmaBenchScript ?: throw IllegalArgumentException("Failed requirement.")

        repeat(4) {
            val trackName = grandma.benchAnimations[it]
            grandma.addCommand(grandma.AnimationCommand(trackName))
            grandma.addCommand(BarrierCommand())
        }

        grandma.addCommand(BarrierCommand())
        grandma.addCommand(ExtractAiCommand())
    }
}
