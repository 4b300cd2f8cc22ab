/*
 * Stages a scene in which grandpa feeds the dog, by queuing barriers, animations, callbacks and
 * movement onto landscape scripts. GoStateFactory builds grandpa's script that walks him to the
 * feed spot and joins the dog's script, FeedStateFactory builds the dog's task that sits it down,
 * and DogWalk marks the spot beside the feed spot. The fields facing, quickMeal, mode and scale
 * are shared by all of these: facing and scale decide where the targets sit, and quickMeal and
 * mode decide which sequence playFeedPhase and playOnModeDispatch queue. GoStateFactory and
 * DogWalk read facing when they are constructed, so rollState has to run before they are built, or
 * the default facing of 1 is used. finishFeed ends a script, and dispose hides the sausage sprite.
 */
package app.scene2

import animal.CatPose
import animal.GoToTargetActivity
import app.commands.WalkToTargetCommand
import app.dog.Dog
import app.dog.DogBase
import app.dog.DogPoseChangeAction
import app.grandpa.BaseScene
import app.grandpa.GrandpaActor
import app.level.Level
import actor.command.BarrierCommand
import actor.command.ExitCommand
import actor.command.ExtractAiCommand
import actor.command.MoveAction
import actor.command.PlayAnimationAction
import actor.command.SetAttachmentCommand
import actor.command.SetModeCommand
import actor.command.StayCommand
import collection.Playlist
import dogstate.WaitState
import geom.Vec2
import kotlin.random.Random
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import nav.DirectionUtil
import script.ActivityEvent
import village.map.VillageLevel
import village.BaseTarget
import village.ExitTarget
import village.IdleAction
import village.spine.LandscapeScript
import village.ScriptTarget
import rs.lib.mp.spine.SpineTrackEntry

abstract class DogFeedActivity(
    val activityId: String,
    val grandpa: GrandpaActor,
    val dog: Dog
) : GrandpaDogActivity(grandpa, dog) {

    /**
     * playFeedPhase and playOnModeDispatch branch on this value: FEED leads to planFeed and
     * playDogPetting, SAUSAGE to playSausageTurn and playOnMode, and SAUSAGE_PACK to playDogWin
     * and playSosiskis2.
     */
    protected enum class FeedMode { FEED, SAUSAGE, SAUSAGE_PACK }

    inner class GoStateFactory : BaseTarget() {
        init {
            setSpotIndex(getFeedAnimIndex())
            // Z offset is the ground Z of the dog's village level minus the second coordinate of
            // the chosen spot; for example, a ground of 10 and a spot coordinate of 4 give an
            // offset of 6.
            setZOffset(getSpot().getGroundZ() - getVillage().getSpots().getSpot(getSpotIndex()).getPosition().coords()[1])
            direction = facing
            setStrict(true)
        }

        inner class GoState : BaseScene("go") {
            override fun onEnter() {
                // If grandpa or the dog has already left this activity, grandpa walks strictly to
                // an idle target and exits instead of joining.
                if (!grandpa.isInActivity(activityId) || !dog.isInActivity(activityId)) {
                    val target: ScriptTarget = IdleAction()
                    target.setStrict(true)
                    addScript(WalkToTargetCommand(target))
                    addCommand(ExitCommand())
                    return
                }
                // While the dog is still awaiting this same activity, grandpa only scratches his
                // head, and goSitDog is not reached on this entry.
                if (dog.getAwaitedActivityId() == activityId) {
                    playAnim("mini_scene/scratch_head")
                    return
                }
                goSitDog()
            }

            private fun goSitDog() {
                addScript(ActivityEvent.Join(dog.getCurrentScript()))
                // The activity is entered through a callback, so it happens only after the queued
                // join of the dog's current script.
                addCallback { enterActivity(this@DogFeedActivity) }
            }

            override fun onUpdate() {
                grandpa.update()
            }

            /**
             * Returns false for every base animation.
             */
            override fun isPlainWalkAnim(baseAnim: String): Boolean = false
        }

        override fun buildScript(): ActivityEvent = GoState()
    }

    inner class FeedStateFactory : BaseTarget() {
        inner class FeedStateTask(private val activity: DogFeedActivity) : DogBase() {
            override fun onEnter() {
                // When both actors are in the activity but grandpa's current activity is a
                // different one, the dog waits. When either actor is out of the activity, the task
                // finishes.
                if (activity.grandpa.isInActivity(activity.activityId) && getDog().isInActivity(activity.activityId)) {
                    if (activity.grandpa.getCurrentActivityId() != activity.activityId) {
                        setState(WaitState())
                    }
                } else {
                    finish()
                }
            }

            override fun onUpdate() {
                // With flag bit 1 set, the dog is placed in SIT at once, put on the DogWalk target
                // and updated. Otherwise the pose change is queued, and the update runs as a
                // callback after it.
                if ((flags and 1u) != 0u) {
                    getDog().placeInPose(CatPose.SIT)
                    DogWalk().applyTo(getDog())
                    getDog().update()
                } else {
                    addCommand(DogPoseChangeAction(CatPose.SIT))
                    addCallback { getDog().update() }
                }
            }

            override fun detachSprite() {
                // Detaching the sprite stops all of the dog's running actions.
                getDog().stopActions()
            }
        }

        override fun buildScript(): ActivityEvent = FeedStateTask(this@DogFeedActivity)
    }

    private class SausageChainMove(
        private val dog: Dog,
        dst: Vec2
    ) : MoveAction(0, MoveAction.MoveType.MOVE_OFFSET) {

        private var track: SpineTrackEntry? = null

        init {
            // The move is an offset from the position of spot 0 to dst; for example, dst (500, 20)
            // with spot 0 at (100, 20) gives an offset of (400, 0).
            setOffset(dst.sub(dog.getVillage().getSpots().getSpot(0).getPosition()))
        }

        override fun onStart() {
            dog.setMoveAnim("run")
            // The sausage chain animation goes on track 3, alongside the run move animation,
            // before the base move starts.
            track = scene.getAnimator()
                .play(3, AnimationParams("run/tracks/sausage_chain", true))
            super.onStart()
        }

        override fun onFinish() {
            super.onFinish()
            // The off animation replaces the chain on that same track 3, with looping off.
            dog.spine.state.setAnimation(3, "run/tracks/sausage_chain_off", false)
        }
    }

    /**
     * X is the feed spot's X shifted by scale along toSign(facing); for example, spot X 300, sign
     * -1 and scale 40 give 260.
     */
    inner class DogWalk : ScriptTarget(
        getVillage().getSpots().getSpot(getFeedAnimIndex()).getPosition().coords()[0] + DirectionUtil.toSign(facing) * scale,
        getTerrain()
    ) {
        init {
            // The dog faces the flipped value of facing, and its Z sits one unit below the ground,
            // the same as lowerDog.
            direction = DirectionUtil.flip(facing)
            setStrict(true)
            setExact(true)
            setZ(getSpot().getGroundZ() - 1.0f)
        }
    }

    inner class WhistleSoundAnimation(animName: String) : PlayAnimationAction(animName) {
        init {
            // Only the "snd" event plays the double whistle, at volume 1.5; every other event is
            // ignored.
            setOnEvent { event ->
                when (event) {
                    "snd" -> {
                        scene.soundPlayer.play("village/whistle_double.ogg", volume = 1.5f)
                        return@setOnEvent
                    }
                    else -> return@setOnEvent
                }
            }
        }
    }

    /**
     * Horizontal distance from the feed spot to DogWalk; at the default of 0 the two X positions
     * coincide.
     */
    var scale: Float = 0.0f
    protected var inPlace: Boolean = false
    /**
     * Set by rollState. When true, planFeed queues the asking animation first and playDogPetting
     * queues a pause first.
     */
    private var quickMeal: Boolean = false
    /**
     * rollState sets this to 1 or 2; getFeedAnimIndex picks its first index only for 2.
     */
    var facing: Int = 1
        private set
    protected var mode: FeedMode = FeedMode.FEED
    /**
     * Created with the activity; its visibility is changed by updateSausageVisibility,
     * positionSausage and dispose.
     */
    private val sausageSprite: SpineActor = getVillage().spineTasks.createSpine("grandpa", "sosiska", "grandpa", "animation", 0.78124994f)

    companion object {
        // Where the sausage is held, relative to grandpa
        private val sausageOffset: Vec2 = Vec2(75.0f, 15.0f)
    }

    private fun playAskingAnimation(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        landscape.playSharedAnim("grandpa/stick_play/asking")
    }

    private fun playBigSausage(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        landscape.addCommand(PlayAnimationAction("grandpa/eat/big_sausage_start"))
        // The sausage attachment goes into the dog's mouth between the start animation and the end
        // animation, whose every frame then updates visibility.
        landscape.addCallback { setSausageInMouth() }
        val action = PlayAnimationAction("grandpa/eat/big_sausage_end")
        action.setOnFrame { updateSausageVisibility(landscape) }
        landscape.addCommand(action)
    }

    private fun setSausageInMouth() {
        dog.setMouthVisible(false)
        dog.spine.setAttachment("mouth", "Dog_profile/sausage_1")
    }

    private fun updateSausageVisibility(landscape: LandscapeScript) {
        // checkNotNull throws IllegalStateException if track 0 has no entry.
        val entry = checkNotNull(landscape.getAnimator().trackEntries[0])
        // The sausage changes hands at frame 20 (30 frames per second)
        val frame = (entry.trackTime * 30.0f).toInt()
        // For example, trackTime 0.5 gives frame 15, so the sprite shows and the mouth is hidden;
        // trackTime 0.7 gives frame 21, which swaps them.
        sausageSprite.isVisible = frame < 20
        dog.setMouthVisible(frame >= 20)
    }

    private fun planFeed(landscape: LandscapeScript) {
        if (quickMeal) {
            playAskingAnimation(landscape)
        }
        playBigSausage(landscape)
        landscape.addCommand(BarrierCommand())
        // The dog is lowered just before the shared pet animation, after the sausage sequence.
        landscape.addCallback { lowerDog() }
        landscape.playSharedAnim("human/pet/pet_1")
    }

    private fun lowerDog() {
        dog.worldZ = getSpotZ() - 1.0f
    }

    private fun raiseDog() {
        dog.worldZ = getSpotZ() + 1.0f
    }

    private fun resetDogZ() {
        dog.worldZ = getSpotZ()
    }

    private fun playSausageTurn(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        landscape.playAnim("grandpa/eat/one_sosiska_turn")
        landscape.addCallback { playSosiskaTurnEnd(landscape) }
    }

    private fun playSosiskaTurnEnd(landscape: LandscapeScript) {
        // Puts the sausage attachment on the mouth, switches the mouth type, turns the dog round
        // and clears its base animation, then sends it running to an exit target.
        landscape.insertCommand(SetAttachmentCommand("mouth", "sosiska"))
        dog.setMode(Dog.MouthType.SAUSAGE)
        dog.direction = DirectionUtil.flip(dog.direction)
        dog.setBaseAnim("")
        val action = GoToTargetActivity(ExitTarget(dog))
        action.setActivityName("run")
        landscape.insertScript(action)
    }

    private fun playDogWin(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        landscape.playAnim("grandpa/eat/dog_win")
        landscape.addCallback { dogLeaveViewport(landscape) }
    }

    private fun dogLeaveViewport(landscape: LandscapeScript) {
        dog.direction = DirectionUtil.flip(dog.direction)
        dog.setBaseAnim("")
        // After the flip, the dog jumps 180 units along its new direction; for example, X 400 with
        // sign -1 becomes 220. From there it makes a chain move to the off-viewport X at its
        // current Z.
        dog.worldX = dog.worldX + DirectionUtil.toSign(dog.direction) * 180.0f
        landscape.insertCommand(
            SausageChainMove(
                dog,
                Vec2(
                    dog.getOffViewportWorldX(dog.direction),
                    dog.worldZ
                )
            )
        )
    }

    private fun pause(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        // A barrier, then a wait of 1000.
        landscape.addWait(1000L)
    }

    private fun playSosiskaPlan(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        landscape.playAnim("dog/eat/sosiska")
        landscape.addCallback { positionSausage() }
        landscape.addCommand(StayCommand(false))
    }

    private fun positionSausage() {
        // The offset is mirrored by facing: a sign of +1 gives (+75, +15) from grandpa's position,
        // and -1 gives (-75, +15).
        sausageSprite.worldPositionXZ = grandpa.worldPositionXZ.add(
            Vec2(
                DirectionUtil.toSign(facing) * sausageOffset.coords()[0],
                sausageOffset.coords()[1]
            )
        )
        sausageSprite.isVisible = true
    }

    private fun playDogPetting(landscape: LandscapeScript) {
        if (quickMeal) {
            pause(landscape)
        }
        playSosiskaPlan(landscape)
        landscape.addCommand(BarrierCommand())
        landscape.playAnim("dog/stick_play/pet_1")
    }

    protected fun playOnMode(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        landscape.addCommand(StayCommand(false))
        landscape.playAnim("dog/eat/sosiskis")
    }

    private fun playSosiskis2(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        landscape.addCommand(StayCommand(false))
        landscape.playAnim("dog/eat/sosiskis2")
    }

    fun getSpot(): VillageLevel {
        // The level is looked up from the dog's terrain, so every spot and Z in this class follows
        // where the dog is.
        return getLevels().getVillageLevel(getTerrain())
    }

    fun getTerrain(): Level.LevelId {
        return dog.getTerrain()
    }

    /**
     * Returns a spot index for each location kind, with the choice decided by facing; for example,
     * BENCH gives 45 with facing 2 and 25 otherwise. Any other terrain gives 0.
     */
    protected fun getFeedAnimIndex(): Int {
        val terrain = getTerrain()
        if (terrain == VillageLevel.LocationKind.ROAD) {
            return if (facing == 2) 23 else 1
        } else if (terrain == VillageLevel.LocationKind.TREE) {
            return if (facing == 2) 8 else 49
        } else if (terrain == VillageLevel.LocationKind.BENCH) {
            return if (facing == 2) 45 else 25
        } else if (terrain == VillageLevel.LocationKind.BACKYARD) {
            return if (facing == 2) 11 else 30
        }
        return 0
    }

    fun getFeedX(): Float {
        return getSpotMap().getSpot(getFeedAnimIndex()).getPosition().coords()[0]
    }

    fun getSpotZ(): Float {
        return getLevels().getLevel(getTerrain()).getGroundZ()
    }

    fun rollState() {
        // The two facings are equally likely, and quickMeal is true about half the time.
        facing = if (Random.nextBoolean()) 1 else 2
        quickMeal = Random.nextFloat() < 0.5f
    }

    protected fun pickRandomMode(): FeedMode {
        // Passes each of the three modes to Playlist with the same weight of 0.5 and returns its
        // next().
        return Playlist(
            arrayOf(
                0.5f to FeedMode.FEED,
                0.5f to FeedMode.SAUSAGE,
                0.5f to FeedMode.SAUSAGE_PACK
            )
        ).next()
    }

    override fun dispose() {
        super.dispose()
        // The sausage sprite is hidden after the base disposal.
        sausageSprite.isVisible = false
    }

    protected fun playFeedPhase(landscape: LandscapeScript) {
        // FEED leaves the dog's Z alone. The sausage modes raise the dog before their sequence and
        // queue a reset to ground Z after it.
        if (mode == FeedMode.FEED) {
            planFeed(landscape)
            return
        }
        landscape.addCallback { raiseDog() }
        if (mode == FeedMode.SAUSAGE) {
            playSausageTurn(landscape)
        } else {
            playDogWin(landscape)
        }
        landscape.addCallback { resetDogZ() }
    }

    protected fun idleWalk(dog: DogBase) {
        // Does nothing when flag bit 1 is set. Otherwise it waits, stands the dog up, switches it
        // to walk mode and sends it to DogWalk.
        if ((dog.flags and 1u) != 0u) return
        dog.addWait(1000L)
        dog.pose = CatPose.STAND
        dog.addCommand(SetModeCommand("walk"))
        dog.addScript(GoToTargetActivity(DogWalk()))
    }

    protected fun playOnModeDispatch(landscape: LandscapeScript) {
        if (mode == FeedMode.FEED) {
            playDogPetting(landscape)
            return
        }
        if (mode == FeedMode.SAUSAGE) {
            playOnMode(landscape)
            return
        }
        playSosiskis2(landscape)
    }

    protected fun playWhistle(landscape: LandscapeScript) {
        landscape.addCommand(StayCommand(false))
        // StayCommand is always queued, but the whistle animation is queued only when flag bit 1
        // is clear.
        if ((landscape.flags and 1u) == 0u) {
            landscape.addCommand(WhistleSoundAnimation("dog/whistle"))
        }
    }

    protected fun finishFeed(landscape: LandscapeScript) {
        landscape.addCommand(BarrierCommand())
        // Only an actor named "grandpa" gets the extra StayCommand.
        if (landscape.actor.name == "grandpa") {
            landscape.addCommand(StayCommand(false))
        }
        // clearTracks is called directly when finishFeed runs, not queued like the commands around
        // it.
        landscape.getAnimator().clearTracks()
        landscape.addCommand(ExtractAiCommand())
    }

    /** Where grandpa goes to start the scene; there its script leads him to the dog ([GoStateFactory]). */
    fun TargetSpot(): ScriptTarget = GoStateFactory()
}
