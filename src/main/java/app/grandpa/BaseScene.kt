package app.grandpa

import actor.command.FinishCommand
import actor.command.ScriptCommand
import animals.PigActor
import app.commands.ScriptHuman
import app.landscape.grandma.GrandmaActor
import app.grandpa.model.GrandpaController as WalkBehavior
import app.grandpa.model.GrandpaSkinSets
import behavior.WaterAnimations
import app.commands.HeadTurnActor
import app.gesture.scroll.ActorView
import geom.Vec2
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import landscape.spine.SpineActor
import navigation.Navigator
import script.ActivityEvent
import village.ActorMovement
import village.LandscapeScript
import village.ScriptSoundPlayer
import village.SpineAnimator
import village.VillageArena
import village.VillageLandscape
import weather.WeatherModel

abstract class BaseScene(id: String) : ScriptHuman(id) {

    companion object {
        val headAnims = arrayOf(
            "head_3_2", "head_face", "head_face_back", "head_profil",
            "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back",
        )
        val nakedAnims = arrayOf(
            "naked_flowers", "naked_gray", "naked_strip"
        )

        /** Grandpa's skins for bathing ([nakedAnims]). */
        val skinNames: Array<String>
            get() = nakedAnims

        /** The slots of grandpa's skin that are tinted at night. */
        fun tintedSlotNames(): Array<String> = GrandpaSkinSets.getTintSlots()
    }

    inner class UmbrellaOpenAction : ScriptCommand() {

        private val animName = "umbrellaOpen"
        
        override fun describe(): String {
            return animName
        }

        /**
         * The umbrella item is attached only when the opening animation on track 0 completes.
         */
        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime) {
                showUmbrella()
            }
        }

        override fun execute() {
            actor.isVisible = true
            activityMixer.play(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAction : ScriptCommand() {

        private val animName = "umbrellaClose"
        
        override fun describe(): String {
            return animName
        }

        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime)
        }

        override fun execute() {
            actor.isVisible = true
            // Dropping the item before the closing animation runs; hideUmbrella checks the flag
            // and throws if the umbrella is not up.
            if (umbrellaUp) hideUmbrella()
            activityMixer.play(0, "umbrella/end_left", false)
        }
    }

    init {
        actorConfig.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
        completeMargin = 0.6f
    }

    /**
     * Tracks whether the umbrella item is attached so finishing or closing drops it only once it
     * was shown.
     */
    private var umbrellaUp = false

    private fun showUmbrella() {
        umbrellaUp = true
        human.attachItem(0, 0, "umbrella", null, 0f, 0.93f)
    }

    /**
     * The flag stays true after dropping, so a later close or finish calls dropSlotNow again.
     */
    private fun hideUmbrella() {
        check(umbrellaUp)
        human.dropSlotNow("umbrella")
    }

    private fun getGrandmaActor(): GrandmaActor {
        return gameContext.grandma
    }

    protected val pig: PigActor
        get() = gameContext.pigActor

    val grandpa: GrandpaActor
        get() = actor as GrandpaActor

    protected val walkBehavior: WalkBehavior
        get() = grandpa.controller

    protected fun playUmbrellaAnim() {
        loadSkeleton("umbrella", "animation", 1f)
    }

    override fun onSetup() {
        super.onSetup()
        // Pig and grandma are loaded ahead so they are ready when the scene needs them; the
        // callbacks do nothing.
        pig.loadAsync { _ -> }
        getGrandmaActor().loadAsync { _ -> }
    }

    override val walkRunAnimations: Set<String> get() {
        return super.walkRunAnimations.plus(WaterAnimations.anims).plus(
            setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
        )
    }

    override fun onFinish() {
        super.onFinish()
        // On finish the pig is hidden and any raised umbrella is dropped, so neither lingers after
        // the scene.
        pig.isVisible = false
        if (umbrellaUp) hideUmbrella()
    }

    override fun isPlainWalkAnim(baseAnim: String): Boolean {
        // Any animation name containing "home" is never treated as a plain walk.
        if (baseAnim.contains("home")) {
            return false
        }
        return super.isPlainWalkAnim(baseAnim)
    }

    inner class StretchAction : ScriptCommand() {
        private val animName = "stretch"
        override fun describe(): String {
            return animName
        }

        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime)
        }

        override fun execute() {
            actor.isVisible = true
            activityMixer.play(0, "stretch", false)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Closing the umbrella starts with no blend from the current animation.
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun resolveTransition(cur: String, next: String): Array<String>? {
        // Leaving water goes to walking through walk/start; any other next animation gets no
        // transition.
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
            return null
        }
        if (WaterAnimations.anims.contains(cur)) {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
            return null
        }
        return super.resolveTransition(cur, next)
    }

    // What the scenes call under their own names.

    /** The village ([gameContext]). */
    protected val context: VillageArena
        get() = gameContext

    /** How grandpa moves ([actorConfig]). */
    protected val movement: ActorMovement
        get() = actorConfig

    protected val motion: ActorMovement
        get() = actorConfig

    /** Plays grandpa's animations ([activityMixer]). */
    protected val animator: SpineAnimator
        get() = activityMixer

    /** Whom grandpa keeps his distance from at his place ([getSpawnedActors]). */
    protected val trackedActors: ArrayList<SpineActor>
        get() = getSpawnedActors()

    protected val occupiedItems: ArrayList<SpineActor>
        get() = getSpawnedActors()

    /** The weather ([mapTools]). */
    protected val environment: WeatherModel
        get() = mapTools

    /** Seconds the scene has run ([elapsedSeconds]). */
    protected val activeTime: Float
        get() = elapsedSeconds

    /** The command grandpa goes home with ([createExitCommand]). */
    fun createGoHomeCommand(): ScriptCommand = createExitCommand()

    fun createSettings(): ScriptCommand = createExitCommand()

    /** Whether the scene was started with [flag] ([hasFlag]). */
    protected fun isStartState(flag: Int): Boolean = hasFlag(flag)

    /** Puts grandpa at [offset] from the node [nodeId] at once ([spawnWithOffset]). */
    protected fun placeAtNode(nodeId: Int, offset: Vec2) = spawnWithOffset(nodeId, offset)

    /** Grandpa comes out of the house first ([addHomeOutSpawn]). */
    protected fun setupHuman() = addHomeOutSpawn()

    /** Keeps grandpa apart from whom he sits with for [dt] seconds ([separateActors]). */
    protected fun advance(dt: Float) = separateActors(dt)

    protected fun updateAction(dt: Float) = separateActors(dt)

    /** The village ([gameContext]), as some scenes name it. */
    protected val village: VillageArena
        get() = gameContext

    /** The season's id: "winter", "spring", "summer" or "autumn". */
    protected val season: String
        get() = villageLandscape.context.seasonModel.seasonId

    protected fun season(): String = season

    protected val randomizer: Random
        get() = random

    /** What grandpa holds things with ([human]). */
    protected val itemHolder: HeadTurnActor
        get() = human

    /** Grandpa's spine actor ([spine]). */
    protected val displayActor: SpineActor
        get() = spine

    protected val walker: SpineActor
        get() = spine

    /** The sled grandpa rides: the pig's skeleton. */
    protected val sledSpine: SpineObject
        get() = pig.spine

    /** Grandpa's scale in the scene ([SpineActor.defaultScale]). */
    protected var sizeScale: Float
        get() = spine.defaultScale
        set(value) {
            spine.defaultScale = value
        }

    /** How early, in seconds, his way out of the door ends ([completeMargin]). */
    protected var depthOffset: Float
        get() = completeMargin
        set(value) {
            completeMargin = value
        }

    /** Grandpa ([spine]), as the door scenes name him. */
    protected val figure: SpineActor
        get() = spine

    /** Gives grandpa back the colours of where he stands ([applyDistanceTint]). */
    protected fun restoreColors() = applyDistanceTint()

    /** How the scene ranks against others, and whether it runs alone: kept for the scheduler. */
    private var priority = 0
    private var exclusive = false

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setExclusive(exclusive: Boolean) {
        this.exclusive = exclusive
    }

    /** A short scene of grandpa's stroll about the house. */
    var isMiniScene = false

    /** Puts grandpa at the node [nodeId] at once ([spawn]). */
    protected fun spawnAtPoint(nodeId: Int) = spawn(nodeId)

    protected fun placeActor(nodeId: Int) = spawn(nodeId)

    protected fun placeAt(nodeId: Int) = spawn(nodeId)

    protected fun moveToIndex(nodeId: Int) = spawn(nodeId)

    protected fun teleportTo(nodeId: Int) = spawn(nodeId)

    protected fun startAnimation(nodeId: Int) = spawn(nodeId)

    /** Grandpa comes out of the house ([addHomeOutSpawn]). */
    protected fun spawn() = addHomeOutSpawn()

    protected fun spawnAtStart() = addHomeOutSpawn()

    protected fun exitHome() = addHomeOutSpawn()

    protected fun prepareHuman() = addHomeOutSpawn()

    protected fun prepareWalk() = addHomeOutSpawn()

    protected fun addHumanStep() = addHomeOutSpawn()

    protected fun queueIdle() = addHomeOutSpawn()

    protected fun leaveHome(spawnSlot: Int) = addHomeOutSpawn(spawnSlot)

    fun createLeaveCommand(): ScriptCommand = createExitCommand()

    fun createArrivalCommand(): ScriptCommand = createExitCommand()

    /** Queues playing [name] once ([addPlayAnimation]). */
    protected fun runAnimation(name: String) = addPlayAnimation(name)

    /** Drops what is queued. */
    protected fun clearQueue() = commandQueue.clear()

    /** Queues [cmd] ([addCommand]). */
    protected fun add(cmd: ScriptCommand) = addCommand(cmd)

    /** Runs [script] next, grandpa going to its place first ([goAndRunScript]). */
    protected fun runScriptOn(script: LandscapeScript) = goAndRunScript(script)

    /** Queues running [script] ([add]). */
    protected fun playScript(script: ActivityEvent) = add(script)

    /** Plays grandpa's sounds ([soundPlayer]). */
    fun getSoundTarget(): ScriptSoundPlayer = soundPlayer

    /** Grandpa goes by the nodes of [nav] only, from now on. */
    protected fun setSpineSet(nav: Navigator) {
        this.nav = nav
    }

    /** Grandpa's spine actor ([spine]), what the kite's ropes and things near him hang on. */
    protected val region: SpineActor
        get() = spine

    fun getArmature(): SpineActor = spine

    /** Grandpa's skeleton ([spineObject]). */
    fun getSkeletonAnimation(): SpineObject = spineObject

    /** The landscape's view ([landscapeView]). */
    fun getLandscape(): ActorView = landscapeView

    fun getView(): ActorView = landscapeView

    /** The village landscape ([villageLandscape]). */
    fun getHost(): VillageLandscape = villageLandscape

    /** The hour of the landscape's local time, 0 to 24. */
    fun getHour(): Float = (villageLandscape.context.model.moment.localTimeMs() % 86_400_000L) / 3_600_000f

    /** Whether the scene was started with [flag] ([hasFlag]). */
    protected fun hasEntryFlag(flag: Int): Boolean = hasFlag(flag)

    /** The command grandpa goes into the house with ([homeInState]). */
    fun createMoveCommand(): HomeIn = homeInState

    /** Grandpa keeps to the route [route] from now on ([setSpineSet]). */
    protected fun setStartDelay(route: Navigator) = setSpineSet(route)

    /**
     * Grandpa has come into the scene, out on the village's ground wherever he was ([stopActor]):
     * moves that would turn him about are refused ([activated]).
     */
    protected fun onEnterDone() {
        stopActor()
        activated = true
    }

    protected fun isDebug(): Boolean = debug

    /** Grandpa's spine actor ([spine]), whose scale and way things near him take. */
    fun getNavigator(): SpineActor = spine

    /** The random pauses of the scene ([random]). */
    protected fun getDelays(): Random = random

    /**
     * Ends the scene, doing nothing: at its first step, so the one who runs it sees it start (a
     * scene run at once must not end inside its start).
     */
    protected fun skip() = addCommand(FinishCommand())

    /** The scene starts: it subscribes to the events it follows. */
    protected open fun registerListeners() {}

    protected open fun subscribeEvents() = registerListeners()

    /** The scene ends: it unsubscribes. */
    protected open fun unregisterListeners() {}

    protected open fun unsubscribeEvents() = unregisterListeners()

    protected open fun unsubscribe() = unsubscribeEvents()

    override fun doStart() {
        super.doStart()
        subscribeEvents()
    }

    override fun onExit() {
        super.onExit()
        unsubscribe()
    }

    /** Grandpa, as he turns his head ([human]). */
    val headTurnActor: HeadTurnActor
        get() = human
    /** Grandpa ([grandpa]), as the pair scenes name him. */
    val grandpaActor: GrandpaActor
        get() = grandpa
}
