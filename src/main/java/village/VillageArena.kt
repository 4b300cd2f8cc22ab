/*
 * Holds the village's shared world: one actor container, the walk graph and its levels, the event
 * bus, the door's animator and state, and the spine factory. Actors are lazy and add themselves to
 * the container on first read. Many members are aliases that return the same object, so reading
 * any of them creates or reaches one shared instance. [landscape] must be set before anything
 * reads the view, the context or a lazy actor. [disposed] stops spines that finish loading later
 * from joining the container. Pair scenes send grandpa walking with his own script and give
 * grandma a script of her own that brings her back in.
 */
package village

import app.window.AppWindow
import animals.PigActor
import app.dog.Dog
import app.gesture.scroll.ActorView
import app.grandpa.GrandpaActor
import app.horse.Horse
import app.landscape.grandma.GrandmaBaseScript
import app.pasture.Cow
import app.scene2.DualActorScript
import actor.command.FinishCommand
import actor.command.PoseAction
import actor.command.WaitDoorCommand
import app.commands.WalkToTargetCommand
import app.scene2.GrandpaSwings
import app.scene2.PattyCakeState
import app.scene2.PosePhotoScript
import app.scene2.SnowballActivity
import app.landscape.grandma.GrandmaActor
import app.scene.CatActor
import app.scene.VillagerTask
import events.EventBus
import geom.Vec2
import kotlin.random.Random
import landscape.spine.SpineActor
import navigation.Navigator
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundManager
import village.chicken.ChickenFlock
import village.map.VillageLevelMap
import village.tractor.Tractor
import village2.ActorOffsets
import village2.DoorController
import app.gesture.scroll.LandscapePart

/**
 * The village's game context, the world its scripts act in: the container its actors live in and
 * the villagers it makes and starts ([startActors]), their walk graph ([landscapeStore]) and its
 * levels ([arenaFlow]), the event bus they talk on ([effects]), its sounds and colours, the house
 * door and the spine actors it makes. Only what the scripts and villagers read is here yet; the
 * village landscape builds and fills it.
 */
class VillageArena {
    /**
     * Must be assigned before any lazy actor, [view], [soundManager] or colour is read; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var landscape: VillageLandscape

    /** The actors' container, in the landscape's view. */
    val actorContainer = DisplayObjectContainer()

    /** The actors' container ([actorContainer]), as the scenes name it. */
    val container: DisplayObjectContainer
        get() = actorContainer

    /**
     * The same container as [actorContainer], as are [landscapeRoot] and [getContentContainer], so
     * adding through any of them fills one child list.
     */
    val rootNode: DisplayObjectContainer
        get() = actorContainer

    val landscapeRoot: DisplayObjectContainer
        get() = actorContainer

    fun getContentContainer(): DisplayObjectContainer = actorContainer

    /** The landscape's view. */
    val view: ActorView
        get() = landscape.view

    /** Grandpa, made on first use, in [actorContainer]. */
    val grandpa: GrandpaActor by lazy { addActor(GrandpaActor(landscape.view)) }

    /** Grandma, the cat and the dog, made on first use, in [actorContainer]. */
    val grandma: GrandmaActor by lazy { addActor(GrandmaActor(landscape.view)) }
    /**
     * Each lazy actor is built with the landscape's view and added once, because a lazy
     * initializer runs only on first read.
     */
    val cat: CatActor by lazy { addActor(CatActor(landscape.view)) }
    val dog: Dog by lazy { addActor(Dog(landscape.view)) }

    /**
     * Reading this creates the cat if it does not exist yet, just as reading [cat] does.
     */
    val catActor: CatActor
        get() = cat

    /** The apple tree by the house, made and loaded on first use. */
    val tree: SpineActor by lazy { treeActor ?: spineTasks.createSpine("grandpa", "tree", "grandpa", "animation", 1f) }

    /** The horse, made on first use, in [actorContainer]. */
    val horse: Horse by lazy { addActor(Horse(landscape.view)) }

    /** Grandpa's pig, made on first use, hidden in [actorContainer]. */
    val pigActor: PigActor by lazy { addActor(PigActor(landscape.view)) }

    /** The chickens (a rooster and its hens), made on first use, in [actorContainer]. */
    val chickens: ChickenFlock by lazy { ChickenFlock(landscape.view) }

    /**
     * The first call creates the flock, and later calls return the same one.
     */
    fun getChickenFlock(): ChickenFlock = chickens

    /** The chickens ([chickens]), as grandpa feeds them. */
    val feedChicken: ChickenFlock
        get() = chickens

    /** The cat's milk bowl, which grandma serves by the door. */
    @get:JvmName("milkBowl")
    val milkBowl: MilkBowlPart by lazy { MilkBowlPart(this) }

    /** The bowl ([milkBowl]), as grandma brings it out. */
    fun getMilkBowl(): MilkBowlPart = milkBowl

    /** The house: its door plays along grandma's serving ([doorController]). */
    fun getHouseSpine(): HouseAnimator = animator

    /** Who grandpa shares the bench with and answers there: grandma. */
    val interactionTarget: GrandmaActor
        get() = grandma

    /**
     * Also grandma: the same actor as [interactionTarget].
     */
    val bench: GrandmaActor
        get() = grandma

    /** The one that comes to grandpa's bench for him: the dog. */
    val secondaryActor: Dog
        get() = dog

    /**
     * One lazily made instance, shared by [getLayout], [worldMap], [seats] and [benchController].
     */
    private val offsets by lazy { ActorOffsets(landscape.view) }

    /** Where each of the two sits on the bench. */
    fun getLayout(): ActorOffsets = offsets

    val worldMap: ActorOffsets
        get() = offsets

    val seats: ActorOffsets
        get() = offsets

    /**
     * Returns the actor it was given, so a lazy initializer can add the actor and store it in one
     * expression.
     */
    private fun <T : SpineActor> addActor(actor: T): T {
        actorContainer.addChild(actor)
        return actor
    }

    /** The tractor, made on first use, in [actorContainer]: it drives by now and then. */
    val tractor: Tractor by lazy { addActor(Tractor(landscape.view)) }

    /** Starts the life of the village: the dog comes out, the chickens go about the yard, grandpa
     * wanders, the horse and the cow graze, the cat goes about (as the village's shot starts it)
     * and the tractor drives by. */
    fun startActors() {
        // Each of these reads a lazy property, so the first call also creates the dog, flock,
        // grandpa, horse, cow, cat and tractor before starting them.
        dog.start()
        chickens.start()
        grandpa.start()
        horse.start()
        cow.start()
        // The cat is given a fresh VillagerTask to run instead of a start call.
        cat.runScriptLoaded(VillagerTask())
        tractor.start()
    }

    /** The walk graph of the village. */
    val landscapeStore = Navigator()

    /** The village's levels, by depth, read from the walk graph. */
    val arenaFlow: VillageLevelMap by lazy { VillageLevelMap(landscapeStore) }

    /** The event bus the scripts talk on. */
    val effects = EventBus()

    /**
     * Read through the landscape's context on every access, not cached.
     */
    val soundManager: SoundManager
        get() = landscape.context.soundManager

    /** Makes the spine actors the scripts load. */
    val spineTasks = SpineTasks()

    /**
     * Reached only through [getDoorState]; the door starts open.
     */
    private val doorState = DoorState()

    /**
     * Once true, [SpineTasks.createSpine] no longer adds actors whose load finishes afterwards,
     * and it does not call their onLoaded.
     */
    var disposed = false

    /** Whether the village is going ([disposed]), so nothing more joins it. */
    val isDisposed: Boolean
        get() = disposed

    /**
     * Another name for [disposed].
     */
    val isShuttingDown: Boolean
        get() = disposed

    val sceneMode: Boolean
        get() = disposed

    /** The depths of the ground grandpa walks on. */
    val groundLimits = GroundLimits()

    /** Two ways across the village for grandpa's chase of the pig: past the house, and along the road. */
    val playIds = listOf(8, 9, 34, 2, 3, 18)
    val animalsPigIds = listOf(1, 23, 0, 5)

    /** The snowman grandpa built: the landscape keeps it from now on. */
    var snowmanSpine: SpineObject? = null
        /**
         * Outside this class, only [adoptSpine] can change it.
         */
        private set

    /**
     * Takes null too, which clears the snowman.
     */
    fun adoptSpine(spine: SpineObject?) {
        snowmanSpine = spine
    }

    /** Grandpa and grandma go out together: to the swings, to play patty-cake or for a photo. */
    fun startWalk() {
        // nextInt(3) gives 0, 1 or 2, each with a chance of one in three; 2 falls to the else
        // branch, the photo.
        when (Random.nextInt(3)) {
            0 -> GrandpaSwings(grandpa, grandma).let {
                startPairScene(it.animPrefix, it.SwingDefaultAction(), it.SwingStartAction())
            }
            1 -> PattyCakeState(grandpa, grandma).let {
                // Runs before animBase and the two sequences are read on the next line.
                it.randomize()
                startPairScene(it.animBase, it.GrandpaSequence(), it.GrandmaSequence())
            }
            else -> PosePhotoScript(grandpa, grandma).let {
                // Runs before photoName and the two pose actions are read.
                it.pickLocation()
                startPairScene(it.photoName, it.RetreatPoseAction(), it.ApproachPoseAction())
            }
        }
    }

    /** Grandpa and grandma have a snowball fight. */
    fun startWinterScene() {
        // rollTerrain on the next line runs before activityName and the two spots are read.
        val scene = SnowballActivity(grandpa, grandma)
        scene.rollTerrain()
        startPairScene(scene.activityName, scene.GrandpaSnowballSpot(), scene.GrandmaSnowballSpot())
    }

    /**
     * Grandpa, from what he does now, and grandma, out of the house, go to their places of the pair
     * scene [activity]; there they enter it and the second to come starts the scene, which leads
     * them both. Each leaves the activity once done with the place; grandma then goes back home.
     */
    private fun startPairScene(activity: String, grandpaPlace: BaseTarget, grandmaPlace: BaseTarget) {
        // The activity name is set before the walk starts. Grandpa's current script must be a
        // LandscapeScript, or the cast throws ClassCastException. The lambda passed to run calls
        // resetActivity.
        grandpa.goingActivity = activity
        (grandpa.script as LandscapeScript).run(WalkToTargetCommand(grandpaPlace)) { grandpa.resetActivity() }
        grandma.goingActivity = activity
        // Grandma gets a new script named "grandma_pair", and the lambda passed with it resets her
        // activity.
        grandma.runScriptLoaded(object : GrandmaBaseScript("grandma_pair") {
            // Kept as a field so that onEnter's Wait can poll the same command's isFinished.
            private val walk = WalkToTargetCommand(grandmaPlace)

            override fun onStart() {
                // The home-out spawn is queued before the walk, so she leaves the house first.
                addHomeOutSpawn()
                add(walk)
            }

            /** The scene let her go (or never began): once done with her place, she goes in. */
            override fun onEnter() {
                // Holds the rest until her walk is done. The commands after it then run in the
                // order added: pose 2, wait for the door, go in, finish.
                add(ActorScript.Wait { walk.isFinished })
                addCommand(PoseAction(2))
                addCommand(WaitDoorCommand())
                addCommand(homeInState)
                addCommand(FinishCommand())
            }
        }) { grandma.resetActivity() }
    }

    /** The routes across the village, taken from the walk graph ([landscapeStore]). */
    val scheduler: Navigator
        get() = landscapeStore

    /** The skier's route, along the road. */
    val defaultNodes = listOf(24, 47, 23, 5, 0, 1, 48, 21, 22)

    /** The walk graph the scripts go by now ([landscapeStore]). */
    fun currentNav(): Navigator = landscapeStore

    /** Makes the spine actors of the village ([spineTasks]). */
    val spines: SpineTasks
        get() = spineTasks

    fun getVillageSpines(): SpineTasks = spineTasks

    /** The colour of shadows on the ground: bluish grey on the winter snow, dark green otherwise. */
    val shadowColor: Int
        get() = if (landscape.context.seasonModel.seasonId == "winter") 0x8A98B0 else 0x2F4A22

    /** The colour of the ground's shades under the props (as [shadowColor]). */
    val backgroundColor: Int
        get() = shadowColor

    /** The colour of the sun's glare on glass and metal the people carry. */
    val glareColor: Int
        get() = if (landscape.context.light.isDark()) 0x808080 else 0xFFF4D6

    /** Whether tapping a person dresses them in their next skin: in the app's debug mode (the horse's debugMode). */
    var skinCycling = AppWindow.DEBUG

    /**
     * Shows (or hides) the line of the last steps of [actor]: a line named "<name>_trace" in
     * [actorContainer], which its script draws.
     */
    fun setActorTrace(actor: SpineActor, show: Boolean) {
        // For an actor named "dog", the trace is "dog_trace".
        val name = actor.name + "_trace"
        // Only the first child with that name is considered. Showing an existing trace or hiding a
        // missing one changes nothing, so repeated calls are harmless.
        val trace = actorContainer.children.firstOrNull { it.name == name }
        if (show && trace == null) {
            // Starts as an empty Polyline under the trace name.
            actorContainer.addChild(Polyline().also { it.name = name })
        } else if (!show && trace != null) {
            actorContainer.removeChild(trace)
        }
    }

    /** The x, in [actorContainer], of the view's edge on the side [direction] (1 left, 2 right). */
    fun offscreenScreenX(direction: Int): Float =
        actorContainer.globalToLocal(Vec2(if (direction == 1) 0f else landscape.view.width, 0f)).data[0]

    /** The house door, once the landscape has loaded it. */
    var door: SpineActor? = null

    /**
     * One animator, returned by [getAnimator], [doorController] and [getHouseSpine].
     */
    private val animator = HouseAnimator()

    /** Plays the house's (its door's) animations along the people going in and out. */
    fun getAnimator(): HouseAnimator = animator

    /** The house door, as grandpa plays it ([getAnimator]). */
    val doorController: HouseAnimator
        get() = animator

    /**
     * An inner class, so [door] and [doorControl] are read from the arena at each call, not
     * captured once.
     */
    inner class HouseAnimator {
        /** The door; grandpa needs one to go in. */
        val door: SpineActor
            get() = checkNotNull(this@VillageArena.door)

        /**
         * Plays [name] on the door at [timeScale], at once, or [loop]ing after what it plays; the
         * entry, or null while there is no door or it has no such animation.
         */
        fun playAnimation(name: String, timeScale: Float, loop: Boolean = false): SpineTrackEntry? {
            // When a controller is set, it handles the call and the door spine is not touched
            // here.
            doorControl?.let { return it.playAnimation(name, timeScale, loop) }
            val spine = this@VillageArena.door?.spine ?: return null
            // An unknown animation name returns null before anything is set.
            if (!spine.state.hasAnimation(name)) return null
            // Set on track 0.
            val entry = spine.setAnimation(0, name, loop, loop)
            // Applied to the returned entry; 2f plays it twice as fast.
            entry.timeScale = timeScale
            return entry
        }

        /**
         * False when there is no door, no spine or no state, because the null chain is compared
         * with true.
         */
        fun hasAnimation(name: String): Boolean = this@VillageArena.door?.spine?.state?.hasAnimation(name) == true

        /** Someone knocked on the door: the controller answers ([DoorController.updateDoorState]). */
        fun updateDoorState() {
            // Does nothing while no controller is set.
            doorControl?.updateDoorState()
        }
    }

    /** The house door, as the scripts wait for it. */
    fun getDoorState(): DoorState = doorState

    /** The house door's state: open (free to go in and out, as it starts) or shut. */
    class DoorState {
        /**
         * Starts open.
         */
        var isOpen = true
    }

    /** Makes the spine actors of the village. */
    inner class SpineTasks {
        /**
         * A hidden spine actor named [skeletonName], of the skeleton [skeletonName] in the asset
         * [fileName] of the folder [atlasName], at [scale], with [defAnimation] as its base; once
         * loaded (and while the arena lives) [onLoaded] gets it and it joins [actorContainer].
         */
        fun createSpine(fileName: String, skeletonName: String, atlasName: String, defAnimation: String, scale: Float, onLoaded: (SpineActor) -> Unit = {}): SpineActor {
            // The actor is returned at once, hidden and not yet in the container. Only after
            // loading, and only if the arena is not disposed by then, does onLoaded run and the
            // actor join [actorContainer].
            val actor = SpineActor(landscape.view)
            actor.isVisible = false
            actor.name = skeletonName
            actor.assetName = fileName
            actor.assetFolder = atlasName
            // The skeleton file is named after the skeleton: "tree" gives "tree.skel".
            actor.assetNames = arrayOf("$skeletonName.skel")
            actor.animationOverride = defAnimation
            actor.scale = scale
            actor.loadAsync {
                if (!disposed) {
                    onLoaded(actor)
                    actorContainer.addChild(actor)
                }
            }
            return actor
        }

        /** A splash of water where someone jumps in. */
        fun createSplash(): SpineActor = createSpine("grandpa", "water_splash", "grandpa", "animation", 0.23437499f)

        /**
         * Same as [createSplash].
         */
        fun createSpineActor(): SpineActor = createSplash()

        /** The rings of water about a swimmer. */
        fun createSplashLoop(): SpineActor = createSpine("grandpa", "water_pluh", "grandpa", "animation", 0.78124994f)

        /** Puts [spine] on stage in a spine actor of its own, in [actorContainer]. */
        fun addChild(spine: SpineObject?) {
            // checkNotNull throws IllegalStateException when spine is null, so nothing is added
            // then.
            actorContainer.addChild(SpineActor(landscape.view, checkNotNull(spine)))
        }
    }

    /** The cow of the pasture, made on first use, in [actorContainer]. */
    val cow: Cow by lazy { addActor(Cow(landscape.view)) }

    /** Where grandpa and grandma sit on the bench ([getLayout]). */
    val benchController: ActorOffsets
        get() = offsets

    /** The leaves and flakes flying about the village. */
    val environment = LandscapeEnvironment()

    /**
     * Always hidden and never added to the container, so [getCart] can return a non-null object
     * when no cart is out.
     */
    private val noCart = DisplayObject().apply { isVisible = false }

    /** The horse's cart while it is out (the actor "cart" in [actorContainer]); else a hidden stand-in. */
    fun getCart(): DisplayObject = actorContainer.children.firstOrNull { it.name == "cart" } ?: noCart

    /** Where the horse grazes: the first of its pasture's pose points (node 15). */
    fun getPastureTarget(): Vec2 = landscapeStore.getPoint(15).position
    /** The village's levels ([arenaFlow]), where the pair scenes take their places. */
    fun getLocations(): VillageLevelMap = arenaFlow

    /** Grandpa ([grandpa]), as the pair scenes name him. */
    val grandpaActor: GrandpaActor
        get() = grandpa

    /** The arena among the landscape's parts: its actors' container, with the props among them. */
    val part by lazy { ArenaPart(this) }

    /**
     * The first call to this or to [addChild] creates [part].
     */
    fun setViewDistance(value: Float) = part.setViewDistance(value)

    fun addChild(child: LandscapePart) = part.addChild(child)

    /** The village loads its spines with no native manager of its own. */
    fun getSpineManagerId(): Long = 0L

    /**
     * Created on the first call to [getTaskRunnerHolder] and reused afterwards.
     */
    private val shotHandler by lazy { VillageShotHandler(this) }

    /** Poses the shots and plays the tracks the landscape is asked for. */
    fun getTaskRunnerHolder(): VillageShotHandler = shotHandler

    /** The apple tree the landscape loaded in its season's dress, which [tree] is once loaded. */
    var treeActor: SpineActor? = null

    /** The house door's controller, once the landscape has loaded the door. */
    var doorControl: DoorController? = null

    /** The actors' container ([actorContainer]) and the landscape, as the village's spines name them. */
    val rootContainer: DisplayObjectContainer
        get() = actorContainer

    /**
     * The same object as [landscape].
     */
    val landscapeView: VillageLandscape
        get() = landscape

    /** The actors the scenes borrow (grandpa's stick and sausage, grandma's bucket, water), made once by [VillageSpines]. */
    var extraActorA: SpineActor? = null
    /**
     * B through E, like A, stay null until something assigns them.
     */
    var extraActorB: SpineActor? = null
    var extraActorC: SpineActor? = null
    var extraActorD: SpineActor? = null
    var extraActorE: SpineActor? = null

    /** The sounds ([soundManager]), as the house door plays them. */
    val spineWorld: SoundManager
        get() = soundManager
}
