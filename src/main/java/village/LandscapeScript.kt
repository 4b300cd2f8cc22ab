/*
 * Runs a scripted sequence of animations, moves, callbacks and sub-scripts for one spine actor in
 * a village landscape, with subclasses filling in the open hooks. Assigning actor must come first:
 * it fills nav and calls attach, and most members reach the spine, arena, camera and event bus
 * through that actor. doStart applies the start and end activities and listens for direction
 * changes. Each doTick then advances elapsedTime, lets the base class tick, runs the command
 * queue, samples the trace polyline, copies track times between paired entries and checks approach
 * distances. cancel walks up the parent chain, and finish and doFinish flush the queue, release
 * listeners, unspawn the actor and dispose.
 */
package village

import actor.command.CallbackCommand
import actor.command.DelayCommand
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PlayAnimationAction
import actor.command.PlayAnimationAtStartAction
import actor.command.RunScriptCommand
import actor.command.ScriptCommand
import app.commands.WalkToTargetCommand
import app.gesture.scroll.ActorView
import app.scene2.DualActorScript
import context.Settings
import context.Ticker
import events.EventBus
import geom.ColorTransform
import geom.Vec2
import geom.Vec3
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import logging.Logger
import names.NameHash
import nav.DebugFlags
import nav.Diagnostics
import navigation.Navigator
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import village.map.VillageLevelMap
import weather.WeatherModel

/**
 * Subclasses shape behaviour by overriding the open hooks (onSetup, onUpdate, onStop, onDispose,
 * resolveTransition, resolveActivity, onApproach) rather than the tick and finish flow defined
 * here.
 */
abstract class LandscapeScript(id: String) : ActorScript(null) {

    /**
     * Shown in the finish log, in toString and in the processCommand error message.
     */
    val scriptId: String = id

    /**
     * When non-null, goAndRunScript runs a WalkToTargetCommand built from this value in place of
     * the script itself.
     */
    open val linkedScript: ScriptTarget? = null

    /**
     * doStart copies startAnimation into spine.goingActivity and endAnimation into spine.activity;
     * finish calls spine.resetActivity if either is set.
     */
    var startAnimation: String? = null
    var endAnimation: String? = null

    /**
     * execution flags
     */
    var flags: Int = 0

    var blocking: Boolean = false

    /**
     * Milliseconds, written only by doTick and scaled by DebugFlags.timeSpeed: a 16 ms tick at
     * speed 2 adds 32.
     */
    var elapsedTime: Long = 0
        private set

    /**
     * Filled by the actor setter from the arena's landscapeStore, so reading it before an actor is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var nav: Navigator
        protected set

    /**
     * onActiveChanged runs only on a real change; assigning the current value again does nothing.
     */
    var activated: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            this.onActiveChanged(value)
        }

    /**
     * While set, getTransitionDuration returns 0. playTransition sets it for the time of a play without transitions.
     */
    protected var interrupted: Boolean = false

    var debug: Boolean = false

    private val navFilter: Navigator by lazy { this.nav.filter(listOf(9, 34, 2, 3)) }

    /**
     * Last 30 world positions of the actor, sampled every 200 ms, used for the trace line.
     */
    private val recentPositions: MutableList<Vec2> = ArrayList()
    /**
     * Milliseconds since the last trace sample; doTick adds to it on every unsuspended tick and
     * resets it only when a sample is taken.
     */
    private var timeSinceSample: Long = 0

    /**
     * The child of [container] named "<actor name>_trace", if it is a [Polyline].
     */
    private val traceContainer: Polyline? by lazy {
        // Computed once on first use, so a trace child added to the container later is not picked
        // up.
        var result: Polyline? = null
        val playField = this.container
        val traceContainerName = this.actor.name + "_trace"
        val nameHash = NameHash.of(traceContainerName)
        // The search stops at the first child whose name hash matches, so a matching child that is
        // not a Polyline gives null even if a later child would fit.
        for (child in playField.children) {
            if (child.nameHash == nameHash) {
                if (child is Polyline) {
                    result = child
                }
                break
            }
        }
        result
    }

    /**
     * While true, doTick still ticks the base class but skips pending actors, the command queue,
     * trace sampling, track syncing, approaches and resetHook.
     */
    var suspended: Boolean = false
        set(v) {
            if (field == v) return
            field = v
        }

    /**
     * Created on first use with this script as owner; every add, insert, process and run method
     * goes through it.
     */
    val commandQueue: CommandQueue by lazy {
        CommandQueue(this)
    }

    val actorConfig: ActorMovement by lazy {
        ActorMovement(this)
    }

    val soundPlayer: ScriptSoundPlayer by lazy {
        ScriptSoundPlayer(this)
    }

    open val activityMixer: SpineAnimator by lazy {
        SpineAnimator(this)
    }

    private val active = true

    /**
     * Searched by name hash both for the trace polyline and for the actors tracked in
     * approachList.
     */
    val container: DisplayObjectContainer by lazy {
        this.gameContext.actorContainer
    }

    protected val mapTools: WeatherModel by lazy {
        this.villageLandscape.context.weather
    }


    protected val ticker: Ticker by lazy {
        this.villageLandscape.context.ticker
    }

    /**
     * Read once when the script is built, so later changes to DebugFlags.timeSpeed reach
     * elapsedTime in doTick but not approachTime.
     */
    val timeScale: Float = DebugFlags.timeSpeed

    /**
     * Speed returned by getAnimationSpeedFor for "rotation/" animations.
     */
    protected val baseSpeed = 1.0f

    private val settings: Settings by lazy {
        this.villageLandscape.context.settings
    }

    protected val contextName: String by lazy {
        this.villageLandscape.context.settings.id
    }

    /**
     * The seed mixes Diagnostics.seed() with this instance's hashCode.
     */
    protected val random: Random by lazy {
        Random(Diagnostics.seed() + this.hashCode())
    }

    protected val rng: Random
        get() = random

    /**
     * A LinkedHashSet, so iteration follows insertion order and duplicates are dropped.
     */
    val tags: MutableSet<String> = LinkedHashSet()

    /**
     * Replaced by the spine's runSpeed or walkSpeed in startRun and startWalk.
     */
    open var animationSpeed: Float = 100.0f

    val elapsedSeconds: Float
        get() {
            return this.elapsedTime / 1000.0f
        }

    /**
     * Estimated time to reach the position the current move targets for this script, or 0 when the
     * root script is not moving or the speed is zero.
     */
    val approachTime: Float
        get() {
            // Moves are queued on the root of the parent chain, so the move is read from there
            // even for a sub-script.
            val rootScript: LandscapeScript = this.findRootActor()
            val currentMove = rootScript.commandQueue.currentCommand as? MoveAction ?: return 0.0f
            // Uses the MoveAction that takeMatchingPrefix returns, or the current move if it
            // returns null.
            val walkAction: MoveAction =
                rootScript.commandQueue.takeMatchingPrefix(MoveAction::class) as MoveAction? ?: currentMove
            val nextVec: Vec2 = walkAction.getOffsetPosition(this).sub(this.worldPosition)
            val distance = sqrt(nextVec.data[0] * nextVec.data[0] + nextVec.data[1] * nextVec.data[1])
            // A configured speed near zero falls back to half the spine's current track speed,
            // raised by 1.35 in INERTIA mode: track speed 2 gives 1.0, or 1.35 with inertia.
            var targetSpeed = this.actorConfig.velocity.speed
            if (abs(targetSpeed - 0.0f) < 1.0E-6f) {
                targetSpeed = this.spine.currentTrackSpeed * 0.5f
                if (this.actorConfig.inertiaMode == SpineActor.InertiaMode.INERTIA) {
                    targetSpeed *= 1.35f
                }
            }
            // Guards the division below; when both the configured and the track speed are zero the
            // estimate is 0.
            if (abs(targetSpeed - 0.0f) < 1.0E-6f) {
                return 0.0f
            }
            // Example: distance 100, rotateSpeed 1, timeScale 1 and speed 2 give 50.
            return distance / (this.spine.rotateSpeed * this.timeScale * targetSpeed)
        }

    /**
     * Follows parent links to the top; each parent is cast to LandscapeScript, so a parent of
     * another type throws ClassCastException.
     */
    private fun findRootActor(): LandscapeScript {
        var actor = this
        while (actor.parent != null) {
            actor = actor.parent as LandscapeScript
        }
        return actor
    }

    /**
     * Casts on every read; an actor that is not a SpineActor throws ClassCastException.
     */
    val spine: SpineActor
        get() = this.actor as SpineActor

    val spineActor: SpineActor
        get() = this.spine

    val landscapeView: ActorView
        get() = this.spine.landscapeView

    val villageLandscape: VillageLandscape
        get() = this.landscapeView.landscape as VillageLandscape

    val gameContext: VillageArena
        get() = this.villageLandscape.arena

    val spineConfig: VillageLevelMap
        get() = this.gameContext.arenaFlow

    val eventBus: EventBus
        get() = this.gameContext.effects

    /**
     * returns skeleton associated with this actor's image
     */
    val spineObject: SpineObject
        get() = this.actor.content as SpineObject

    /**
     * Subtracted from the actor's world position in [worldPosition].
     */
    var offset: Vec2 = Vec2(0.0f)

    /**
     * A new vector on each read: worldX 10, worldZ 5 and offset (2, 1) give (8, 4).
     */
    val worldPosition: Vec2
        get() = Vec2(this.actor.worldX.toFloat(), this.actor.worldZ.toFloat()).sub(this.offset)

    /**
     * Only a change is stored, and a newly assigned scene that has not launched yet is started
     * here; assigning null just clears it.
     */
    protected var interaction: DualActorScript? = null
        set(value) {
            if (field != value) {
                field = value
                if (value != null && !value.launched) {
                    value.start()
                }
            }
        }

    /**
     * Set by injectAI, cleared by extractAI, and compared with == in stopIfCurrent.
     */
    var currentFunc: ((ScriptSpineActor) -> Unit)? = null
        private set

    /**
     * Reads and writes go straight to the spine's direction; the script holds no copy.
     */
    var direction: Int
        get () {
            return this.spine.direction
        }
        set(value) {
            this.spine.direction = value
        }


    /**
     * Walk and run animations; between two of them a "turn" transition is played.
     */
    protected open val walkRunAnimations: Set<String>
        get() = this.buildAnimationNames("walk") + this.buildAnimationNames("run")

    /**
     * Every set holds "stand" and "rotation/0" whatever the prefix, so the walk and run sets share
     * those two names.
     */
    private fun buildAnimationNames(name: String): Set<String> {
        return setOf(
            name + "/turn", name + "/start", name + "/stop", name + "/end", name + "/finish", name + "/stay", "stand", name + "/default", name + "/0", "rotation/0"
        )
    }

    open val startDelay: Float
        get() = 0.0f

    /**
     * Assigning an actor wires the script to it; the value must be a SpineActor on a
     * VillageLandscape or the casts throw.
     */
    override var actor: Actor
        get() = super.actor
        set(value) {
            super.actor = value
            val landscape = (value as SpineActor).landscape
            // nav is set before attach so that attach overrides can already use it.
            this.nav = (landscape as VillageLandscape).arena.landscapeStore
            this.attach(value)
        }

    /** The script was given the actor it is to run on ([actor]). */
    open fun attach(actor: Actor) {}

    /** The script was activated or deactivated ([activated]). */
    protected open fun onActiveChanged(value: Boolean) {}

    /**
     * Order: onSetup, then onUpdate, then the "appear" event on the event bus, so listeners see an
     * already set-up script.
     */
    override fun doInit() {
        super.doInit()
        this.onSetup()
        this.onUpdate()
        this.eventBus.dispatch(EventBus.Event("appear", this))
        this.parent
    }

    open fun onSetup() {}

    open fun onSlotChanged(slotIndex: Int) {}

    /**
     * A child that finished without being cancelled ends this script too once the spine is
     * detached.
     */
    override fun doChildFinish(subScript: ActivityEvent) {
        super.doChildFinish(subScript)
        if (!subScript.isCancelled) {
            if (this.spine.detached) {
                this.finish()
            }
        }
    }

    /**
     * Teardown order: log, stop listening for direction changes, drop track listeners, clear
     * approaches, onStop, clear the trace line, then dispose.
     */
    override fun doFinish() {
        super.doFinish()
        val name = this.landscapeView.landscape.info.id
        p("[" + name + "] finish script: " + this.scriptId + " for " + this.spine.name)
        // Removes the same bound reference that doStart added.
        this.spine.onDirectionChange.remove(::onActorDirectionChange)
        for (trackEntry in this.spine.trackEntries) {
            if (trackEntry != null) {
                trackEntry.removeListener()
            }
        }
        // Cleared so updateApproaches has nothing left to fire for a finished script.
        this.approachList.clear()
        // The script is over, done or cancelled: it stops what it set going (onStop).
        this.stop()
        val traceContainer = this.traceContainer
        if (traceContainer != null) {
            traceContainer.clear()
        }
        this.dispose()
    }

    /** Lets go of what the script made or holds; a running script finishes first. */
    open fun dispose() {
        // A script still running is finished instead of disposed; onDispose runs only once it has
        // stopped.
        if (this.isRunning) this.finish() else this.onDispose()
    }

    protected open fun onDispose() {}

    /**
     * Applies the start and end activities to the spine, resets its value callback and default
     * scale, and starts following actor direction changes.
     */
    override fun doStart() {
        super.doStart()
        if (this.startAnimation != null) {
            this.spine.goingActivity = this.startAnimation!!
        }
        if (this.endAnimation != null) {
            this.spine.activity = this.endAnimation!!
        }
        this.spine.setValueCallback(null)
        this.spine.defaultScale = 1.0f
        this.direction = this.actor.direction
        // Removed again in doFinish; until then every direction change calls
        // updateDirectionState(true).
        this.actor.onDirectionChange.add(::onActorDirectionChange)
    }

    /**
     * schedule is the tick length in milliseconds; dt is the same length in seconds for the
     * command queue, not scaled by timeSpeed.
     */
    override fun doTick(schedule: Long) {
        val delta = schedule.toFloat()
        val dt = delta / 1000.0f
        // Only elapsedTime is scaled by DebugFlags.timeSpeed.
        this.elapsedTime += (delta * DebugFlags.timeSpeed).toLong()
        // The spine must be live: actor not disposed, skeleton loaded and a handle other than -1.
        if (!this.actor.isDisposed && this.spineObject.isLoaded && this.spineObject.handle != -1) {
            super.doTick(schedule)
            if (!this.suspended) {
                this.spine.attachPendingActors()
                // Each script drives its own command queue (sub-scripts too, ticked above), unless
                // a sub-script finishing above has just ended it.
                if (this.isRunning) {
                    this.commandQueue.update(dt)
                }
                // Accumulated even when no trace polyline exists, since the reset below happens
                // only when sampling.
                this.timeSinceSample += schedule
                val traceContainer = this.traceContainer
                // sample the position for the trace line every 200 ms
                if (traceContainer != null && this.timeSinceSample >= 200L) {
                    this.recentPositions.add(this.worldPosition)
                    // Keeps at most 30 samples by dropping the oldest, about six seconds of track
                    // at one sample per 200 ms.
                    if (this.recentPositions.size > 30) {
                        this.recentPositions.removeFirst()
                    }

                    this.timeSinceSample = 0L
                    val oldSize = this.recentPositions.size
                    // Each world (x, z) is projected to stage coordinates; the y projection gets 0
                    // and the sample's z.
                    val stageVertices = Array(oldSize) { i ->
                        val worldVectorXZ: Vec2 = this.recentPositions[i]
                        val projector = this.villageLandscape.projector
                        Vec2(
                            projector.projectX(worldVectorXZ.data[0], worldVectorXZ.data[1]),
                            projector.projectY(0.0f, worldVectorXZ.data[1])
                        )
                    }

                    traceContainer.setVertices(stageVertices)
                    val newSize = this.recentPositions.size
                    // Orange with alpha sqrt(i / size): with 30 samples the oldest has alpha 0,
                    // the middle one about 0.71 and the newest about 0.98.
                    val colors = Array(newSize) { i ->
                        ColorTransform(1.0f, 0.5f, 0.0f, sqrt(i.toFloat() / this.recentPositions.size))
                    }
                    traceContainer.setColors(colors)
                }

                // For each pair whose first entry is track 0's current entry, the second entry
                // takes the same trackTime, so both stay in step.
                val current: SpineTrackEntry? = this.spineObject.state.getCurrent(0)
                if (current != null) {
                    for (pair in this.trackPairs) {
                        if (pair.first == current) {
                            pair.second.trackTime = pair.first.trackTime
                        }
                    }
                }

                // Approach checks use the position after this tick's commands have run.
                this.updateApproaches()
                this.spine.resetHook()
            }
        } else {
            // Before throwing, the state of the actor and skeleton is written to Logger.
            val logger = Logger
            logger.putBoolean("actor.isDisposed", this.actor.isDisposed)
            logger.putBoolean("actor.isOnStage", this.actor.isOnStage)
            logger.putBoolean("obj.isLoaded", this.spineObject.isLoaded)
            logger.putBoolean("obj.isDisposed", this.spineObject.isDisposed)
            logger.putString("obj.path", this.spineObject.path)
            logger.putString("obj.skelHash", this.spineObject.skelHash)
            logger.putInt("obj.handle", this.spineObject.handle)
            logger.putString("name", this.actor.name)
            throw IllegalStateException("actor is disposed or obj is NOT loaded")
        }
    }

    /**
     * The base finish runs first, then the spine's activity is reset if the script set one.
     */
    override fun finish() {
        super.finish()
        if (this.endAnimation != null || this.startAnimation != null) {
            this.spine.resetActivity()
        }
        // Current command is started, then the rest accepted, before the actor is unspawned.
        this.commandQueue.finishCurrentCommand()
        this.commandQueue.flushPendingCommands()
        // Only the script still owning the spine unspawns it, so a replaced script does not touch
        // the new one's actor.
        if (this.spine.script == this) {
            // Logs the actor name and whether this finish came from a cancel.
            val actorName = this.spine.name
            val isCancelled = this.isCancelled
            p("finish for $actorName, this=$this, isCancelled=$isCancelled")
            this.spine.isSpawned = false
        }
    }

    override fun cancel() {
        // Once only: cancelling the parent chain comes back here through the parent's run command.
        if (isCancelled) return
        super.cancel()
        // shutdownChain cancels the parent first and empties this queue, so advanceScript starts
        // from an empty queue unless onScriptTick adds commands.
        this.shutdownChain()
        this.advanceScript()
    }

    /**
     * onScriptTick may queue commands; if it adds none the script finishes now, otherwise a
     * FinishCommand queued after them ends it once they have run.
     */
    protected open fun advanceScript() {
        this.onScriptTick()
        if (this.commandQueue.isEmpty) {
            this.finish()
        } else {
            this.addCommand(FinishCommand())
        }
    }

    /**
     * Registered in doStart, removed in doFinish.
     */
    private fun onActorDirectionChange() {
        this.direction = this.actor.direction
        this.updateDirectionState(true)
    }

    open fun updateDirectionState(changed: Boolean) {}

    /**
     * Appended after everything queued; loop and reverse are passed to the PlayAnimationAction.
     */
    fun addPlayAnimation(name: String, loop: Boolean = false, reverse: Boolean = false) {
        val command = PlayAnimationAction(name, loop, reverse)
        this.commandQueue.addCommand(command)
    }

    /** Queues playing [name] (as [addPlayAnimation]). */
    fun playAnimation(name: String, loop: Boolean = false) {
        this.addPlayAnimation(name, loop)
    }

    /** Queues playing [name] (as [addPlayAnimation]). */
    fun queueAnimation(name: String) {
        this.addPlayAnimation(name)
    }

    /**
     * Same as addPlayAnimation but through PlayAnimationAtStartAction.
     */
    fun addPlayAnimationBlendless(name: String, loop: Boolean = false, reverse: Boolean = false) {
        val command = PlayAnimationAtStartAction(name, loop, reverse)
        this.commandQueue.addCommand(command)
    }

    /**
     * Appended to the end of the queue; the command hands its argument to the callback cast to
     * ScriptSpineActor.
     */
    fun addCallback(callback: (ScriptSpineActor) -> Unit) {
        this.commandQueue.addCommand(CallbackCommand { callback(it as ScriptSpineActor) })
    }

    /**
     * Goes through insertCommand and addPendingCommand instead of the normal queue, ahead of
     * commands added with addCallback.
     */
    fun addNextCallback(callback: (ScriptSpineActor) -> Unit) {
        this.insertCommand(CallbackCommand { callback(it as ScriptSpineActor) })
    }

    /**
     * The callback rides on the finish of a queued DelayCommand of the given length.
     */
    fun addCallbackAfter(delay: Long, callback: () -> Unit) {
        val command = DelayCommand(delay)
        val listener: (Any?) -> Unit = { finished: Any? ->
            val it = (finished as ScriptCommand)
            if (this.isActive) {
                // The callback runs only if, when the delay reports finishing, the script is
                // active and the command's started flag is false; shutdownChain sets that flag on
                // the current command through markStarted.
                if (!it.started) {
                    callback()
                }
            }
        }
        command.onFinished.subscribe(listener)
        this.commandQueue.addCommand(command)
    }

    fun addWait(delay: Long) {
        this.commandQueue.addCommand(DelayCommand(delay))
    }

    /**
     * Places the actor at the node plus (dX, dZ) without calling stopActor, unlike spawn.
     */
    fun setPositionToNode(nodeId: Int, dX: Float = 0.0f, dZ: Float = 0.0f) {
        val vo: Vec2 = this.nav.node(nodeId).position
        this.actor.worldX = vo.data[0] + dX
        this.actor.worldZ = vo.data[1] + dZ
    }

    /**
     * isRunning() checks baseAnimation == "run", so it only reports true after this call.
     */
    fun startRun() {
        this.spine.baseAnimation = "run"
        this.animationSpeed = this.spine.runSpeed
    }

    /**
     * Walk counterpart of startRun; sets baseAnimation to "walk" and animationSpeed to the spine's
     * walkSpeed.
     */
    fun startWalk() {
        this.spine.baseAnimation = "walk"
        this.animationSpeed = this.spine.walkSpeed
    }

    fun stopActor() {
        this.spine.activateSpine()
    }

    /** The actor is activated ([stopActor]) and sets off walking ([startWalk]), as every mover first does. */
    fun startMoving() {
        this.stopActor()
        this.startWalk()
    }

    protected fun moveToWorldPos(worldPos: Vec2) {
        this.teleportTo(worldPos.data[0], worldPos.data[1])
    }

    /**
     * stopActor runs before the move, so the spine is activated before it jumps.
     */
    protected fun teleportTo(worldX: Float, worldZ: Float) {
        this.stopActor()
        this.actor.worldX = worldX
        this.actor.worldZ = worldZ
    }

    /**
     * Same placement as setPositionToNode with stopActor first: node (100, 40) with offsets (5,
     * -2) puts the actor at (105, 38).
     */
    protected fun spawn(nodeId: Int, offsetX: Float = 0.0f, offsetZ: Float = 0.0f) {
        this.stopActor()
        val point = this.nav.node(nodeId).position
        this.actor.worldX = point.data[0] + offsetX
        this.actor.worldZ = point.data[1] + offsetZ
    }

    protected fun spawnWithOffset(nodeId: Int, offset: Vec2) {
        this.spawn(nodeId, offset.data[0], offset.data[1])
    }

    protected open fun onScriptTick() {}

    fun resetState() {
        this.onResetState()
    }

    protected open fun onResetState() {}

    open fun stop() {
        this.onStop()
    }

    protected open fun onStop() {}

    /**
     * Blend time between animations: 0 while interrupted, from an empty name, from a "_flip_"
     * variant of the base animation, and between two "rotation/" animations; 0.25 otherwise.
     */
    open fun getTransitionDuration(cur: String, next: String): Float {
        if (this.interrupted) {
            return 0.0f
        } else if (cur == "") {
            return 0.0f
        } else if (cur.startsWith(this.spine.baseAnimation + "/") && cur.contains("_flip_")) {
            return 0.0f
        } else if (cur.startsWith("rotation/") && next.startsWith("rotation/")) {
            return 0.0f
        }
        return 0.25f
    }

    /**
     * Maps (cur, next) to a transition animation sequence played by playTransition.
     */
    protected open fun resolveTransition(cur: String, next: String): Array<String>? {
        return null
    }

    /**
     * Turn transition of the current variant, or a "turn" animation between two walk/run animations.
     */
    open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        // A turn animation on the current variant wins for every pair of names.
        val variant = this.spine.variant
        if (variant != null) {
            val turnAnimation = variant.turnAnimation
            if (turnAnimation != null) {
                return arrayOf(turnAnimation)
            }
        }
        // Example: "walk/stop" to "run/start" are both in the set and give the spine's resolved
        // "turn".
        if (this.walkRunAnimations.contains(cur) && this.walkRunAnimations.contains(next)) {
            return arrayOf(this.spine.resolveAnimationName("turn"))
        }
        return null
    }

    /**
     * Plays next on track 0, after the transition sequence from resolveTransition when
     * transitionOnly is set and the skeleton has its first animation.
     */
    protected fun playTransition(
        cur: String,
        next: String,
        loopTransition: Boolean,
        transitionOnly: Boolean,
        delay: Float,
        onFinish: (Boolean) -> Unit
    ): SpineTrackEntry? {
        val transition = this.resolveTransition(cur, next)
        // Track 0's old entry loses its listener before new animations replace it.
        val leftEntry = this.spine.trackEntries[0]
        if (leftEntry != null) {
            leftEntry.removeListener()
        }

        // Only the first name of the sequence is checked against the skeleton.
        val result: SpineTrackEntry?
        if (transitionOnly && transition != null && this.spineObject.state.hasAnimation(transition[0])) {
            var continues = false
            // The delay argument is the blend into the first animation (NaN: the script's own).
            var mixDuration = delay
            val it = transition.iterator()

            while (it.hasNext()) {
                val animation = it.next()
                this.activityMixer.playAnimation(
                    0, AnimationParams(animation, false, continues, false, 0.0f, mixDuration)
                )
                // Each following one (including next) is queued to start when the one before
                // ends, blended in 0.04 s.
                mixDuration = 0.04f
                continues = true
            }

            // Example: sequence ["a", "b"] with delay 0.2: "a" blends in 0.2, "b" and then next
            // each continue after the one before, blended in 0.04.
            result = this.activityMixer.playAnimation(
                0, AnimationParams(next, loopTransition, continues, false, 0.0f, mixDuration)
            )
            // onFinish is called right after queuing, not when the animations end.
            onFinish(true)
            return result
        } else {
            // With no sequence, onFinish is not called at all; with a sequence that was skipped it
            // gets !transitionOnly.
            if (transition != null) {
                onFinish(!transitionOnly)
            }

            // While the flag is set, getTransitionDuration returns 0; it is cleared right after so
            // later plays blend normally.
            this.interrupted = !transitionOnly
            result = this.activityMixer.playAnimation(
                0, AnimationParams(next, loopTransition, false, false, 0.0f, delay)
            )
            this.interrupted = false
            return result
        }
    }

    /**
     * play transition animation sequence.
     */
    open fun runTransitionAnimations(
        cur: String,
        next: String,
        loopTransition: Boolean,
        delay: Float = Float.NaN,
        onFinish: (Boolean) -> Unit = {}
    ): SpineTrackEntry? {
        // transitionOnly is always true here, so the sequence is played when it exists and the
        // skeleton has its first animation.
        return this.playTransition(cur, next, loopTransition, true, delay, onFinish)
    }

    /**
     * "walk/" on track 0 follows the spine's speedFactor, "walk/" on other tracks gets 1, and
     * "rotation/" gets baseSpeed.
     */
    open fun getAnimationSpeedFor(trackId: Int, name: String): Float {
        if (name.startsWith("walk/") && trackId == 0) {
            return this.spine.speedFactor
        }
        if (name.startsWith("rotation/")) {
            return this.baseSpeed
        }
        return 1.0f
    }

    override fun toString(): String {
        return "ScriptSpineActor, id=${this.scriptId}"
    }

    protected fun addApproachData(data: ApproachData) {
        this.approachList.add(data)
    }

    protected open fun onApproach(data: ApproachData) {}

    /**
     * Every state change drops the track pairs, so a pair lasts only for the state that made it.
     */
    open fun onStateChanged(v: ScriptCommand) {
        if (DebugFlags.isDebug && (this.debug || this.spine.verbose)) {
            p("===" + this.actor.name + ".setState \"" + v.describe() + "\"")
        }
        this.trackPairs.clear()
    }

    /**
     * The actor name is used as both the atlas and the actor name; a null name throws
     * IllegalArgumentException here.
     */
    fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit = {}
    ): SpineActor {
        return this.loadSkeletonFromAtlas(requireNotNull(this.actor.name), skeletonName, defAnimation, scale, onLoaded)
    }

    protected fun loadSkeletonFromAtlas(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit
    ): SpineActor {
        // Delegates to the arena's spineTasks; onLoaded is passed on unchanged.
        return this.gameContext.spineTasks.createSpine(
            checkNotNull(this.actor.name),
            skeletonName,
            atlasName,
            defAnimation,
            scale,
            onLoaded
        )
    }

    /**
     * Pairs of track entries whose second entry doTick keeps at the first entry's trackTime while
     * the first is current on track 0; cleared in onStateChanged.
     */
    val trackPairs: ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>> = ArrayList()

    /**
     * Filled by addApproachData, checked each tick by updateApproaches, cleared in doFinish.
     */
    private val approachList: MutableList<ApproachData> = mutableListOf()

    /**
     * Image-space difference dst minus src; both inputs go through toImageSpace2d, which may raise
     * their second component in place.
     */
    fun getImageOffset(srcWS: Vec2, dstWS: Vec2): Vec2 {
        return this.toImageSpace2d(dstWS).sub(this.toImageSpace2d(srcWS))
    }

    /**
     * Asks parents first: the first answer from the chain other than PASS decides.
     */
    fun checkActivity(activity: String): ActivityResult {
        val parentScript = this.parent
        if (parentScript is LandscapeScript) {
            val check = parentScript.checkActivity(activity)
            if (check != ActivityResult.PASS) {
                return check
            }
        }
        // Reached for a root script or when the parents passed; for example, a parent answering
        // PASS leaves the decision to this script.
        return resolveActivity(activity)
    }

    /**
     * Called by checkActivity when no parent script decided.
     */
    protected open fun resolveActivity(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    /**
     * Cancels the parent chain before clearing this queue; parent.cancel returns early if that
     * parent is already cancelled.
     */
    fun shutdownChain() {
        val parentScript: LandscapeScript? = this.parent as? LandscapeScript
        if (parentScript != null) {
            parentScript.cancel()
        }

        // The current command is flagged started before the queue is emptied.
        this.commandQueue.currentCommand.markStarted()
        this.commandQueue.clear()
    }

    /**
     * Picks a turn animation from the offset size: under 20 none, under 60 "45" or "from_45",
     * otherwise "90" or "from_90"; offset -50 from standing gives "45".
     */
    open fun pickDirectionalAnimation(offset: Float, fromStanding: Boolean): String {
        var animation: String? = null

        if (fromStanding) {
            // A NaN offset fails both comparisons and so picks the 90 variants.
            if (!(abs(offset) < 20.0f)) {
                if (abs(offset) < 60.0f) {
                    animation = this.spine.resolveAnimationName("45")
                } else {
                    animation = this.spine.resolveAnimationName("90")
                }
            }
        } else if (!(abs(offset) < 20.0f)) {
            if (abs(offset) < 60.0f) {
                animation = this.spine.resolveAnimationName("from_45")
            } else {
                animation = this.spine.resolveAnimationName("from_90")
            }
        }
        // Fallbacks in order: "0", the base animation, "default"; if none exists "0" is used
        // anyway.
        if (animation == null || !this.spine.spine.state.hasAnimation(animation)) {
            if (this.spine.spine.state.hasAnimation(this.spine.resolveAnimationName("0"))) {
                animation = this.spine.resolveAnimationName("0")
            } else if (this.spine.spine.state.hasAnimation(this.spine.resolveAnimationName(this.spine.baseAnimation))) {
                animation = this.spine.resolveAnimationName(this.spine.baseAnimation)
            } else if (this.spine.spine.state.hasAnimation(this.spine.resolveAnimationName("default"))) {
                animation = this.spine.resolveAnimationName("default")
            } else {
                animation = this.spine.resolveAnimationName("0")
            }
        }

        // A missing animation is logged but still returned.
        if (!this.spine.spine.state.hasAnimation(animation)) {
            severe("=== ${this.spine.name}: can\'t find \"$animation\". Animation can look weird")
        }
        return animation
    }

    /**
     * The third component is the depth; values below 1e-6 are logged and raised to 1e-6 in the
     * caller's vector.
     */
    fun toImageSpace(posWS: Vec3): Vec2 {
        if (posWS.data[2] < 1.0E-6f) {
            severe("${this.actor.name}.toImageSpace() z is too small: ${posWS.data[2]}. worldZ=${this.actor.worldZ}")
            posWS.data[2] = 1.0E-6f
        }

        // Projection is done by the landscape view's camera.
        return this.landscapeView.camera.worldToImage(posWS)
    }

    /**
     * The 2D form treats (x, z) as a point at height 0 and applies the same depth clamp to the
     * second component.
     */
    fun toImageSpace2d(posWS: Vec2): Vec2 {
        if (posWS.data[1] < 1.0E-6f) {
            severe(
                "${this.actor.name}.toImageSpace() z is too small: ${
                    posWS.data[1]
                }. worldZ=${this.actor.worldZ}"
            )
            posWS.data[1] = 1.0E-6f
        }

        // Example: (10, 40) is projected as (10, 0, 40).
        return this.landscapeView.camera.worldToImage(Vec3(posWS.data[0], 0.0f, posWS.data[1]))
    }

    /**
     * Inverse of the camera projection at a given height; the height is copied unchanged into the
     * result.
     */
    fun imageToWorld(posIS: Vec2, height: Float): Vec3 {
        return Vec3(
            this.landscapeView.camera.imageToWorldX(posIS.data[0], height), this.landscapeView.camera.imageToWorldY(posIS.data[1], height), height
        )
    }

    /**
     * The height comes from the camera for the image row, so only the image point is needed.
     */
    fun imageToWorldSpace(posIS: Vec2): Vec3 {
        return this.imageToWorld(posIS, this.landscapeView.camera.heightAt(posIS.data[1]))
    }

    /**
     * Called by extractAI when the interaction is not ready.
     */
    protected open fun onInteractionIncomplete() {}

    /**
     * Assigning interaction starts the scene if it has not launched; the function is kept for
     * stopIfCurrent.
     */
    fun injectAI(interaction: DualActorScript, func: (ScriptSpineActor) -> Unit) {
        if (DebugFlags.isDebug && (this.debug || this.spine.verbose)) {
            p("=== " + this.actor.name + ": injectAI")
        }
        this.interaction = interaction
        this.currentFunc = func
    }

    /**
     * Detaches the pair scene and function set by injectAI; the scene is not finished here, only
     * released.
     */
    fun extractAI() {
        if (DebugFlags.isDebug && (this.debug || this.spine.verbose)) {
            p("=== ${this.actor.name}: extractAI")
        }
        // Throws IllegalStateException if no scene is held.
        val ai = checkNotNull(this.interaction)
        // A scene that is not ready gives subclasses a chance to react through
        // onInteractionIncomplete before it is released.
        if (!ai.isReady) {
            this.onInteractionIncomplete()
        }
        this.currentFunc = null
        this.interaction = null
    }

    /**
     * Detaches only when the given function is the current one; returns whether it did.
     */
    fun stopIfCurrent(func: (ScriptSpineActor) -> Unit): Boolean {
        if (this.currentFunc == func) {
            this.extractAI()
            return true
        } else {
            return false
        }

    }

    /**
     * For each approach, finds its actor once by name and fires onApproach each time that actor
     * comes within dist.
     */
    private fun updateApproaches() {
        for (approach in this.approachList) {
            // Lookup repeats every tick until a matching child is found; a matching child that is
            // not a SpineActor leaves the cache null and is retried.
            if (approach.cachedActor == null) {
                val container = this.container
                val nameHash = NameHash.of(approach.actorName)
                for (child in container.children) {
                    if (child.nameHash == nameHash) {
                        approach.cachedActor = if (child is SpineActor) { child } else { null }
                        break
                    }
                }

            }

            // Actors whose skeleton is not loaded are skipped and keep their previous inside
            // state.
            if (approach.cachedActor != null) {
                if (approach.cachedActor!!.spine.isLoaded) {
                    val it = approach.cachedActor!!
                    val vec = Vec2(it.worldX, it.worldZ).sub(this.worldPosition)
                    val d = vec.data[0] * vec.data[0] + vec.data[1] * vec.data[1]
                    // Squared distances avoid a square root: dist 50 and offset (40, 20) give 2000
                    // ≤ 2500, so inside.
                    if (d <= approach.dist * approach.dist) {
                        // Fires only on entry; staying inside does not fire again until the actor
                        // has left.
                        if (!approach.isInside) {
                            approach.isInside = true
                            this.onApproach(approach)
                            ++approach.approachCount
                        }
                    } else {
                        // Leaving resets the flag so the next entry counts again.
                        approach.isInside = false
                    }
                }
            }
        }
    }

    /**
     * Smooth falloff score around the point (-1000, 650), 25 at the center and 0 outside.
     */
    fun getProximityScore(pos: Vec2): Float {
        // Normalised so the ellipse edge is 1: radius 530 along x and 125 along y.
        val nx = (pos.data[0] + 1000.0f) / 530.0f
        val ny = (pos.data[1] - 650.0f) / 125.0f
        // p is 1 at the centre and falls to 0 at the edge; clamped at 0 outside.
        val p = max(1.0f - nx * nx - ny * ny, 0.0f)
        // Smoothstep scaled by 25: the centre gives 25, and (-735, 650) gives p = 0.75 and about
        // 21.09.
        return p * p * (3.0f - p * 2.0f) * 25.0f
    }

    /**
     * append command to command queue
     */
    fun addCommand(cmd: ScriptCommand) {
        this.commandQueue.addCommand(cmd)
    }

    /**
     * Pending commands are kept apart from the normal queue; finish flushes them after finishing
     * the current command.
     */
    fun insertCommand(cmd: ScriptCommand) {
        this.commandQueue.addPendingCommand(cmd)
    }

    /**
     * Puts the command into the empty queue and starts it at once.
     */
    fun processCommand(cmd: ScriptCommand) {
        // Only allowed on an empty queue; otherwise throws IllegalStateException.
        if (this.commandQueue.isEmpty) {
            this.commandQueue.addCommand(cmd)
            // advance must start the command, or an IllegalStateException naming the script and
            // actor is thrown.
            if (!this.commandQueue.advance()) {
                val message = "processNext() failed, script=" + this.scriptId + ", actor=" + this.actor.name
                throw IllegalStateException(message.toString())
            }
        } else {
            throw IllegalStateException("Check failed.")
        }
    }

    /**
     * Starts the sub-script at once, so the queue must be empty; add queues it instead.
     */
    fun run(script: ActivityEvent, onFinish: ((ActivityEvent) -> Unit)? = null) {
        this.processCommand(RunScriptCommand(script, onFinish))
    }

    /**
     * Appends a RunScriptCommand; onFinish is handed to the command.
     */
    fun add(script: ActivityEvent, onFinish: ((ActivityEvent) -> Unit)? = null) {
        this.addCommand(RunScriptCommand(script, onFinish))
    }

    /** Queues running [script] as a sub-script, after what is queued (as [add]). */
    fun addActivity(script: ActivityEvent, onFinish: ((ActivityEvent) -> Unit)? = null) {
        this.add(script, onFinish)
    }

    /**
     * Same as add.
     */
    fun startActivity(script: ActivityEvent, onFinish: ((ActivityEvent) -> Unit)? = null) {
        this.add(script, onFinish)
    }

    /** Queues running [script] as a sub-script, after what is queued (as [add]). */
    fun runScript(script: ActivityEvent, onFinish: ((ActivityEvent) -> Unit)? = null) {
        this.add(script, onFinish)
    }

    /**
     * The sub-script goes in through insertCommand, ahead of the normal queue.
     */
    fun addNext(script: ActivityEvent, onFinish: ((ActivityEvent) -> Unit)? = null) {
        this.insertCommand(RunScriptCommand(script, onFinish))
    }

    /** Runs the script of [target] next, here, if the target is available. */
    fun addNext(target: BaseTarget) {
        // Nothing is queued when the target is not available.
        if (target.isAvailable()) this.addNext(target.getScript(this.spine))
    }

    /**
     * The sub-script gets this actor first, which sets its nav and calls its attach.
     */
    fun goAndRunScript(script: LandscapeScript, onFinish: ((ActivityEvent) -> Unit)? = null) {
        script.actor = this.actor
        var target: LandscapeScript = script
        val linkedEntry = script.linkedScript
        // With a linkedScript, a WalkToTargetCommand built from it and carrying the script's flags
        // is run instead.
        if (linkedEntry != null) {
            val walk = WalkToTargetCommand(linkedEntry)
            walk.flags = script.flags
            target = walk
        }
        this.run(target, onFinish)
    }

    /**
     * True only while the current command is a MoveAction and the base animation is "run".
     */
    fun isRunning(): Boolean {
        return this.commandQueue.currentCommandType == MoveAction::class && this.spine.baseAnimation == "run"
    }

    /** Sets the execution flag [f] ([flags]). */
    fun setFlag(f: Int) {
        flags = flags or f
    }

    /**
     * True if any bit of f is set in flags: flags 0b0110 with f 0b0010 gives true, with f 0b1001
     * false.
     */
    fun hasFlag(f: Int): Boolean {
        return (f and this.flags).toUInt() != 0u
    }

    /**
     * dist is the trigger radius in world units; approachCount counts entries, not ticks.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineActor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    )

    /**
     * A bubbling event whose source is this script.
     */
    inner class TypedAction constructor(type: String) : EventBus.Event(type, this@LandscapeScript, bubbles = true)

    companion object

    /** Whether a pair scene ([interaction]) holds this script. */
    val interacting: Boolean
        get() = interaction != null

    /** Ends the pair scene holding this script for both actors, unless it is already ending. */
    fun stopInteraction() {
        // Finishing the scene is skipped when there is none or it has already finished.
        interaction?.takeIf { !it.finished }?.finish()
    }
    /** The actor the script runs ([spine]). */
    fun actor(): SpineActor = spine

    /** Runs [script] next, before what is queued ([addNext]). */
    fun startCommand(script: ActivityEvent) = addNext(script)
    /**
     * Same as addNext.
     */
    fun runCommand(script: ActivityEvent) = addNext(script)
    /**
     * Same as addNext.
     */
    fun runActivity(script: ActivityEvent) = addNext(script)

    /** Queues playing [name] once ([addPlayAnimation]). */
    fun playAnim(name: String) = addPlayAnimation(name)

    /** Queues playing [name] in a loop ([addPlayAnimation]). */
    fun loopAnim(name: String) = addPlayAnimation(name, loop = true)

    /** Queues playing [name], an animation both actors of a pair scene play together, once ([addPlayAnimation]). */
    fun playSharedAnim(name: String) = addPlayAnimation(name)

    /** Queues running [script] as a sub-script ([add]). */
    fun addScript(script: ActivityEvent) = add(script)

    /** Runs [script] as a sub-script ahead of what is queued ([addNext]). */
    fun insertScript(script: ActivityEvent) = addNext(script)

    /** The actor enters the activity it was going to and takes its part in the pair scene [activity]. */
    fun enterActivity(activity: DualActorScript) {
        // The spine enters its going activity before the scene is assigned, and assigning starts
        // the scene if it has not launched.
        this.spine.enterGoingActivity()
        this.interaction = activity
    }

    /** The script does [state] next, in place of what it had queued. */
    fun setState(state: ScriptCommand) {
        // Replaces the queue with the single state command.
        this.commandQueue.clear()
        this.addCommand(state)
    }

    /** The script is set up ([onSetup]): it readies its actor before its first command. */
    protected open fun onUpdate() {}
}
