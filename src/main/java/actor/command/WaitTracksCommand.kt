/*
 * Waits until the spine tracks listed in level are complete or empty, moving the actor at track
 * speed meanwhile, then stops those tracks unless stopNow already stopped them in execute with a
 * 0.3 mix. With waitCycle or waitLoop set it also waits on track 0: looping is switched off on the
 * first check and the time wrapped into one cycle, then it waits for that cycle's end, or for
 * waitLoop its half or end point.
 */
package actor.command

class WaitTracksCommand(
    private val level: Array<Int>,
    private val stopNow: Boolean
) : ScriptCommand() {

    /**
     * With an empty level and no waitCycle or waitLoop, the first update finishes at once.
     */
    constructor() : this(arrayOf(), false)

    private var waitCycle = false
    private var waitLoop = false
    private var looped = false
    private var cycleProgress: Float = 0f
    private var mix = 0.3f

    private fun checkTracksDone(): Boolean {
        var done = true
        for (t in level) {
            val tr = scene.spine.trackEntries[t]
            if (tr != null && !tr.isComplete() && tr.getAnimationName() != null) {
                done = false
                break
            }
        }

        if (waitCycle || waitLoop) {
            val tr0 = scene.spine.trackEntries[0]
            if (tr0 != null) {
                // Runs once, so the wrapped time and cycleProgress come from the first check only.
                if (!looped) {
                    looped = true
                    tr0.setLoop(false)
                    val duration = tr0.getTrackDuration()
                    val time = tr0.getTrackTime() % duration
                    tr0.setTrackTime(time)
                    cycleProgress = time / duration
                }
                if (waitLoop) {
                    // If track 0 was 0.3 through its cycle, the wait ends at the half point; if
                    // 0.7, it ends when the track completes.
                    val cycleDone = if (cycleProgress > 0.5f) {
                        done && tr0.isComplete()
                    } else {
                        val progress = tr0.getTrackTime() / tr0.getTrackDuration() % 1.0f
                        done && progress >= 0.5f
                    }
                    done = cycleDone
                } else {
                    done = done && tr0.isComplete()
                }
            }
        }

        if (done && !stopNow) {
            for (t in level) {
                scene.activityMixer.stop(t)
            }
        }

        return done
    }

    override fun describe(): String =
        "waitTracks([${level.joinToString(",")}], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mix)"

    override fun update(deltaTime: Float) {
        runUntil(deltaTime) { checkTracksDone() }
    }

    override fun execute() {
        if (stopNow) {
            for (it in level) scene.activityMixer.stop(it, mix)
        }
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    fun setWaitLoop(value: Boolean) {
        waitLoop = value
    }
}
