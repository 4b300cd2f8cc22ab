/*
 * Plays a short walk-around-the-house mini scene with inertia off. The actor is placed at node 34
 * and then makes two legs. Each leg moves to a node, waits for the looping track, plays a chain of
 * turn clips out to 90 degrees, cycles twice, and turns back to 0.
 */
package app.grandpa

import actor.command.MoveAction
import actor.command.MoveAction.MoveType
import actor.command.MoveCycleCommand
import actor.command.WaitTracksCommand
import landscape.spine.SpineActor.InertiaMode

class WalkAroundHouseScene: BaseScene("grandpa_walk_around_house") {

    init {
        // With inertia off, moves start and stop without easing.
        actorConfig.inertiaMode = InertiaMode.NO_INERTIA;
        isMiniScene = true
    }

    override fun onStart() {
        spine.distanceScale = 10f
        placeActor(34)
        addCommand(Turn(1))
    }

    override fun onSetup() {
        super.onSetup()
        playUmbrellaAnim()
    }

    override fun onEnter() {
        val d = MoveType.MOVE
        // The first leg goes to node 45 using the "from" turn clips. The second leg, to node 11,
        // uses the plain 0/45/90 clips.
        addCommand(MoveAction(45, d))
        val wait = WaitTracksCommand()
        // Looping waits hold the next transition until the current walk track reaches a loop
        // point.
        wait.setWaitLoop(true)
        addCommand(wait)
        addCommand(ZTransitionLeftRight("walk/0_to_from_45", "all"))
        addCommand(ZTransitionLeftRight("walk/from_45_to_from_90", "all", true))
        addCommand(MoveCycleCommand(2))
        addCommand(ZTransitionLeftRight("walk/from_90_to_from_45", "all"))
        addCommand(ZTransitionLeftRight("walk/from_45_to_0", "all"))

        addCommand(MoveAction(11, d))
        val wait2 = WaitTracksCommand()
        wait2.setWaitLoop(true)
        addCommand(wait2)
        addCommand(ZTransitionLeftRight("walk/0_to_45", "all"))
        addCommand(ZTransitionLeftRight("walk/45_to_90", "all", true))
        addCommand(MoveCycleCommand(2))
        addCommand(ZTransitionLeftRight("walk/90_to_45", "all"))
        addCommand(ZTransitionLeftRight("walk/45_to_0", "all"))
    }

    companion object
}
