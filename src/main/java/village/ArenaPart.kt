/*
 * Binds a VillageArena to the landscape part's lifecycle. onInitialize wires up the landscape,
 * camera and walk graph, and the preload task fills in the arena's spine fields. onAttachShallow
 * and onUpdate lay out the levels again and follow the rain. onStart and onDestroy start the
 * actors once and end the chickens' cycle. All state lives in the arena's fields.
 */
package village

import app.gesture.scroll.LandscapePart
import events.EventBus
import rs.core.task.Task2
import rs.core.task.TaskList
import rs.lib.mp.pixi.DisplayObject
import update.UpdateDelta
import village2.DoorController

/**
 * The arena among the landscape's parts: its display object is the actors' container
 * ([VillageArena.actorContainer]), and the props that stand among the actors (fence, house, well,
 * pond...) are its children. It loads the yard's spines (the house door, the apple tree and its
 * autumn leaves, the well, the stump and the snowman, which it gives the arena) and places them;
 * once shown, the village comes to life.
 */
class ArenaPart(private val arena: VillageArena) : LandscapePart("arena") {
    private var lifeStarted = false

    init {
        // The props' pictures stand in the season's art beside the arena: they come in among the actors.
        setAdoptChildren(true)
    }

    override fun createDob(): DisplayObject = arena.actorContainer

    /**
     * The arena lives in the landscape its part is in, and takes the village's walk graph. The
     * actors walk on the ground the camera sees, aimed before the yard's spines are placed: its
     * vanishing point is the landscape's pivot (the manifest's, in landscape units), its eye
     * [EYE_HEIGHT] over the ground.
     */
    override fun onInitialize() {
        // Throws ClassCastException when the part sits in any other landscape.
        arena.landscape = landscape as VillageLandscape
        val camera = arena.landscape.view.camera
        // Without orientation info 1, the camera keeps its centre and horizon.
        arena.landscape.info.manifest.getOrientationInfo(1)?.let { camera.centerX = it.pivot.x; camera.horizonY = it.pivot.y }
        camera.height = EYE_HEIGHT
        val graph = NavGraphDebug(arena).navGraph
        // Every node goes in before any edge is connected. Edges for which getEdge returns null
        // are skipped.
        graph.nodes.values.forEach { arena.landscapeStore.addNode(it.id, it.position) }
        for (i in 0 until graph.edgeCount()) graph.getEdge(i)?.let { arena.landscapeStore.connect(it.fromId, it.toId) }
    }

    override fun createPreloadTask(): Task2 {
        val spines = VillageSpines(arena)
        val list = TaskList()
        // The loads run as one TaskList. Each callback stores its spine on the arena or hands it
        // to VillageSpines.
        list.add(spines.loadDoor {
            val door = DoorController(it, arena.view)
            arena.doorControl = door
            arena.door = door.door
        })
        // The tree, tree overlay, well and stump are optional: a null result adds nothing.
        list.add(spines.loadTree { it?.let { tree -> arena.treeActor = spines.addTree(tree) } })
        list.add(spines.loadTreeAdd { it?.let(spines::addTreeAddOverlay) })
        list.add(spines.loadWell { it?.let(spines::addWell) })
        list.add(spines.loadLog { it?.let(spines::addStump) })
        list.add(spines.loadSnowman {
            // The arena adopts the snowman before VillageSpines adds it.
            arena.adoptSpine(it)
            spines.addSnowman(it)
        })
        return list
    }

    /**
     * The village's levels take their walk ranges from the camera: laid out once shown, and again
     * when the view changes size.
     */
    override fun onAttachShallow() {
        arena.arenaFlow.renderAll(arena.view)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.all || delta.sizeChanged) arena.arenaFlow.renderAll(arena.view)
        // The rain is checked on a full update or on any weather change.
        if (delta.all || delta.weather != null) updateRain()
    }

    /** While it rains, "rain" holds on the village's event bus: the scenes out of doors end and go in. */
    private fun updateRain() {
        val wet = context.weather.isWet()
        // Posts or stops only when wetness differs from the bus state, so repeated weather updates
        // add no duplicate events.
        if (wet == arena.effects.isActive("rain")) return
        if (wet) arena.effects.post(EventBus.Event("rain", null, persistent = true)) else arena.effects.stop("rain")
    }

    override fun onStart() {
        // Actors start only once, even when the part starts again.
        if (lifeStarted) return
        lifeStarted = true
        arena.startActors()
    }

    /** The village goes: the chickens' show and hide cycle, which the start set going, stops with it. */
    override fun onDestroy() {
        if (lifeStarted) arena.chickens.disposeChickens()
    }
}

private const val EYE_HEIGHT = 150f

/** Adds the [arena]'s part ([VillageArena.part]) to this one. */
fun LandscapePart.addChild(arena: VillageArena) = addChild(arena.part)
