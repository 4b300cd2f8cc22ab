/*
 * A script command whose execute plans the whole walk at once: it picks the target, asks the
 * scene's nav for the shortest path and turns each node into a MoveAction. It puts them at the
 * front of the scene's command queue and finishes straight away, so the moves run after it. The
 * target is chosen anew on every execute.
 */
package actor.command

import geom.Vec2

/**
 * Walks the actor to a node of the walk graph along the shortest way there: one move per node
 * of the way, the last to the node plus [offset], put there exactly when [exact]. Given several
 * [nodes], it goes to one of them at random, not the one it stands at. With [setHoldLast] the last
 * move ends with the walk cycle.
 */
open class PoseAction(private val nodes: Array<Int>, private val offset: Vec2 = Vec2(0f), private val exact: Boolean = false) : ScriptCommand() {
    /**
     * Read only when exact is false; with exact the last move stays exact and never waits for the
     * cycle.
     */
    private var holdLast = false

    constructor(node: Int, offset: Vec2 = Vec2(0f), exact: Boolean = false) : this(arrayOf(node), offset, exact)

    fun setHoldLast(value: Boolean) {
        holdLast = value
    }

    override fun describe() = "pose(${nodes.joinToString()}, offset=$offset${if (exact) ", exact" else ""})"

    /** The move to [node]; a subclass may move its own way. */
    protected open fun createMove(node: Int, moveType: MoveAction.MoveType): MoveAction = MoveAction(node, moveType)

    override fun execute() {
        val nav = scene.nav
        val here = nav.nearestNodeId(scene.worldPosition)
        // The node nearest the actor is dropped unless that leaves none: nodes [3, 5] with here 3
        // always give 5, and nodes [3] with here 3 give 3.
        val target = nodes.filter { it != here }.ifEmpty { nodes.toList() }.random()
        // The way starts at the node nearest to the actor, which it stands at or leaves from.
        val way = nav.findPath(here, target).drop(1).ifEmpty { listOf(target) }
        // Every node but the last gets a plain MOVE, and the last gets MOVE_OFFSET with the
        // offset: way [4, 7, 9] gives MOVE 4, MOVE 7, MOVE_OFFSET 9.
        val moves = way.mapIndexed { i, node ->
            if (i < way.lastIndex) return@mapIndexed createMove(node, MoveAction.MoveType.MOVE)
            val last = createMove(node, MoveAction.MoveType.MOVE_OFFSET)
            last.offset = offset
            if (exact) last.exact = true else last.waitForCycle = holdLast
            last
        }
        // Inserted at index 0, so the moves run ahead of any commands already queued.
        scene.commandQueue.insertCommands(0, moves)
        finish()
    }
}
