/*
 * Wraps a Spine skeleton as a landscape actor. It loads the skeleton's asset when first needed,
 * tracks which activity a script has put the actor in, colours the actor by distance, and lets
 * other actors' skeletons ride in its slots. Loading goes through loadAsync and startLoad, which
 * copy the loaded skeleton into spine on the landscape thread; finishLoad then runs the one-time
 * setup hooks and loadedSignal. Activity state moves from goingActivity to activity, then to
 * finished, then to reset, and notifyChange stays silent inside runNested. activateSpine resets
 * tracks and colour each time the actor appears, and tick drives an idle alarm.
 */
package landscape.spine

import color.ColorTransformUtils
import facing.IdleDirections
import geom.Vec2
import names.NameHash
import nav.DebugFlags
import nav.DirectionUtil
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.Anchor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.TextureBounds
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import time.Clock
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ColorApplier
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import app.gesture.scroll.ActorView
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.random.nextLong

/**
 * Open base class: subclasses supply canHandleRequest, getAngleByAnimation, frameRanges,
 * repeatCount and the on* hooks, which all default to doing nothing here.
 */
open class SpineActor : LandscapeActor {
    companion object {}

    /**
     * The same SpineObject is handed to the super constructor and stored in spine, so content and
     * spine are one object whenever this constructor was used.
     */
    constructor(landscapeView: ActorView, spineObject: SpineObject) : super(landscapeView, spineObject) {
        spine = spineObject
        isInteractive = true
        toDisposeOnExit = false
    }

    /**
     * Starts from an empty skeleton built from the view's renderer and root spine assets;
     * startLoad later fills it through copyFrom.
     */
    constructor(landscapeView: ActorView) :
        this(landscapeView, SpineObject(landscapeView.stageRenderer, landscapeView.rootLandscape.spineAssets))

    val spine: SpineObject

    /** The skeleton ([spine]), as the scripts name it. */
    val spineObject: SpineObject
        get() = spine

    val loadedSignal = Signal<SpineActor>()

    /** Tells when the actor is tapped: touched and let go without dragging. */
    val onTap = Signal<MotionEvent>()

    init {
        // The actor passes the pointer on to the scene under it, where a swipe scrolls the time.
        onMotion.add { e ->
            e.propagate = true
            // propagate is set on every event before the tap test, so the scene below also
            // receives taps; a tap is an up event with no movement on either axis.
            if (e.isUp && !e.isMovedX && !e.isMovedY) onTap.dispatch(e)
        }
    }
    private val changedSignal = Signal<SpineActor>()
    private val pivotHighlight = false
    private var autoUpdate = true
    var anchor: Anchor? = null

    /**
     * Per-track bookkeeping for five tracks; setAnimationFrame and resetSpine keep both arrays in
     * step, and only index 0 is read in this class.
     */
    val trackEntries = arrayOfNulls<SpineTrackEntry>(5)
    val animationNames = Array(5) { "" }

    /**
     * Depth of runNested calls; while above zero, notifyChange sends nothing, so a group of state
     * writes yields a single change signal.
     */
    private var nestingLevel = 0

    var activity: String? = null
        set(value) {
            // Example: goingActivity="sit", activity=null; setting activity="sit" first clears
            // goingActivity silently, then stores "sit" and signals once. Only null-to-value and
            // value-to-null changes are accepted; replacing one non-null activity with another
            // throws.
            if (goingActivity == value) runNested { goingActivity = null }
            if (field == value) return
            log("activity=$value for $name")
            if (value != null && field != null) error("Unexpected activity overwrite, field=$field, value=$value for $name")
            field = value
            notifyChange()
        }

    /** The activity the actor is in ([activity]). */
    val currentActivity: String?
        get() = activity

    /**
     * Same rule as activity: a non-null value may not replace another non-null value without
     * passing through null.
     */
    var goingActivity: String? = null
        set(value) {
            if (field == value) return
            log("goingActivity=$value for $name")
            if (value != null && field != null)
                error("Unexpected goingActivity overwrite, field=$field, value=$value for $name")
            field = value
            notifyChange()
        }

    private var activityFinished = false

    /** Set once the actor is activated (activateSpine) and placed in the scene, cleared when reset. */
    var isSpawned = false
        set(value) {
            if (field == value) return
            field = value
            if (!value) log("hidden")
        }

    var detached = false

    var distanceScale = 0f
    /**
     * Idle alarm durations in milliseconds, drawn at random from this range; runTimeRange replaces
     * it when the landscape context mode is 4.
     */
    private var idleTimeRange = LongRange(20000L, 30000L)
    private val runTimeRange = LongRange(20000L, 30000L)
    private var idleTimeout: Clock.Alarm? = null
    var variant: Animator? = null
    var stepIndex = 0
        protected set
    var directionSet = false

    var directionMode = DirectionMode.BY_DIRECTION
    var hasDiagonalWalk = false
        private set
    var hasTurnAnimation = false
        private set

    var walkSpeed = 100f
    var runSpeed = 200f
    var slowSpeed = 50f
    var rotateSpeed = 35f
    var turnRate = 20f
    var angleSpeed = 20f
    var defaultScale = 1f
    open var baseAnimation = "walk"

    /** The base animation key ([baseAnimation]), as the scripts read it. */
    val baseAnimationKey: String
        get() = baseAnimation

    private var valueCallback: ((String, Float) -> Float)? = null
    private var lit = false
    /** Held until releasePending (holdForRelease). */
    var isBusy = false
        private set
    val verbose = false
    var isLoaded = false
        private set
    private var releaseCallback: (() -> Unit)? = null
    private var loadTask: Task? = null

    /**
     * Horizontal unit vector for the current direction: x is the sign of direction and y is always
     * zero.
     */
    open val directionVector: Vec2
        get() {
            val sign = DirectionUtil.sign(direction)
            return Vec2(sign.toFloat(), 0.0f)
        }

    /**
     * The value 1 means the actor is drawn mirrored horizontally; any other index draws it
     * unflipped.
     */
    var directionIndex = 2
        set(value) {
            if (field == value) return
            field = value
            isFlipX = value == 1
        }

    private var parentActor: SpineActor? = null
    val attachments = HashMap<String, Attachment>()
    open val repeatCount: Int = 0
    open val frameRanges: Map<String, Pair<Int, Int>> = emptyMap()

    var assetName = ""
    var assetFolder = ""
    var assetNames = arrayOf<String>()
    var animationOverride: String? = null

    open val walkAnimation: String
        get() = baseAnimation

    open val endAnimationName: String get() = "$baseAnimation/end"

    open fun getAnimationBias(animName: String) = 0f

    fun setAutoUpdate(o: Boolean) {
        autoUpdate = o
    }

    fun setLit(value: Boolean) {
        if (lit == value) return
        lit = value
        updateColorTransform()
    }

    fun setValueCallback(callback: ((String, Float) -> Float)?) {
        valueCallback = callback
    }

    protected fun setIdleTimeRange(range: LongRange) {
        idleTimeRange = range
    }

    /**
     * Defers the script until the skeleton is loaded, and drops it if the actor was disposed in
     * the meantime.
     */
    fun runScriptLoaded(s: ActivityEvent, l: ((ActivityEvent) -> Unit)? = null) {
        loadAsync {
            if (!isDisposed) runScript(s, l)
        }
    }

    fun attachActor(actor: SpineActor, dx: Float = 0f, dy: Float = 0f) {
        attachActor(actor, "container", "container", dx, dy)
    }

    /**
     * The child's scale is its screen scale relative to the parent's, with the sign flipped when
     * the four direction signs multiply to -1. Example: parent screenScale 2, child 1, one sign -1
     * gives -0.5. The child is hidden because the parent's skeleton now draws it.
     */
    fun attachActor(actor: SpineActor, slotName: String, boneName: String, dx: Float = 0f, dy: Float = 0f) {
        val scale = actor.screenScale / screenScale
        val signs = DirectionUtil.sign(directionIndex) * DirectionUtil.sign(direction) *
            DirectionUtil.sign(actor.directionIndex) * DirectionUtil.sign(actor.direction)
        attachActorSkeleton(slotName, boneName, 0.0f, signs * scale, 0.0f, 0.0f, 0.0f,
            dx, dy, 0.0f, true, actor)
        actor.isVisible = false
        actor.parentActor = this
    }

    /**
     * The attachment is recorded under the actor's name even when that actor's skeleton isn't
     * ready (obj null), so attachPendingActors can bind it later; the name must be non-null or the
     * cast throws.
     */
    fun attachActorSkeleton(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actor: SpineActor) {
        val attachmentName = actor.name as String
        val obj = if (isSpineReady(actor)) actor.spine else null
        if (obj != null) spine.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
        attachments[attachmentName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
    }

    /**
     * Registers by name only, then immediately tries to bind this and any other pending attachment
     * from the sibling actors.
     */
    fun registerAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actorName: String) {
        val attachment = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        attachments[actorName] = attachment
        attachPendingActors()
    }

    /**
     * Poses track 0 on a single frame at 30 frames per second (frame 15 gives 0.5 s) and stops the
     * track, so the pose holds. update(0) applies the new animation before the time is moved.
     */
    fun setAnimationFrame(name: String, frame: Int = 0) {
        val track = spine.setAnimation(0, name, false)
        animationNames[0] = name
        trackEntries[0] = track
        spine.update(0.0f)
        if (frame != 0) track.trackTime = frame / 30.0f
        track.stop()
    }

    fun markActivityFinished(finished: Boolean) {
        val current = activityFinished
        // Finishing twice without a reset in between is treated as a state error.
        if (current && finished) error("Finishing activity for the second time for $name")
        if (current == finished) return
        activityFinished = finished
        notifyChange()
    }

    /**
     * Requires a pending goingActivity; both writes happen inside runNested, so listeners see only
     * the final state through the one notifyChange after it.
     */
    fun enterGoingActivity() {
        check(!isDisposed)
        val current = goingActivity ?: error("goingActivity is null on enter for $name")
        if (activity == current) return
        log("enterGoingActivity() value=$goingActivity for $name")
        runNested {
            activity = goingActivity
            goingActivity = null
        }
        notifyChange()
    }

    fun resetActivity() {
        // Nothing to reset returns early, so no change signal is sent.
        if (activity == null && goingActivity == null && !activityFinished) return
        log("resetActivity() for $name")
        runNested {
            activity = null
            goingActivity = null
            markActivityFinished(false)
        }
        notifyChange()
    }

    /** Leaves the activity (as [resetActivity]). */
    fun clearActivity() = resetActivity()

    fun finishActivity() {
        // Without any activity, finishing is ignored rather than recorded.
        if (activity == null && goingActivity == null) return
        markActivityFinished(true)
    }

    val hasActivity: Boolean
        get() = activity != null || goingActivity != null

    fun isActivityActive(activityId: String) =
        (activity == activityId || goingActivity == activityId) && !activityFinished

    /**
     * The check makes a subclass that accepts a request fail loudly unless that activity is
     * already active and not finished.
     */
    fun isActivityAllowed(activityId: String) =
        canHandleRequest(activityId).also { check(!it || isActivityActive(activityId)) }

    protected open fun canHandleRequest(request: String) = false

    fun runActivityScript(activityId: String, script: ActivityEvent) {
        // Marks the activity as pending unless the actor is already in it, and passes
        // resetActivity as the callback given to runScript.
        if (activity != activityId) goingActivity = activityId
        runScript(script) { resetActivity() }
    }

    fun cancelScript() {
        script?.cancel()
        resetState()
    }

    /**
     * Hides the actor, marks it not spawned and detached, clears its depth to NaN and drops all
     * activity state.
     */
    open fun resetState() {
        isVisible = false
        isSpawned = false
        detached = true
        pseudoZ = Float.NaN
        resetActivity()
    }

    fun setStand(i: Int = -1) {
        directionSet = true
        // An explicit angle in degrees is normalized with (i + 360) % 360, so -90 becomes 270; -1
        // is the sentinel for taking the angle from the current animation.
        val newAngle = if (i != -1) (i + 360) % 360 else getFacingAngle()
        val (dirName, dir) = IdleDirections.byAngle(newAngle)
        val name = variant?.let { "${it.folder}/idle/$dirName" } ?: "idle/$dirName"
        direction = dir
        // Falls back to "default" when the skeleton has no idle animation for that direction or
        // variant.
        val animation = if (spine.state.hasAnimation(name)) name else "default"
        setAnimationFrame(animation, 0)
    }

    /**
     * For direction 1 the angle is mirrored by animation suffix: "walk/45" gives 135, "from_45"
     * gives 225, and "0" (or angle 0) gives 180. Adding 360 and taking the remainder keeps the
     * result in 0..359 for inputs down to -360.
     */
    fun getFacingAngle(): Int {
        val current = animationNames[0]
        var newAngle = getAngleByAnimation(current)
        if (direction == 1) {
            when {
                current.endsWith("/45") -> newAngle = 135
                current.endsWith("/from_45") -> newAngle = 225
                current.endsWith("/0") || newAngle == 0 -> newAngle = 180
            }
        }
        newAngle += 360
        return newAngle % 360
    }

    open fun getAngleByAnimation(name: String, time: Float = 0f, duration: Float = 1f): Int = 0

    fun getAngleByTrack(track: SpineTrackEntry): Int {
        val name = track.animationName ?: return 0
        return getAngleByAnimation(name, track.trackTime, track.trackDuration)
    }

    /**
     * Returns null and runs l immediately when the skeleton is already loaded; otherwise l runs
     * through finishLoad once the load task completes.
     */
    fun loadAsync(l: ((SpineActor) -> Unit)? = null): Task? {
        if (spine.isLoaded) {
            l?.invoke(this)
            return null
        }
        return startLoad { finishLoad(l) }
    }

    /**
     * The setup block, including onLoadFinished and loadedSignal, runs only on the first completed
     * load; l runs on every call.
     */
    private fun finishLoad(l: ((SpineActor) -> Unit)?) {
        if (isDisposed) return
        // A load that finished after its landscape closed starts nothing off stage.
        if (landscape.isDisposed) return
        if (!isLoaded) {
            onLandscapeInfoReady(landscape.info)
            ticker = landscape.renderer.ticker
            isVisible = false
            isLoaded = true
            onLoadFinished()
            loadedSignal.dispatch(this)
        }
        l?.invoke(this)
    }

    /**
     * Must be called on the renderer thread. An existing task is reused while it is still running,
     * or when it finished successfully and wasn't cancelled; a failed or cancelled task is
     * replaced.
     */
    private fun startLoad(callback: () -> Unit): Task {
        landscape.renderer.threadController.assertThread()
        loadTask?.takeIf { !it.isFinished || (!it.isCancelled && it.isSuccess) }?.let { t ->
            // A second load request reuses the existing task unless it has failed: the callback
            // runs once it has finished, after the loaded object is copied in (posted below).
            if (t.isFinished) landscape.threadController.post { callback() } else t.onFinishSignal.add { if (!t.isCancelled && t.isSuccess) landscape.threadController.post { callback() } }
            return t
        }
        val path = landscape.folderPath + "/" + assetName + ".zip"
        val spineFormat = path.startsWith("assets://")
        val task: Task = if (spineFormat) {
            SpineLoadTask(landscape.renderer, landscape.spineAssets, path, assetFolder, assetNames)
        } else {
            SpineDownloadForLandscapeTask(landscape, assetFolder, assetNames, path, 0)
        }
        // Only a successful, non-cancelled task with a non-null object copies it into spine, and
        // that copy is posted to the landscape thread before the callback runs.
        task.setOnFinishCallbackFun {
            if (!task.isCancelled && task.isSuccess) {
                val o = if (spineFormat) (task as SpineLoadTask).obj else (task as SpineDownloadForLandscapeTask).obj
                if (o != null) {
                    landscape.threadController.post {
                        spine.copyFrom(o)
                        spine.scale = 1.0001f
                        spine.isPlaying = true
                        updateBounds()
                        callback()
                    }
                }
            }
        }
        task.start()
        loadTask = task
        return task
    }

    /**
     * Bounds come in skeleton units. Width, height and xLeft are multiplied by both the content
     * scale and the actor scale, while hitRect uses the content scale only. Example: bounds.x -50,
     * content scale 0.5, scale 2 gives xLeft -50.
     */
    fun updateBounds() {
        val bounds = measureBounds()
        val s = content.scale
        val t = bounds.x * s * scale
        xLeft = t
        width = bounds.width * s * scale
        height = bounds.height * s * scale
        hitRect = TextureBounds(bounds.x * s, bounds.y * s, bounds.width * s, bounds.height * s)
    }

    open fun measureBounds(): TextureBounds {
        // With an override, the skeleton is posed on that animation at time 0 for measuring, then
        // track 0 is cleared and the setup pose restored, which drops whatever was playing on
        // track 0.
        return animationOverride?.let { animationName ->
            spine.state.setAnimation(0, animationName, true)
            spine.update(0.0f)
            val result = spine.getBounds(0)
            spine.state.clearTrack(0)
            spine.state.setEmptyAnimations(0.0f)
            spine.skeleton.setToSetupPose()
            result
        } ?: spine.getBounds(1)
    }

    /**
     * Clears every track and returns to the setup pose, and empties the name and entry arrays so
     * they match the cleared state.
     */
    fun resetSpine() {
        spine.state.clearTracks()
        spine.state.setEmptyAnimations(0.0f)
        spine.skeleton.setToSetupPose()
        animationNames.fill("")
        trackEntries.fill(null)
        if (DebugFlags.isEnabled && verbose) log("===  $name: clear all tracks")
    }

    fun removeFromParentSlot() {
        parentActor?.detachActor(this)
    }

    fun detachActor(actor: SpineActor) {
        // The actor must currently be attached; removeSkeletonFromSlot also throws if no
        // attachment is recorded under its name.
        checkNotNull(actor.parentActor)
        val actorName = actor.name as String
        removeSkeletonFromSlot(actorName)
        actor.isVisible = true
        actor.parentActor = null
    }

    fun removeSkeletonFromSlot(actorName: String) {
        val attachment = checkNotNull(attachments.remove(actorName))
        spine.removeSkeletonFromSlot(attachment.slot)
    }

    /**
     * Binds each attachment still lacking a skeleton to the sibling in the parent container whose
     * name hash matches, once that sibling's skeleton is ready; the parent must be a
     * DisplayObjectContainer.
     */
    fun attachPendingActors() {
        attachments.forEach { (name, attachment) ->
            if (attachment.obj == null) {
                val container = parent as DisplayObjectContainer
                val hash = NameHash.of(name)
                val e = container.children.firstOrNull { it.nameHash == hash }
                if (e != null && isSpineReady(e)) {
                    check(e is SpineActor)
                    val obj = e.spine
                    spine.attachSkeletonToSlot(attachment.slot, attachment.bone, attachment.mass, attachment.scale,
                        attachment.angBias, attachment.sx, attachment.sy, attachment.x, attachment.y,
                        attachment.mixDuration, attachment.discardSlot, obj)
                    attachment.obj = obj
                }
            }
        }
    }

    /**
     * Ready means the skeleton has a valid texture, and a valid texture must imply a loaded
     * skeleton; passing anything other than a SpineActor throws.
     */
    private fun isSpineReady(actor: DisplayObject): Boolean {
        check(actor is SpineActor)
        val obj = actor.spine
        val texture = obj.texture
        return if (texture != null && texture.isValid) {
            check(obj.isLoaded)
            true
        } else false
    }

    fun containsAttachment(actor: SpineActor) = attachments[actor.name] != null

    fun hasParentActor(): Boolean = parentActor != null

    fun getBonePosition(name: String) = spine.getBonePosition(name).mul(scale)

    /**
     * Bone offsets are skeleton-local and scaled; x is mirrored by the facing sign, so the point
     * follows a flipped drawing.
     */
    fun getDirectedBonePosition(name: String): Vec2 {
        val b = getBonePosition(name)
        b.data[0] = b.data[0] * DirectionUtil.sign(direction)
        return b
    }

    fun getWorldBonePosition(name: String) = getDirectedBonePosition(name).add(worldPositionXY)

    /** Where the bone [name] is in the world ([getWorldBonePosition]). */
    fun getPointWorldPosition(name: String): Vec2 = getWorldBonePosition(name)

    fun flipStep() {
        stepIndex = DirectionUtil.flip(stepIndex)
    }

    fun requireVariant(): Animator = checkNotNull(variant)

    enum class DirectionMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    data class Attachment(var slot: String, var bone: String,
                          val mass: Float, val scale: Float, val angBias: Float, val sx: Float, val sy: Float,
                          val x: Float, val y: Float, val mixDuration: Float, val discardSlot: Boolean, var obj: SpineObject?)

    /**
     * A callback result wins unless it is NaN. Turn and end-type names return 0 before the walk
     * test, so "walk/end" is still 0. Example: "walk/45", walkSpeed 100, speedFactor 0.8 gives 80.
     * Run names return runSpeed unscaled, and "rotation/45" at phase 0.25 gives |0.25 - 0.5| * 2 =
     * 0.5.
     */
    protected open fun computeTrackSpeed(name: String, phase: Float): Float {
        val override = valueCallback
        if (override != null) {
            val value = override(name, phase)
            if (!value.isNaN()) return value
        }
        if (name.endsWith("/turn")) return 0.0f
        val idleNames = listOf("$baseAnimation/end", "$baseAnimation/finish", "$baseAnimation/stop", "rotation/0")
        if (idleNames.contains(name)) return 0.0f
        val speed: Float
        val multiplier: Float
        when {
            name.startsWith("walk") || name.contains("walk/") || name == walkAnimation -> { speed = walkSpeed; multiplier = speedFactor }
            name.startsWith("run") -> return runSpeed
            listOf("rotation/45", "rotation/from_45").contains(name) -> { speed = abs(phase - 0.5f); multiplier = 2.0f }
            else -> return 0.0f
        }
        return speed * multiplier
    }

    /**
     * The variant's factor is used unless it is missing or NaN, in which case defaultScale
     * applies.
     */
    val speedFactor: Float
        get() {
            val factor = variant?.speedFactor ?: Float.NaN
            return if (factor.isNaN()) defaultScale else factor
        }

    /** The scale walk speeds are taken at ([speedFactor]). */
    val effectiveScale: Float
        get() = speedFactor

    val currentTrackSpeed: Float
        get() {
            val track = spine.state.getCurrent(0)
            // The phase passed on is trackTime divided by trackDuration.
            if (track != null) track.animationName?.let { return computeTrackSpeed(it, track.trackTime / track.trackDuration) }
            return 0.0f
        }

    // 0 when no frame range is set for the current animation, 1 when the current frame is outside it, 2 when inside
    open val trackPhase: Int
        get() {
            // Example: duration 1 s gives 31 frames. With range (5, 10) and repeatCount 0, frame 7
            // gives 2 and frame 12 gives 1. Range (25, 34) wraps to start 25, end 3, and frames
            // 3..25 then count as outside.
            val name = animationNames[0]
            val frameRange = frameRanges[name] ?: return 0
            val currentTrack = getCurrentTrackEntry()
            val duration = currentTrack.trackDuration
            val trackTime = currentTrack.trackTime % duration
            val frameTime = (trackTime * 30.0f).toInt()
            val frameCount = floor(duration * 30.0f).roundToInt() + 1
            val start = (frameRange.first + repeatCount) % frameCount
            val end = (frameRange.second + repeatCount) % frameCount
            val outside = if (start < end) start > frameTime || frameTime > end else frameTime in end..start
            return if (outside) 1 else 2
        }

    /**
     * Throws when track 0 hasn't been set since the last resetSpine.
     */
    fun getCurrentTrackEntry() =
        trackEntries[0] ?: throw IllegalStateException("Required value was null.")

    /**
     * Read from the loaded skeleton, so this is only meaningful after loading; activateSpine calls
     * it.
     */
    fun updateAnimationFlags() {
        hasTurnAnimation = spine.state.hasAnimation("walk/turn") ||
            spine.state.hasAnimation("walk/0_to_45") ||
            spine.state.hasAnimation("walk/0_to_45_left")
        hasDiagonalWalk = spine.state.hasAnimation("walk/45") ||
            spine.state.hasAnimation("walk/from_45")
    }

    /**
     * On step 1 for the "0" and "from_90" animations, or step 2 for "from_45", the track starts
     * halfway through, so the stride continues on the other foot.
     */
    fun adjustTrackTime(animName: String, track: SpineTrackEntry) {
        when {
            (animName == resolveAnimationName("0") || animName == resolveAnimationName("from_90")) && stepIndex == 1 -> track.trackTime = track.trackDuration * 0.5f
            animName == resolveAnimationName("from_45") && stepIndex == 2 -> track.trackTime = track.trackDuration * 0.5f
        }
    }

    /**
     * Example: variant folder "dog", baseAnimation "walk", suffix "0" gives "dog/walk/0"; without
     * a variant it gives "walk/0".
     */
    fun resolveAnimationName(suffix: String) =
        variant?.let { "${it.folder}/$baseAnimation/$suffix" } ?: "$baseAnimation/$suffix"

    /**
     * Distance is worldZ as a fraction of the camera's far plane. When lit, the "light" distance
     * colour is combined onto a white base; otherwise the landscape's default distance colour is
     * applied. Skipped entirely while autoUpdate is off.
     */
    override fun updateColorTransform() {
        if (!autoUpdate) return
        val distance = worldZ / landscapeView.camera.far
        val t = content.requestColorTransform()
        if (lit) {
            val v = ColorTransformUtils.create()
            ColorApplier.applyDistanceColor(context, v, distance, "light")
            ColorTransformUtils.setColor(t, 0xFFFFFF)
            ColorTransformUtils.concat(t, v, t)
        } else {
            ColorApplier.applyDistanceColor(landscapeView.landscapeContext, t, distance)
        }
        content.applyColorTransform()
    }

    private fun updatePivotAttachment() {
        // The pivot marker is shown only on skeletons that have a "pivot" slot, and only while the
        // debug flag is on.
        if (spine.skeleton.hasSlot("pivot")) spine.setAttachment("pivot", if (DebugFlags.showActorPivots.value == true || pivotHighlight) "spot_red" else "")
    }

    private fun onShowActorPivotsChange(z: Boolean) { updatePivotAttachment() }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val delta = e?.delta as LandscapeContextDelta
        // Only whole-context or light changes recolour the actor.
        if (!delta.all && !delta.light) return
        updateColorTransform()
    }

    protected open fun onReset() {}

    protected open fun onLoadFinished() {
        onActorLoaded()
    }

    protected open fun onActorLoaded() {}

    /** The actor was activated (activateSpine): it sets its look for this appearance. */
    protected open fun onActivated() {}

    protected open fun onTimeUpdate(secondsDelta: Float) {}

    protected open fun onLandscapeInfoReady(landscapeInfo: LandscapeInfo) {}

    open fun onAnimationEvent(trackIndex: Int, data: AnimationParams, track: SpineTrackEntry?) {}

    fun refreshIdleTimer() {
        if (isDisposed) return
        idleTimeout = createIdleTimeout()
    }

    /**
     * Picks a duration uniformly within the inclusive millisecond range, using the run range when
     * the landscape mode is 4.
     */
    private fun createIdleTimeout(): Clock.Alarm {
        val range = if (landscape.context.mode == 4) runTimeRange else idleTimeRange
        return Clock.Alarm(Random.nextLong(range))
    }

    // Signals a change unless called from inside runNested
    private fun notifyChange() {
        if (nestingLevel == 0) changedSignal.dispatch(this)
    }

    /**
     * Counts the nesting depth, so nested calls also stay silent until the outermost block
     * returns.
     */
    private fun runNested(block: () -> Unit) {
        nestingLevel += 1
        block()
        nestingLevel -= 1
    }

    fun holdForRelease(releaseCallback: () -> Unit) {
        // Only one hold at a time; releasePending must follow each holdForRelease.
        check(!isBusy)
        this.releaseCallback = releaseCallback
        isBusy = true
    }

    fun releasePending() {
        // Busy is cleared before the callback runs, and the callback is dropped after a single
        // use.
        check(isBusy)
        isBusy = false
        releaseCallback?.invoke()
        releaseCallback = null
    }

    /**
     * Subscriptions added here are removed in doRemoved using the same bound function references.
     */
    override fun doAdded() {
        super.doAdded()
        spine.isPlaying = isPlay
        landscapeView.landscapeContext.onChange.add(::onLandscapeContextChange)
        updateColorTransform()
        DebugFlags.showActorPivots.add(::onShowActorPivotsChange)
    }

    /**
     * Cancelling the load stops a late completion, and finishLoad also returns early for a
     * disposed actor.
     */
    override fun doDispose() {
        super.doDispose()
        loadTask?.cancel()
        loadTask = null
    }

    override fun doPlayChange(z: Boolean) {
        if (content !is SpineObject) return
        spine.isPlaying = isPlay
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.landscapeContext.onChange.remove(::onLandscapeContextChange)
        DebugFlags.showActorPivots.remove(::onShowActorPivotsChange)
    }

    override fun exited() {
        super.exited()
    }

    /**
     * Applies only on a real change, and recolours when the actor becomes visible while on a
     * stage.
     */
    override fun setVisible(value: Boolean) {
            if (super.isVisible() != value) {
                super.setVisible(value)
                if (value && stage != null) updateColorTransform()
            }
        }

    /**
     * Runs on each appearance. Tracks are cleared and the ground distance colour applied before
     * the actor is shown; onActivated runs before isSpawned is set; animation flags and pivot are
     * read from the reset skeleton; onReset runs last.
     */
    fun activateSpine() {
        val obj = spine
        obj.isPlaying = true
        obj.isUseCulling = true
        obj.onPostUpdate.removeAll()
        this.resetSpine()
        val t = spine.requestColorTransform()
        ColorApplier.applyDistanceColor(landscapeView.landscapeContext, t, distanceMeters, "ground")
        spine.applyColorTransform()
        vx = 0f
        isVisible = true
        onActivated()
        isSpawned = true
        detached = false
        updateAnimationFlags()
        updatePivotAttachment()
        onReset()
    }

    open fun resetHook() {
        stepIndex = 0
    }

    /**
     * The alarm fires once and is then cleared. When idle with no script, the skeleton is loaded
     * and onTimeUpdate gets the duration in seconds (25000 ms gives 25) without rearming. While
     * busy nothing is rearmed; otherwise a new alarm is set.
     */
    override fun tick(groundDelta: Long) {
        super.tick(groundDelta)
        val timeout = idleTimeout
        if (timeout != null && timeout.isDue) {
            idleTimeout = null
            if (!isBusy) {
                if (activity == null && script == null) {
                    loadAsync { onTimeUpdate(timeout.durationMs / 1000f) }
                    return
                }
                refreshIdleTimer()
            }
        }
    }

    /** Runs [l] once the actor's spine is loaded ([loadAsync]). */
    fun whenReady(l: (SpineActor) -> Unit) {
        loadAsync(l)
    }

    /** Has the actor run [script] from now on ([runScript]). */
    fun addTask(script: ActivityEvent) = runScript(script)
    /** Draws [actor] in this one's slot [slotName], on its bone [boneName] ([attachActor]). */
    fun addAttachment(actor: SpineActor, slotName: String, boneName: String) = attachActor(actor, slotName, boneName)

    /** Lets go of [actor], drawn by itself again ([detachActor]). */
    fun removeAttachment(actor: SpineActor) = detachActor(actor)

    /** Stops going to its activity and is in it ([enterGoingActivity]). */
    fun stopActing() = enterGoingActivity()

    /** Whether it was put away, out of the scene ([detached], [resetState]). */
    val isDetached: Boolean
        get() = detached
    /** Whether the actor is in the activity [activityId] or going to it ([isActivityActive]). */
    fun isInActivity(activityId: String) = isActivityActive(activityId)

    /** The activity the actor is in, waiting for its partner ([activity]). */
    fun getAwaitedActivityId(): String? = activity

    /**
     * Same value as getAwaitedActivityId and currentActivity.
     */
    fun getCurrentActivityId(): String? = activity

    /** The animation the actor moves with ([baseAnimation]): "walk", "run", ... */
    fun setMoveAnim(name: String) {
        baseAnimation = name
    }

    fun setBaseAnim(name: String) = setMoveAnim(name)

    /** Brings the actor's place, facing and colours on the screen up to date with where it stands. */
    fun update() {
        updatePosition()
        updateDirection()
        updateColorTransform()
    }
}
