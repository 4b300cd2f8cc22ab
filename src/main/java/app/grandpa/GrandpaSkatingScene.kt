/*
 * Runs grandpa's winter skating routine. onStart puts on the sport2 outfit. It then either queues
 * the walk to point 18 and the start animation or, in jump mode, places him beside point 18
 * partway through lastochka. Each onEnter queues one random move until 180 seconds pass, then the
 * finish animation and the walk home. SkateAnimAction turns culling off while a move plays, and
 * onStateChanged turns it back on.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand

class GrandpaSkatingScene : BaseScene("grandpa_ice_skating") {
    private var skatingDone = false
    var mode: String? = null
    private val skateAnims = arrayOf(
        "skates/start",
        "skates/finish",
        "skates/skating",
        "skates/skating2",
        "skates/toe_loop",
        "skates/lastochka",
    )

    override fun onEnter() {
        if (!skatingDone && !(elapsedSeconds > 180f)) {
            // Indices start at 2, so start and finish are never picked at random.
            val anim = skateAnims[randomizer.nextInt(2, skateAnims.size)]
            addCommand(SkateAnimAction(anim))
            return
        }
        // Leaving order: finish animation, walk to point 2, wait for the door, home state, end of
        // scene.
        addCommand(SkateAnimAction("skates/finish"))
        addCommand(MoveAction(2, MoveAction.MoveType.MOVE))
        addCommand(WaitDoorCommand())
        addCommand(homeInState)
        addCommand(FinishCommand())
    }

    override fun onStateChanged(next: ScriptCommand) {
        spineObject.setUseCulling(true)
        super.onStateChanged(next)
    }

    override fun onStart() {
        grandpa.setOutfit("sport2")
        // Jump mode calls super.onStart first and queues no commands; otherwise super.onStart runs
        // after the commands are queued.
        if (mode == "jump") {
            super.onStart()
            activityMixer.reset()
            spineObject.getSkeleton().setSkin("sport2")
            spineObject.getSkeleton().setToSetupPose()
            grandpa.setJumping(true)
            val point = nav.getPoint(18).position
            // Offset 80 along x and 50 along z from point 18.
            actor.worldX = point.coords[0] + 80f
            actor.worldZ = point.coords[1] + 50f
            val entry = activityMixer.play(0, "skates/lastochka", false)
            spineObject.setUseCulling(false)
            direction = 1
            // Starts 220 / 30 ≈ 7.33 seconds in; throws if play returned no track entry.
            checkNotNull(entry).setTrackTime(220 / 30f)
        } else {
            if (hasFlag(1)) {
                moveToIndex(18)
            } else {
                spawnAtStart()
                addCommand(MoveAction(3, MoveAction.MoveType.MOVE))
                addCommand(MoveAction(18, MoveAction.MoveType.MOVE))
            }
            addCommand(SkateAnimAction("skates/start"))
            super.onStart()
        }
    }

    /**
     * Only in winter, the reverse of the fishing scene's condition.
     */
    override fun isReady(): Boolean = super.isReady() && season == "winter"

    inner class SkateAnimAction(private val animName: String) : ScriptCommand() {
        private val stateName: String = "action($animName)"

        override fun describe(): String {
            return stateName
        }

        override fun update(f: Float) {
            waitTrack(0, f)
        }

        override fun execute() {
            activityMixer.play(0, animName, false)
            spineObject.setUseCulling(false)
            direction = 1
        }
    }

    companion object
}
