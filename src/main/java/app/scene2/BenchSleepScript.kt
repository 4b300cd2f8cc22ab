/*
 * Runs a bench nap in two passes of grandma's thinkB. The first pass queues the sleep start and a
 * random run of idle loops. The second queues the wake-up and an ExtractAiCommand, then sets
 * sleepFinished. Until that flag is set, each thinkA only queues a wait for the grandpa; after it
 * is set, thinkA extracts him too.
 */
package app.scene2

import actor.command.ExtractAiCommand
import app.grandpa.GrandpaBenchScene
import app.landscape.grandma.GrandmaBenchScript
import kotlin.random.Random
import yo.nativeland.village.ScriptSpineActor

class BenchSleepScript(
    a: ScriptSpineActor, b: ScriptSpineActor, startNow: DualActorScript.StartMode
) : DualActorScript(a, b, startNow) {
    /**
     * Set at the end of grandma's first pass; it selects which of her two command batches thinkB
     * queues next.
     */
    private var sleepStarted = false

    /**
     * Set only after grandma's wake-up and extraction are queued; thinkA reads it to stop queueing
     * waits.
     */
    private var sleepFinished = false

    /**
     * Clears the grandpa's pseudo-Z, which thinkA sets above grandma.
     */
    override fun onFinish() {
        scriptA.spine.setPseudoZ(Float.NaN)
    }

    override fun thinkA(s: ScriptSpineActor) {
        val grandpa = s as? GrandpaBenchScene ?: throw IllegalArgumentException("Failed requirement.")

        // Added on every pass, so the grandpa is pinned above grandma each time thinkA runs, not
        // only the first time.
        grandpa.addCallback {
            grandpa.spine.setPseudoZ(scriptB.spine.worldZ + 1f)
        }

        if (sleepFinished) {
            grandpa.addCommand(ExtractAiCommand())
        } else {
            grandpa.addCommand(grandpa.WaitCommand())
        }
    }

    override fun thinkB(s: ScriptSpineActor) {
        val grandma = s as? GrandmaBenchScript ?: throw IllegalArgumentException("Failed requirement.")

        if (sleepStarted) {
            grandma.addCommand(grandma.AnimationCommand("bench/sleep_finish"))
            grandma.addCommand(ExtractAiCommand())
            sleepFinished = true
        } else {
            grandma.addCommand(grandma.AnimationCommand("bench/sleep_start"))

            // The upper bound is inclusive, so the idle loop plays 6 or 7 times
            repeat(Random.nextInt(5, 7) + 1) {
                grandma.addCommand(grandma.AnimationCommand("bench/sleep_idle"))
            }

            sleepStarted = true
        }
    }
}
