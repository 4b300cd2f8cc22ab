package village

import animals.PigActor
import app.dog.Dog
import app.gesture.scroll.ActorView
import app.landscape.grandma.GrandmaActor
import app.scene.CatActor
import events.EventBus
import geom.Vec2
import landscape.spine.SpineActor
import navigation.Navigator
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import sound.SoundManager
import village.chicken.ChickenFlock
import village.map.VillageLevelMap

/**
 * The village's game context, the world its scripts act in: the container its actors live in and
 * the villagers it makes and starts ([startActors]), their walk graph ([landscapeStore]) and its
 * levels ([arenaFlow]), the event bus they talk on ([effects]), its sounds and colours, the house
 * door and the spine actors it makes. Only what the scripts and villagers read is here yet; the
 * village landscape builds and fills it.
 */
class VillageArena {
    lateinit var landscape: VillageLandscape

    /** The actors' container, in the landscape's view. */
    val actorContainer = DisplayObjectContainer()

    /** The actors' container ([actorContainer]), as the scenes name it. */
    val container: DisplayObjectContainer
        get() = actorContainer

    /** Grandma, the cat and the dog, made on first use, in [actorContainer]. */
    val grandma: GrandmaActor by lazy { addActor(GrandmaActor(landscape.view)) }
    val cat: CatActor by lazy { addActor(CatActor(landscape.view)) }
    val dog: Dog by lazy { addActor(Dog(landscape.view)) }

    /** Grandpa's pig, made on first use, hidden in [actorContainer]. */
    val pigActor: PigActor by lazy { addActor(PigActor(landscape.view)) }

    /** The chickens (a rooster and its hens), made on first use, in [actorContainer]. */
    val chickens: ChickenFlock by lazy { ChickenFlock(landscape.view) }

    fun getChickenFlock(): ChickenFlock = chickens

    /** The cat's milk bowl, which grandma serves by the door. */
    val milkBowl: MilkBowlPart by lazy { MilkBowlPart(this) }

    /** The village tree's spine actor, once the landscape has made it; the cat climbs it. */
    var tree: SpineActor? = null

    /** The landscape's view, which the arena's actors are made for. */
    val view: ActorView
        get() = landscape.view

    private fun <T : SpineActor> addActor(actor: T): T {
        actorContainer.addChild(actor)
        return actor
    }

    /** Starts the life of the village: the dog comes out and the chickens go about the yard. */
    fun startActors() {
        dog.start()
        chickens.start()
    }

    /** The walk graph of the village. */
    val landscapeStore = Navigator()

    /** The village's levels, by depth, read from the walk graph. */
    val arenaFlow: VillageLevelMap by lazy { VillageLevelMap(landscapeStore) }

    /** The event bus the scripts talk on. */
    val effects = EventBus()

    val soundManager: SoundManager
        get() = landscape.context.soundManager

    /** Makes the spine actors the scripts load. */
    val spineTasks = SpineTasks()

    private val doorState = DoorState()

    var disposed = false

    /** The colour of shadows on the ground: bluish grey on the winter snow, dark green otherwise. */
    val shadowColor: Int
        get() = if (landscape.context.seasonModel.seasonId == "winter") 0x8A98B0 else 0x2F4A22

    /** The colour of the ground's shades under the props (as [shadowColor]). */
    val backgroundColor: Int
        get() = shadowColor

    /** The colour of the sun's glare on glass and metal the people carry. */
    val glareColor: Int
        get() = if (landscape.context.light.isDark()) 0x808080 else 0xFFF4D6

    /** Whether tapping a person dresses them in their next skin. */
    var skinCycling = false

    /**
     * Shows (or hides) the line of the last steps of [actor]: a line named "<name>_trace" in
     * [actorContainer], which its script draws.
     */
    fun setActorTrace(actor: SpineActor, show: Boolean) {
        val name = actor.name + "_trace"
        val trace = actorContainer.children.firstOrNull { it.name == name }
        if (show && trace == null) {
            actorContainer.addChild(Polyline().also { it.name = name })
        } else if (!show && trace != null) {
            actorContainer.removeChild(trace)
        }
    }

    /** The x, in [actorContainer], of the view's edge on the side [direction] (1 left, 2 right). */
    fun offscreenScreenX(direction: Int): Float =
        actorContainer.globalToLocal(Vec2(if (direction == 1) 0f else landscape.view.width, 0f)).data[0]

    /** The house door's skeleton, once the landscape has loaded it. */
    var door: SpineObject? = null

    private val animator = HouseAnimator()

    /** Plays the house's (its door's) animations along the people going in and out. */
    fun getAnimator(): HouseAnimator = animator

    inner class HouseAnimator {
        /** Plays [name] on the door, at [timeScale]; nothing while there is no door. */
        fun playAnimation(name: String, timeScale: Float, loop: Boolean = false) {
            val entry = door?.setAnimation(0, name, loop) ?: return
            entry.timeScale = timeScale
        }
    }

    /** The house door, as the scripts wait for it. */
    fun getDoorState(): DoorState = doorState

    /** The house door's state: open or shut. */
    class DoorState {
        var isOpen = false
    }

    /** Makes the spine actors of the village. */
    inner class SpineTasks {
        /**
         * A hidden spine actor named [skeletonName], of the skeleton [skeletonName] in the asset
         * [fileName] of the folder [atlasName], at [scale], with [defAnimation] as its base; once
         * loaded (and while the arena lives) [onLoaded] gets it and it joins [actorContainer].
         */
        fun createSpine(fileName: String, skeletonName: String, atlasName: String, defAnimation: String, scale: Float, onLoaded: (SpineActor) -> Unit = {}): SpineActor {
            val actor = SpineActor(landscape.view)
            actor.isVisible = false
            actor.name = skeletonName
            actor.assetName = fileName
            actor.assetFolder = atlasName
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
    }
}
