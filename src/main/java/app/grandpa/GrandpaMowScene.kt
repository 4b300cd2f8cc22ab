/*
 * Scripts a grandpa lawn-mowing scene as a queue of commands that the scene base class runs one
 * after another. onStart lays out the walk-in, onEnter decides each round whether to keep mowing,
 * turn for a new line, or finish, and the inner command classes do the per-frame work. A value
 * callback gives the mow animation forward speed only during part of its cycle, and MowAction
 * moves the actor by that speed. The rainStarted flag, set from the event bus, and a three-minute
 * limit both end the mowing.
 */
package app.grandpa

import actor.command.DelayCommand
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.MoveAction.MoveType
import actor.command.PlayAnimationAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.StopMoveCommand
import actor.command.WaitDoorCommand
import events.EventBus
import geom.Vec2
import nav.DirectionUtil
import util.Arrays2
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaMowScene: BaseScene("grandpa_mow"), EventBus.EventListener {
    /**
     * Set only by onRainEvent and never cleared here, so once rain arrives every later onEnter and
     * MowAction takes the finishing path.
     */
    private var rainStarted = false
    private var mowerShown = false
    /**
     * Written by MowAction.execute; MowAction compares the walker's x against it to measure how
     * far this stroke has gone.
     */
    private var mowStartPos:Vec2
    /**
     * Written by BeginLineAction; onEnter measures drift along x from it to decide when a line is
     * done and the actor should turn.
     */
    private var lineStartPos:Vec2

    override fun isReady(): Boolean {
        return mapTools.isEnabled && (season() == "summer" || season() == "autumn");
    }

    init {
        mowStartPos = Vec2(0f,0f)
        lineStartPos = Vec2(0f,0f)
    }

    /**
     * Queues an exit in which the actor stops, plays the forgot-something clip, turns, waits at
     * the door and goes home, then waits one second before the queue continues.
     */
    private fun addFinishSteps() {
        addHumanStep()
        if(walkBehavior.isRunning && !human.isBusy) {
            addCommand(StretchAction())
        }
        addCommand(StopMoveCommand())
        addCommand(PlayAnimationAction("mini_scene/forgot_something"))
        addCommand(Turn(1))
        addCommand(WaitDoorCommand())
        addCommand(homeInState)
        addCommand(DelayCommand(1000))
    }
    /**
     * Forward speed for "mow/mow": the track's time is reduced to a fraction of one loop, and
     * speed is nonzero only between about 0.596 and 0.851. For example, trackTime 1.7 with
     * duration 1.0 gives 0.7, which yields walkSpeed*0.4, while 0.3 yields 0. Any other clip gets
     * NaN. Track 0 must be playing, or checkNotNull throws.
     */
    private fun computeMowSpeed(name:String, value:Float):Float {
        val track = checkNotNull(spineObject.state.getCurrent(0))
        val animTime = track.trackTime/track.trackDuration % 1
        return if(name == "mow/mow") {
            if(0.14f/0.235f <= animTime && animTime <= 0.2f/0.235f) spine.walkSpeed*0.4f else 0f
        } else Float.NaN
    }

    private fun setMowerVisible(shown:Boolean) {
        mowerShown = shown
        if(shown) {
            // The same angle rotates the offset and the prop, so the mower keeps its place
            // relative to the hand.
            val rot = -162f
            val offset = Vec2(-7f, 90f).rotate(rot)
            human.attachProp(0, 0, "mower", null, 0f, -1f, offset,
                Vec2(0f), 0f, rot)
        } else {
            human.detachProp("mower")
        }
    }

    /**
     * Leaving mow_finish2 into a diagonal walk plays a rotation clip first. Any other target from
     * mow_finish2 returns null instead of falling back to the base rules.
     */
    override fun resolveTransition(cur: String, next: String): Array<String>? {
        if(cur == "mow/mow_finish2") {
            if(next == "walk/diagonal_walk_45") {
                return arrayOf("rotation_walk/0_to_45")
            } else if(next == "walk/diagonal_walk_from_45") {
                return arrayOf("rotation_walk/0_to_back45")
            } else {
                return null
            }
        }
        return super.resolveTransition(cur, next)
    }

    override fun onEnter() {
        val isMowing = Arrays2.stringSet("mow/mow").contains(spine.animationNames[0])
        // 3*60 seconds is the time limit that MowAction.update also checks, so rain or a timeout
        // ends the scene here.
        if(rainStarted || elapsedSeconds > 3*60) {
            addCommand(PlayAnimationAction("mow/mow_finish2"))
            addCommand(ShowMowerAction(true))
            addCommand(PoseAction(2))
            addCommand(WaitDoorCommand())
            addCommand(homeInState)
            addCommand(FinishCommand())
        } else {
            // The sweat chance drops as the walk progresses. At progress 0.75, sqrt(0.25) = 0.5,
            // so about half of the rounds sweat; at progress 1 no round does.
            val isHot = random.nextFloat() < sqrt(1-walkBehavior.progress())

            if(isMowing) {
                // Signed x distance since the last BeginLineAction. More than 125 units to the
                // right turns one way, more than 125 to the left turns the other, and anything
                // shorter keeps mowing the same line.
                val distWalked = (walker.worldX - lineStartPos.toFloatArray()[0])
                if(distWalked > 0 && abs(distWalked) > 500f*0.25f) {
                    if(isHot) addCommand(PlayAnimationAction("mow/mow_sweat"))
                    addCommand(Turn(1))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                    return
                } else if(distWalked < 0 && abs(distWalked) > 500f*0.25f) {
                    if(isHot) addCommand(PlayAnimationAction("mow/mow_sweat"))
                    addCommand(Turn(2))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                    return
                } else {
                    if (isHot) {
                        // When hot, the 150-unit stroke is split into 75 + 75 so the sweat clip
                        // plays midway.
                        addCommand(MowAction(150/2))
                        addCommand(PlayAnimationAction("mow/mow_sweat"))
                        addCommand(MowAction(150/2))
                    } else {
                        addCommand(MowAction(150))
                    }
                }
            } else {
                addCommand(ShowMowerAction(false))
                addCommand(PlayAnimationAction("mow/mow_start2"))
                addCommand(BeginLineAction())
                if (isHot) {
                    addCommand(MowAction(150/2))
                    addCommand(PlayAnimationAction("mow/mow_sweat"))
                    addCommand(MowAction(150/2))
                } else {
                    addCommand(MowAction(150))
                }

            }
        }
    }

    override fun getTransitionDuration(cur:String, next:String):Float {
        // Leaving mow_finish2 blends in 0.1 s and entering mow_start2 cuts in with no blend.
        if(Arrays2.stringSet("mow/mow_finish2").contains(cur)) {
            return 0.1f
        } else if(Arrays2.stringSet("mow/mow_start2").contains(next)) {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun onSetup() {
        super.onSetup()
        loadSkeleton("mower", "animation", 1f)
    }

    override fun onEvent(e:Any?) {
        // Any event that is not an EventBus.Event fails this cast.
        onRainEvent(e as EventBus.Event)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            rainStarted = true
        }
    }

    override fun getRotationAnim(walkAnim:String, left:Boolean):String? {
        return when(walkAnim) {
            "mini_scene/forgot_something",
            "mow/mow_finish2" -> if(left) "rotation/0" else null

            "mow/mow",
            "mow/mow_sweat" -> if(left) "mow/rotation" else null

            else -> super.getRotationAnim(walkAnim, left)
        }
    }

    override fun onStart() {
        human.setReady(true)
        spine.setValueCallback { a, v -> computeMowSpeed(a, v) }
        // The spawn offset is the vector from node 2 to node 0, scaled by a random 0.4 to 0.6. For
        // example, a gap of 200 with r0 = 0.5 gives 100.
        var offset = nav.nodeAt(0).position().minus(nav.nodeAt(2).position())
        val r0 = random.nextFloat()
        offset = offset.times(0.4f + 0.2f*r0)
        // With flag 1 the actor is placed directly at the offset facing direction 2. Otherwise it
        // walks there, and one start in five first queues the finish steps.
        if(hasFlag(1)) {
            spawnWithOffset(0, offset.x())
            direction = 2
        } else {
            if(random.nextInt(5) == 0) {
                addFinishSteps()
            }
            addCommand(ShowMowerAction(true))
            addHumanStep()
            if(walkBehavior.isRunning && !human.isBusy) {
                addCommand(StretchAction())
            }
            val ma0 = MoveAction(0, MoveType.MOVE_OFFSET)
            ma0.offset = Vec2(offset.x())
            addCommand(ma0)
            addCommand(Turn(2))
        }
        super.onStart()
        // Subscribes only after super.onStart, and onExit unsubscribes before removing the mower.
        eventBus.subscribe("rain", this)
    }

    override fun onExit() {
        super.onExit()
        eventBus.unsubscribe(this)
        setMowerVisible(false)
    }

    override fun onUpdate(time: Long) {
        super.onUpdate(time)
    }

    inner class ShowMowerAction(private val b:Boolean): ScriptCommand() {
        override fun execute() {
            setMowerVisible(b)
            finish()
        }

        override fun describe(): String {
            return "showMower"
        }

    }

    /**
     * Never finishes in execute; it finishes in update after rain, after the time limit, or once
     * the walker is count units from where the stroke began, on either side.
     */
    inner class MowAction(private val count:Int): ScriptCommand() {
        private val description = "mows(" + count + ")"
        override fun execute() {
            mowStartPos = worldPosition;
            activityMixer.playOn(0, "mow/mow", true)
        }

        override fun describe(): String {
            return description
        }

        override fun update(dt: Float) {
            // Moves along the facing direction at the clip's current track speed. The speed limit
            // argument is maxSpeed while moving and 6 while the speed is 0.
            var offset = DirectionUtil.stepFor(direction)
            var speed = spine.currentTrackSpeed
            val schange = if(speed > 0) actorConfig.maxSpeed() else 6f
            actorConfig.moveBy(Vec2(offset*speed, 0f), schange, dt)
            val dx2 = walker.worldX - mowStartPos.toFloatArray()[0]
            if(rainStarted || elapsedSeconds > 3*60 || abs(dx2) >= count) {
                finish()
                return
            }
        }
    }

    inner class BeginLineAction(): ScriptCommand() {
        override fun execute() {
            lineStartPos = worldPosition
            finish()
        }

        override fun describe(): String {
            return "beginLine"
        }

    }

    companion object
}
