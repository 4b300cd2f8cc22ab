/*
 * Runs a fetch game between grandpa and the dog on top of DogFeedActivity, driven by two per-turn
 * builders that each advance step and queue commands onto one actor's script. onStepEven rolls the
 * shared round flags (mode, forced release, pet, run failure, stop), and both builders then read
 * them, so the two sides replay the same round. The stick is a separate spine, pivot, whose
 * visibility the pickup and drop animations flip frame by frame. When a round sets isStopped, both
 * builders queue their finishing work after that round's clips.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.PlayAnimationAction
import actor.command.StayCommand
import app.dog.Dog
import app.dog.DogBase
import app.grandpa.BaseScene
import app.grandpa.GrandpaActor
import geom.Vec2
import kotlin.random.Random
import landscape.spine.SpineActor
import nav.DebugFlags
import nav.DirectionUtil
import rs.core.severe
import village.ScriptSpineActor
import village.VillageSpines

class StickPlayScript(grandpa: GrandpaActor, dog: Dog) : DogFeedActivity("play_dog_stick", grandpa, dog) {
    /**
     * True when the previous round ended in a forced release, so the next round skips the pickup
     * and waiting_2 clips.
     */
    private var keepStick = false
    private var forcedRelease = false
    private var runFail = false
    private var petDog = false
    private var hasExtraAction = false
    /** Set when the game ends with this round. */
    private var isStopped = false
    /**
     * Stick spine placed by placePivot and shown or hidden by the frame callbacks in the two
     * animation classes below.
     */
    val pivot: SpineActor = villageLandscape.spineTasks.createSpine("grandpa", "stick", "grandpa", "animation", 0.78124994f)
    private var stickMode = StickPlayMode.IDLE

    init {
        setScale(baseDistance)
    }

    enum class StickPlayMode {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK
    }

    companion object {
        private val baseDistance = 120f
        private val baseHeight = 517f
        private val grabOffset = Vec2(55f, 2f)

        /**
         * Exposes baseDistance (120) to callers outside the class.
         */
        fun distance(): Float = baseDistance
    }

    private fun buildGrandpaActions(s: ScriptSpineActor) {
        // A forced release replaces the drop and pet clips entirely and leaves the pivot's
        // visibility untouched.
        if (forcedRelease) {
            s.addCommand(BarrierCommand())
            s.addPlayAnimationBlendless("grandpa/stick_play/forced_stick_release")
            return
        }
        s.addCommand(DropStickAnimation())
        if (petDog) {
            s.addCommand(BarrierCommand())
            // Lowers the dog's worldZ by one during the pet clip and restores it to spotZ
            // afterwards.
            s.addCallback { dog.worldZ = spotZ - 1 }
            s.addPlayAnimationBlendless("human/pet/pet_1")
            s.addCallback { dog.worldZ = spotZ }
        }
    }

    private fun buildDogActions(s: ScriptSpineActor) {
        if (forcedRelease) {
            s.addCommand(BarrierCommand())
            // Attaches the dog to grandpa at offset -106 for the forced release clip, then
            // switches to following it.
            s.addCallback { grandpa.attachActor(dog, -103f - 3f) }
            s.addPlayAnimation("dog/stick_play/forced_stick_release")
            s.addCallback { grandpa.followActor(dog) }
            return
        }
        if (petDog) {
            s.addCommand(BarrierCommand())
            s.addPlayAnimation("dog/stick_play/pet_1")
        }
    }

    /**
     * The stick sits 2 units past spotZ and 55 units from feedX, scaled by the facing's y
     * component; a component of -1, for example, puts it at feedX - 55.
     */
    private fun pivotPosition(): Vec2 = Vec2(
        x = feedX + DirectionUtil.yComponent(facing) * grabOffset.values[0],
        y = spotZ + grabOffset.values[1]
    )

    fun placePivot() {
        pivot.setWorldPositionXZ(pivotPosition())
        pivot.setVisible(true)
    }

    override fun onGrandpaScript(s: ScriptSpineActor) {
        require(s is BaseScene)
        advanceStep(step + 1)
        // The first turn only whistles; the mode switch starts on the second turn.
        if (stepIndex == 0) {
            playWhistle(s)
            return
        }
        when (stickMode) {
            StickPlayMode.THROW_BRING_BACK -> {
                s.addCommand(StayCommand(false))
                s.addCommand(BarrierCommand())
                if (!keepStick) s.addCommand(PickupStickAnimation("dog/stick_play/pickup_stick"))
                s.addPlayAnimationBlendless("dog/stick_play/throw_stick")
                // Random.nextBoolean picks one of the two idle clips with equal odds.
                s.addCommand(PlayAnimationAction(if (Random.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
                buildDogActions(s)
            }

            StickPlayMode.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.addCommand(BarrierCommand())
                if (!keepStick) s.addCommand(PickupStickAnimation("dog/stick_play/pickup_stick"))
                s.addPlayAnimation("dog/stick_play/throw_stick_fake")
                s.addCommand(PlayAnimationAction("dog/stick_play/laugh"))
                s.addCommand(StayCommand(false))
                s.addCommand(BarrierCommand())
                s.addPlayAnimationBlendless("dog/stick_play/throw_stick")
                s.addPlayAnimationBlendless("dog/stick_play/happy")
                buildDogActions(s)
            }

            StickPlayMode.IDLE -> Unit
        }
        // A stopped round first queues playOnMode when onStepEven set hasExtraAction, then always
        // finishes the activity.
        if (isStopped) {
            if (hasExtraAction) {
                playOnMode(s)
            }
            finishFeed(s)
        }
    }

    override fun onDogScript(s: ScriptSpineActor) {
        // severe runs only to build the failure message when s is not a DogBase.
        require(s is DogBase) { severe("not ScriptDog, s=$s") }
        advanceStep(step + 1)
        if (stepIndex == 0) {
            idleWalk(s)
            return
        }
        when (stickMode) {
            StickPlayMode.THROW_BRING_BACK -> {
                s.addCommand(BarrierCommand())
                s.addPlayAnimation("grandpa/stick_play/pickup_stick")
                if (!keepStick) s.addPlayAnimation("grandpa/stick_play/waiting_2")
                // runFail replaces the fetch and return clips with the failing run.
                if (runFail) {
                    s.addPlayAnimation("grandpa/stick_play/run_for_stick_fail")
                } else {
                    s.addPlayAnimation("grandpa/stick_play/run_for_stick")
                    s.addPlayAnimation("grandpa/stick_play/run_back_with_stick")
                }
                buildGrandpaActions(s)
            }

            StickPlayMode.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.addCommand(BarrierCommand())
                s.addPlayAnimationBlendless("grandpa/stick_play/default_to_waiting")
                if (!keepStick) s.addPlayAnimation("grandpa/stick_play/waiting_2")
                s.addPlayAnimationBlendless("grandpa/stick_play/run_for_nothing")
                s.addPlayAnimationBlendless("grandpa/stick_play/angry_for_nothing")
                s.addCommand(BarrierCommand())
                s.addPlayAnimationBlendless("grandpa/stick_play/jump_bite_stick")
                s.addPlayAnimationBlendless("grandpa/stick_play/jump_bite_stick_back_fast")
                buildGrandpaActions(s)
            }

            StickPlayMode.IDLE -> Unit
        }
        if (isStopped) {
            if (hasExtraAction) {
                // Counterpart to the playOnMode call, on the other actor's script.
                playFeedPhase(s)
            }
            finishFeed(s)
        }
    }

    override fun onStepEven() {
        // This runs before this round's forcedRelease roll, so keepStick carries the previous
        // round's value; after an IDLE round it stays unchanged.
        if (stickMode != StickPlayMode.IDLE) {
            keepStick = forcedRelease
        }
        // Simple mode returns before the pet and stop rolls, so petDog, isStopped and
        // hasExtraAction keep whatever values they already had.
        if (DebugFlags.simpleMode) {
            stickMode = StickPlayMode.THROW_BRING_BACK
            forcedRelease = false
            runFail = false
            return
        }
        val r = Random
        // THROW_BRING_BACK is chosen 70% of the time and the fake throw 30%.
        stickMode = if (r.nextFloat() < 0.7f) StickPlayMode.THROW_BRING_BACK else StickPlayMode.FAKE_THROW_JUMP_CATCH_BRING_BACK
        forcedRelease = r.nextFloat() < 0.3f
        // Petting never follows a forced release; counting the extra 25% roll below, a round
        // without a forced release pets with chance 0.3 + 0.7 × 0.25 = 0.475.
        petDog = !forcedRelease && r.nextFloat() < 0.3f
        runFail = r.nextFloat() < 0.3f
        // This roll ends the game: it forces a pet and marks the round stopped. Only when
        // stepIndex exceeds 3 may it add one extra action with a freshly picked mode.
        if (!forcedRelease && r.nextFloat() < 0.25f) {
            petDog = true
            isStopped = true
            hasExtraAction = stepIndex > 3 && r.nextFloat() < 0.5f
            if (hasExtraAction) mode = pickRandomMode()
        }
    }

    inner class DropStickAnimation() : PlayAnimationAction("grandpa/stick_play/drop_stick") {
        init {
            setOnFrame {
                val trackEntry = scene.spine.trackEntries[0] ?: error("Required value was null.")
                // Track time in seconds times 30 gives a frame index; 0.7 s gives 21, the first
                // frame on which the stick shows.
                val i = (trackEntry.trackTime * 30f).toInt()
                pivot.setVisible(i > 20)
            }
        }
    }

    private inner class PickupStickAnimation(animName: String) : PlayAnimationAction(animName) {
        init {
            setOnFrame {
                // error throws IllegalStateException if track 0 has no entry.
                val trackEntry = scene.spine.trackEntries[0] ?: error("Required value was null.")
                val i = (trackEntry.trackTime * 30f).toInt()
                // The stick shows only before frame 20; at 0.5 s (frame 15) it still shows, and
                // from about 0.667 s on it is hidden.
                pivot.setVisible(i < 20)
            }
        }
    }

    /** Puts the stick by the feed spot before grandpa walks there ([placePivot]). */
    fun prepareStick() = placePivot()
}
