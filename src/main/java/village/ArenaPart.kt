package village

import app.gesture.scroll.LandscapePart
import rs.core.task.Task2
import rs.core.task.TaskList
import rs.lib.mp.pixi.DisplayObject
import village2.DoorController

/**
 * The arena among the landscape's parts: its display object is the actors' container
 * ([VillageArena.actorContainer]), and the props that stand among the actors (fence, house, well,
 * pond...) are its children. It loads the yard's spines (the house door, the apple tree and its
 * autumn leaves, the well, the stump and the snowman) and places them; once shown, the village
 * comes to life.
 */
class ArenaPart(private val arena: VillageArena) : LandscapePart("arena") {
    private var lifeStarted = false

    override fun createDob(): DisplayObject = arena.actorContainer

    /** The arena lives in the landscape its part is in, and takes the village's walk graph. */
    override fun onInitialize() {
        arena.landscape = landscape as VillageLandscape
        val graph = NavGraphDebug(arena).navGraph
        graph.nodes.values.forEach { arena.landscapeStore.addNode(it.id, it.position) }
        for (i in 0 until graph.edgeCount()) graph.getEdge(i)?.let { arena.landscapeStore.connect(it.fromId, it.toId) }
    }

    override fun createPreloadTask(): Task2 {
        val spines = VillageSpines(arena)
        val list = TaskList()
        list.add(spines.loadDoor {
            val door = DoorController(it, arena.view)
            arena.doorControl = door
            arena.door = door.door
        })
        list.add(spines.loadTree { it?.let { tree -> arena.treeActor = spines.addTree(tree) } })
        list.add(spines.loadTreeAdd { it?.let(spines::addTreeAddOverlay) })
        list.add(spines.loadWell { it?.let(spines::addWell) })
        list.add(spines.loadLog { it?.let(spines::addStump) })
        list.add(spines.loadSnowman(spines::addSnowman))
        return list
    }

    override fun onStart() {
        if (lifeStarted) return
        lifeStarted = true
        arena.startActors()
    }
}

/** Adds the [arena]'s part ([VillageArena.part]) to this one. */
fun LandscapePart.addChild(arena: VillageArena) = addChild(arena.part)
