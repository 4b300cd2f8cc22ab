/*
 * Plays grandma setting out or taking in the milk bowl at the house door, chosen by mode, while
 * she holds the lock on the shared MilkBowlPart. doStart needs the bowl unlocked, locks and
 * prepares it, then queues door wait, spawn, the bowl clip and finish. doFinish releases the lock.
 * MilkBowlAction places her at the door, plays bowl_milk/<mode> with the matching house clip, and
 * creates or removes the bowl on spine events.
 */
package app.landscape.grandma

import app.commands.ScriptHuman
import rs.core.log
import actor.command.FinishCommand
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import village.MilkBowlPart
import village.VillageLandscape

class GrandmaMilkBowlServeScript(val mode: String) : GrandmaBaseScript("grandma_milk_bowl_serve") {
    private val bowlController: MilkBowlPart
        get() = gameContext.getMilkBowl()

    override fun onEnter() {
    }

    override fun doFinish() {
        log("ScriptGrandmaMilkBowlServe.doFinish()")
        bowlController.locked = false
    }

    override fun doStart() {
        // check throws IllegalStateException if another serve still holds the lock.
        check(!bowlController.locked)
        bowlController.locked = true

        log("ScriptGrandmaMilkBowlServe.doStart()")
        bowlController.prepare()

        addCommand(WaitDoorCommand())
        addCommand(Spawn())
        addCommand(MilkBowlAction())
        addCommand(FinishCommand())
    }

    inner class MilkBowlAction : ScriptCommand() {
        private val animationName: String = "home_milk_bowl_" + mode

        override fun describe(): String = animationName

        override fun update(delta: Float) {
            val entry = spine.getCurrentTrackEntry()
            // t is the fraction of the clip played. Example: take_out at t 0.7 is inside (0.6,
            // 0.8), so she is drawn at the front pseudo-Z; take_in uses (0.4, 0.8). Outside that
            // window NaN is restored, and the isNaN checks avoid setting it again on every update.
            val t = entry.getTrackTime() / entry.getTrackDuration() % 1f
            if (t > (if (mode == "take_out") 0.6f else 0.4f) && t < 0.8) {
                if (actor.getPseudoZ().isNaN()) {
                    actor.setPseudoZ(VillageLandscape.frontPseudoZ)
                }
            } else if (!actor.getPseudoZ().isNaN()) {
                actor.setPseudoZ(Float.NaN)
            }
        }

        override fun execute() {
            direction = 2
            actor.worldX = 0f
            actor.worldZ = VillageLandscape.getDoorZ() + 1f
            actor.setVisible(true)
            val e = activityMixer.play(0, "bowl_milk/" + mode, false, false) ?: throw IllegalStateException("Required value was null.")
            e.setListener { _, type, _, eventName ->
                when (type) {
                    // Type 3 finishes the command. On type 5, take_out's on event creates the
                    // bowl, and take_in's off event sets the milk attachment and disposes the
                    // bowl.
                    3 -> {
                        finish()
                    }
                    5 -> {
                        if (mode == "take_out" && eventName == "on") {
                            bowlController.ensureBowl()
                        }
                        if (mode == "take_in" && eventName == "off") {
                            val spine = spine
                            spine.spineObject.setAttachment("milk", "milk")
                            bowlController.disposeBowl()
                        }
                    }
                }
            }

            gameContext.getHouseSpine().playAnimation("grandma/" + mode, timeScale)
            gameContext.getHouseSpine().playAnimation("idle", timeScale, true)
        }
    }

    companion object
}
