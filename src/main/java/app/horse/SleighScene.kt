/*
 * A horse script whose integer start type picks how the horse enters and what it does next. Types
 * 0 and 1 run in from a screen edge. Types 2–5 pull a cart (2, 3) or a sleigh (4, 5) across the
 * screen, with the grandpa and horse skeletons attached to the vehicle. Types 6 and 7 use the wide
 * route. onSetup loads the vehicle skeleton, onStart places the actor and queues the entry
 * commands, onEnter queues idle behaviour for non-vehicle types, onUpdate keeps the vehicle on the
 * actor each frame, and onStop detaches and disposes the vehicle.
 */
package app.horse

import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.StartMoveCommand
import actor.command.StopMoveCommand
import actor.command.DelayCommand
import animal.WalkBehavior.TurnActivity
import app.grandpa.GrandpaActor
import collection.MathUtils
import collection.Playlist
import geom.Vec2
import landscape.spine.SpineActor
import nav.DebugFlags
import nav.DirectionUtil
import rs.core.p
import kotlin.math.max
import kotlin.random.nextInt

class SleighScene(private var startType: Int) : HorseScript() {
    /**
     * Set only for start types 2–5, once the skeleton is loaded in onSetup; it stays null
     * otherwise, so every use is null-safe.
     */
    private var vehicle: SpineActor? = null
    /**
     * True for start types 6 and 7; it selects the wide point list below, the wide route and the
     * wide pose ids in onEnter.
     */
    private val isWideVariant = listOf(6, 7).contains(startType)

    /**
     * Point ids on the chosen nav route, used as pose targets and looked up with nav.getPoint;
     * onStart relies on their order, reading the second entry, the second-to-last and the last.
     */
    private val animIndices = if (isWideVariant)
        arrayOf(15, 29,30,31,37,38,39)
    else
        arrayOf(5, 0, 23, 1, 21)


    companion object {
        // Runs when the cart skeleton has loaded: it shows it, tints its shadow and picks one of
        // three skins at random. It then loops the default animation, plays the sleigh idle clip,
        // makes the scene finish when that actor finishes, and mounts the grandpa and horse on the
        // cart.
        private fun onCartSpawned(scene: SleighScene, it: SpineActor) {
            it.setVisible(true)
            scene.applyShadowColor(it)
            it.spine.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random())
            it.spine.setAnimation(0, "default", true)
            scene.container.addChild(it)
            scene.sleigh.playAnimation("sleigh/idle")
            scene.sleigh.setFinishCallback {
                onCartFinished(scene)
            }
            scene.attachGrandpa(it, -150f, -500f, 1f)
            scene.attachHorse(it)
        }

        private fun onCartFinished(scene: SleighScene) {
            scene.finish()
        }

        // Same as the cart callback but with no skin choice, and the grandpa is mounted at -200
        // with a 0.75 scale factor instead of -150 and 1.
        private fun onSleighSpawned(scene: SleighScene, it: SpineActor) {
            it.setVisible(true)
            scene.applyShadowColor(it)
            it.spine.setAnimation(0, "default", true)
            scene.container.addChild(it)
            scene.sleigh.playAnimation("sleigh/idle")
            scene.sleigh.setFinishCallback {
                onSleighFinished(scene)
            }
            scene.attachGrandpa(it, -200f, -500f, .75f)
            scene.attachHorse(it)
        }

        private fun onSleighFinished(scene: SleighScene) {
            scene.finish()
        }
    }

    /**
     * Read from config on each access, so it always reflects the current config's grandpa actor.
     */
    private val sleigh: GrandpaActor
        get() = config.grandpa

    /**
     * Covers start types 2, 3, 4 and 5, the same range for which onSetup loads a vehicle.
     */
    fun isCartOrSleigh(): Boolean {
        return 2 <= this.startType && this.startType < 6
    }

    private var pose: String? = null

    fun setPose(pose: String?) {
        this.pose = pose
    }

    /**
     * Queues seven right/left round trips, each step followed by a pause drawn from [2000, 10000)
     * ms, then a pasture stop, for 29 commands in all.
     */
    private fun queueRandomWalks() {
        repeat(7) {
            this.command(WalkRightStep())
            this.command(DelayCommand(random().nextLong(2000, 10000)))
            this.command(WalkLeftStep())
            this.command(DelayCommand(random().nextLong(2000, 10000)))
        }
        this.command(WalkPastureStop())
    }

    override fun onEnter() {
        // Vehicle types queue all their commands in onStart and end with FinishCommand, so no idle
        // behaviour is added here.
        if (2 <= this.startType && this.startType < 6) return

        // After more than two minutes the horse turns, runs to a fixed pose point (32 on the wide
        // route, 22 otherwise) and finishes the script.
        if (elapsedSeconds > 120) {
            this.command(TurnActivity(2))
            this.command(SetModeCommand("run"))
            if (isWideVariant)
                this.command(PoseAction(32))
            else
                this.command(PoseAction(22))
            this.command(FinishCommand())
            return
        }

        // Weighted choice among pose, random walks and kicking, with the pose given weight 2 and
        // the other two weight 1 each.
        when (Playlist(Pair(2f, 0), Pair(1f, 1), Pair(1f, 2))()) {

            0 -> {
                // pick a random pose point other than the nearest one
                val zIndex = nav.nearestNodeId(worldPosition)
                // The loop ends because each point list holds several distinct ids, so some draw
                // always differs from the nearest node.
                var index2 = animIndices.random()
                while (index2 == zIndex) {
                    index2 = animIndices.random()
                }
                this.command(PoseAction(index2))
                this.command(StopMoveCommand())

            }
            1 -> queueRandomWalks()
            2 -> {
                // nextInt(1..3) is inclusive, so the kick count is 1, 2 or 3.
                this.command(KickAction(random().nextInt(1..3)))
            }
        }
    }

    override fun onSetup() {
        super.onSetup()
        // 2–3 load the cart atlas and 4–5 the sleigh atlas; the spawn callbacks do the rest, so
        // other types never get a vehicle.
        if (2 <= startType && startType < 4) {
            this.vehicle = loadSkeletonFromAtlas("cart", "cart", "default", actor.scale) { EventArgs ->
                onCartSpawned(this, EventArgs)
            }
        } else if (4 <= startType && startType < 6) {
            this.vehicle = loadSkeletonFromAtlas("sleigh", "sleigh", "default", actor.scale) { EventArgs ->
                onSleighSpawned(this, EventArgs)
            }
        }
    }

    /**
     * Adds horse tracks 0, 1, 3 and 4 to the parent's walk and run animation set.
     */
    override val walkRunAnimations: Set<String> get() {
        return super.walkRunAnimations + setOf(Horse.trackNames[0], Horse.trackNames[1], Horse.trackNames[3], Horse.trackNames[4])
    }

    override fun onStart() {
        super.onStart()

        if (DebugFlags.enabled && this.debug) {
            p("===" + this.actor.name + ".doStart(" + startType + ")")
        }
        // Kept hidden until a command shows it, such as KickAction.
        this.actor.setVisible(false)
        this.animationSpeed = this.spine.walkSpeed
        this.stopActor()

        val startType = this.startType
        // Types 0 and 1 come in from off-screen: type 0 gives xDir = (1-0)*2-1 = 1 and enters from
        // the left edge (world x 0), type 1 gives -1 and enters from the right edge (view width).
        if (0 <= startType && startType < 2) {
            this.nav = this.config.routeSet.pickAt(this.config.index)
            val xDir = (1 - startType) * 2 - 1
            val outsideWorldX = if (xDir > 0) 0f else this.landscapeView.width
            val worldEntry = Vec2(outsideWorldX, 0f)
            // Each pass snaps z using the actor's current position, which the previous pass's
            // screenX assignment may have moved, so repeating lets z settle for the entry x.
            repeat(5) {
                val snapped = this.nav.snapToNav(this.actor.worldPositionXZ)
                this.actor.worldZ = snapped.toArray()[1] + this.offset.toArray()[1]
                this.actor.screenX = this.container.globalToLocal(worldEntry).toArray()[0]
            }
            // Shifts the actor by half its width past the edge, to the left for xDir 1 and to the
            // right for -1, so it starts just off-screen.
            this.actor.screenX -= xDir * this.actor.screenWidth / 2
            this.direction = DirectionUtil.directionFor(xDir)
            this.command(SetModeCommand("run"))
            // With the five-point list, xDir 1 picks index 3 (point 1) and xDir -1 picks index 1
            // (point 0).
            val animIndex = if (xDir > 0) animIndices[animIndices.size - 2] else animIndices[1]
            this.command(MoveAction(animIndex, MoveAction.MoveType.MOVE))
            this.command(StopMoveCommand())
            this.command(SetModeCommand("walk"))
        } else if (startType == 2 || startType == 4) {
            this.nav = this.config.routeSet.pickAt(this.config.index)
            val worldEntry = Vec2(0f, 0f)
            repeat(5) {
                val px = this.actor.worldX
                val pz = this.actor.worldZ
                val pos = nav.snapToNav(Vec2(px, pz))
                this.actor.worldZ = pos.toArray()[1]
                this.actor.screenX = this.container.globalToLocal(worldEntry).toArray()[0]
            }
            this.actor.screenX -= this.actor.screenWidth / 2
            this.direction = 2
            this.command(PoseAction(this.config.index.first() as Int))
            val moveAction = MoveAction(22, MoveAction.MoveType.MOVE_OFFSET)
            moveAction.offset = Vec2(150f, 0f)
            this.command(moveAction)
            this.command(FinishCommand())
        } else if (startType == 3 || startType == 5) {
            this.nav = this.config.routeSet.pickAt(this.config.index)
            val worldEntry = Vec2(landscapeView.width, 0f)
            repeat(5)
            {
                val px = this.actor.worldX
                val pz = this.actor.worldZ
                val pos = nav.snapToNav(Vec2(px, pz))
                this.actor.worldZ = pos.toArray()[1]
                this.actor.screenX = this.container.globalToLocal(worldEntry).toArray()[0]
            }
            this.actor.screenX += this.actor.screenWidth / 2
            this.direction = 1
            this.command(PoseAction(this.config.index.last() as Int))
            val moveAction = MoveAction(24, MoveAction.MoveType.MOVE_OFFSET)
            moveAction.offset = Vec2(-150f, 0f)
            this.command(moveAction)
            this.command(FinishCommand())
        } else if (startType == 6) {
            this.nav = this.config.routeSet.pickAt(this.config.wideIndex)
            // The far_walk pose skips the entry clamp and the random run, going straight from the
            // right edge to point 43.
            if (pose == "far_walk") {
                this.actor.worldZ = this.nav.getPoint(animIndices.last()).position().toArray()[1]
                this.actor.screenX = this.landscapeView.width
                this.actor.screenX += this.actor.screenWidth / 2
                this.direction = 1
                this.command(MoveAction(43, MoveAction.MoveType.MOVE))
                this.command(StopMoveCommand())
                this.command(SetModeCommand("walk"))
                this.command(StartMoveCommand())
                return
            }
            val worldEntry = Vec2(landscapeView.width, 0f)
            val worldTarget = this.nav.getPoint(animIndices[1]).position()
            this.actor.worldZ = this.nav.getPoint(animIndices.last()).position().toArray()[1]
            this.actor.screenX = this.container.globalToLocal(worldEntry, worldEntry).toArray()[0]
            // Keeps the actor no further left than point 29, the second wide point, so it never
            // starts left of that target.
            this.actor.worldX = max(this.actor.worldX, worldTarget.toArray()[0])
            this.actor.screenX += this.actor.screenWidth / 2
            this.direction = 1
            // About one start in ten runs in; the rest keep the current mode.
            if (this.random().nextInt(10) == 0) {
                this.command(SetModeCommand("run"))
            }
            this.command(MoveAction(43, MoveAction.MoveType.MOVE))
            this.command(StopMoveCommand())
            this.command(SetModeCommand("walk"))
            this.command(StartMoveCommand())
        } else if (startType == 7) {
            this.nav = this.config.routeSet.pickAt(this.config.wideIndex)
            this.actor.worldZ = this.nav.getPoint(animIndices.last()).position().toArray()[1]
            // Type 7 starts at a random on-screen x facing a random way, then walks back and
            // forth.
            this.actor.screenX = MathUtils.randomRange(0f, landscapeView.width)
            this.direction = listOf(1, 2).random()
            queueRandomWalks()
        } else {
            throw IllegalArgumentException("Unknown start type: $startType")
        }

    }

    private fun attachGrandpa(actor: SpineActor, behindVisibleHorseX: Float, scaleNormalX: Float, scaleX: Float) {
        // The slot scale converts the grandpa's scale into the vehicle's space; for example a
        // grandpa scale of 1, a vehicle scale of 0.5 and scaleX 0.75 give -0.75*1/0.5 = -1.5.
        actor.spine.attachSkeletonToSlot("Grandpa", "Grandpa", 0f, -scaleX * this.sleigh.scale / actor.scale, 180f, 0f, 0f, behindVisibleHorseX, scaleNormalX, 0f, true, this@SleighScene.sleigh.spine)
    }

    private fun attachHorse(actor: SpineActor) {
        // The standalone horse is hidden because its skeleton is drawn through the vehicle slot,
        // scaled by horse.scale / vehicle scale.
        this.horse.setVisible(false)
        actor.spine.attachSkeletonToSlot("horse", "horse", 0f, + this.horse.scale / actor.scale, 0f, 0f, 0f, 0f, 0f, 0f, true, this@SleighScene.horse.spine)
    }

    private fun applyShadowColor(actor: SpineActor) {
        actor.spine.setAttachmentColor("shadow", this.config.shadowColor)
    }

    private fun detachGrandpa(actor: SpineActor) {
        actor.spine.removeSkeletonFromSlot("Grandpa")
    }

    private fun detachHorse(actor: SpineActor) {
        actor.spine.removeSkeletonFromSlot("horse")
        // Shows this script's own skeleton again once the slot copy is removed.
        spine.setVisible(true)
    }


    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        if (this.commandQueue.currentCommand is DelayCommand) {
            // dt arrives in milliseconds and is passed in seconds, so 16 ms becomes 0.016.
            this.actorConfig.applyForce(Vec2(0f), 6f, dt / 1000f)
            horse.playTrackAnimation(2)
        } else if (this.commandQueue.currentCommand is MoveAction) {
            horse.playTrackAnimation(2)
        }
        // The vehicle copies the actor's direction and position each frame, sitting one unit lower
        // in z.
        vehicle?.direction = actor.direction
        vehicle?.worldX = this.actor.worldX
        vehicle?.worldY = this.actor.worldY
        vehicle?.worldZ = this.actor.worldZ - 1f
        vehicle?.spine?.let {
            val animState = it.state.getCurrent(0)
            // Copies this skeleton's track 0 time onto the vehicle's track 0 so both animations
            // stay in step; it skips when either track is empty.
            val trackEntry = spine.trackEntries[0]
            if (trackEntry != null && animState != null) {
                animState.setTrackTime(trackEntry.trackTime)
            }
        }
    }

    override fun onStop() {
        horse.playTrackAnimation(1)

        // Order matters: the sleigh script is finished and pending work released before the
        // skeletons leave their slots and the vehicle is disposed.
        this.vehicle?.let { vehicle ->
            sleigh.script?.let { sleighScript ->
                sleighScript.finish()
            }
            if (this@SleighScene.sleigh.isBusy) {
                this@SleighScene.sleigh.releasePending()
            }
            detachGrandpa(vehicle)
            detachHorse(vehicle)
            vehicle.dispose()
        }
        this.horse.resetState()
    }

    /**
     * Shows the actor and plays track 3 count + 1 times through the activity mixer; the first call
     * omits the fourth flag and the rest pass true. update then waits on track 0.
     */
    inner class KickAction(private val count: Int) : ScriptCommand() {
        private val label: String = "kicks($count)"
        override fun describe(): String {
            return label
        }

        override fun update(dt: Float) {
            updateWaitTrack(0, dt)
        }

        override fun execute() {
            this@SleighScene.actor.setVisible(true)
            this@SleighScene.activityMixer.play(0, Horse.trackNames[3], false)
            (1..count).forEach {
                this@SleighScene.activityMixer.play(0, Horse.trackNames[3], false, true)
            }
        }
    }
}
