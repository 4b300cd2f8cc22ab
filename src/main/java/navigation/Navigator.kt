/*
 * Keeps nodes in an id-keyed map and undirected edges in a list, and answers lookups, snapping and
 * shortest-path queries over them. Many functions are aliases that delegate to getNode, filter or
 * snapToNav. All distances are straight-line lengths over data[0] and data[1]. Nodes must be added
 * before connect names them.
 */
package navigation

import geom.Vec2

/**
 * The walk graph of a landscape: nodes with fixed ids at places on the ground (world x, world z),
 * joined by edges both ways. Scripts look nodes up by id (node, getNode, getPoint, getSlot) and
 * find the shortest way between them.
 */
class Navigator {
    /** An edge between the nodes [fromId] and [toId]. */
    class Edge(val fromId: Int, val toId: Int)

    /**
     * Insertion-ordered, so ties in min and max searches go to the node added first; adding an id
     * again replaces its node but leaves its edges in place.
     */
    val nodes = LinkedHashMap<Int, NavNode>()
    private val edges = ArrayList<Edge>()

    fun addNode(id: Int, position: Vec2) {
        nodes[id] = NavNode(id, position)
    }

    /** Joins the nodes [a] and [b]; both must exist. */
    fun connect(a: Int, b: Int) {
        // Both lookups only validate: an unknown id throws here before any edge is stored.
        // Connecting the same pair twice stores two edges.
        getNode(a)
        getNode(b)
        edges.add(Edge(a, b))
    }

    fun edgeCount(): Int = edges.size

    fun getEdge(i: Int): Edge? = edges.getOrNull(i)

    /** The node [id]; throws when there is none. */
    fun getNode(id: Int): NavNode = nodes[id] ?: throw IllegalArgumentException("no node $id")

    fun node(id: Int): NavNode = getNode(id)

    fun nodeAt(id: Int): NavNode = getNode(id)

    fun findNode(id: Int): NavNode = getNode(id)

    /** The route of the nodes [ids] ([filter]). */
    fun delayFor(ids: List<Int>): Navigator = filter(ids)

    /** The node at the left end of the graph, and the one at its right end. */
    fun leftEndNode(): Int = nodes.values.minBy { it.position.data[0] }.id

    /**
     * Like leftEndNode, this throws on an empty graph, and on equal x the node added first wins.
     */
    fun rightEndNode(): Int = nodes.values.maxBy { it.position.data[0] }.id

    /** The point of the graph's edges nearest to [position] (its nearest node without edges). */
    fun snap(position: Vec2): Vec2 {
        // Starting from the nearest node keeps a result when there are no edges; only a strictly
        // closer point on an edge replaces it.
        var best = nearest(position)
        var bestDistance = (best - position).length()
        for (edge in edges) {
            val a = getNode(edge.fromId).position
            val b = getNode(edge.toId).position
            val ab = b - a
            // t is where position projects along a to b, clamped to the segment. With a (0,0), b
            // (10,0) and position (4,3), t is 0.4, the point is (4,0) and the distance is 3.
            val t = (((position - a).data[0] * ab.data[0] + (position - a).data[1] * ab.data[1]) /
                (ab.data[0] * ab.data[0] + ab.data[1] * ab.data[1])).coerceIn(0f, 1f)
            val point = a + ab * t
            val distance = (point - position).length()
            if (distance < bestDistance) {
                best = point
                bestDistance = distance
            }
        }
        return best
    }

    /** The walk graph of the nodes [ids] only ([filter]). */
    fun pickSpines(ids: List<Int>): Navigator = filter(ids)

    fun getPoint(id: Int): NavNode = getNode(id)

    fun getSlot(id: Int): NavNode = getNode(id)

    fun spot(id: Int): NavNode = getNode(id)

    fun hasPoints(ids: List<Int>): Boolean = ids.all { nodes.containsKey(it) }

    /** A graph of the nodes [ids] of this one and the edges between them. */
    fun filter(ids: List<Int>): Navigator {
        val result = Navigator()
        // Ids this graph lacks are skipped, and the kept entries share the same NavNode objects as
        // this graph.
        for (id in ids) nodes[id]?.let { result.nodes[id] = it }
        for (e in edges) if (result.nodes.containsKey(e.fromId) && result.nodes.containsKey(e.toId)) result.edges.add(e)
        return result
    }

    /** The graph of the nodes [ids] (as [filter]): one route of the graph. */
    fun pickAt(ids: List<Int>): Navigator = filter(ids)

    /** The point of the graph, on an edge or at a node, nearest to [position]. */
    fun snapToNav(position: Vec2): Vec2 {
        var best = getNode(nearestNodeId(position)).position
        for (e in edges) {
            val a = getNode(e.fromId).position
            val ab = getNode(e.toId).position - a
            val t = ((position - a).data[0] * ab.data[0] + (position - a).data[1] * ab.data[1]) / (ab.length() * ab.length())
            val p = a + ab * t.coerceIn(0f, 1f)
            if ((p - position).length() < (best - position).length()) best = p
        }
        return best.copy()
    }

    /** The point of the graph nearest to [position] (as [snapToNav]). */
    fun pointFor(position: Vec2): Vec2 = snapToNav(position)

    /** The id of the node nearest to [position]. */
    fun nearestNodeId(position: Vec2): Int =
        checkNotNull(nodes.values.minByOrNull { (it.position - position).length() }) { "empty graph" }.id

    /**
     * The node ids of the shortest way (by ground distance) from the node nearest to [start] to
     * the node [targetId], both included; empty when the graph does not join them.
     */
    /** The position of the node nearest to [position]. */
    fun nearest(position: Vec2): Vec2 = getNode(nearestNodeId(position)).position

    /**
     * Throws IllegalStateException through nearestNodeId when the graph is empty.
     */
    fun findPath(start: Vec2, targetId: Int): List<Int> = findPath(nearestNodeId(start), targetId)

    /** The node ids of the shortest way from the node [fromId] to [toId], both included. */
    fun findPath(fromId: Int, toId: Int): List<Int> {
        // Validates the target first, so an unknown toId throws instead of giving an empty path;
        // getNode below does the same for fromId.
        getNode(toId)
        val distance = HashMap<Int, Float>()
        val previous = HashMap<Int, Int>()
        val open = HashSet<Int>()
        distance[fromId] = 0f
        open.add(getNode(fromId).id)
        while (open.isNotEmpty()) {
            // Dijkstra's search with a linear scan for the cheapest open node. Once the target is
            // the cheapest, its distance is final, because edge lengths are never negative.
            val current = open.minBy { distance.getValue(it) }
            if (current == toId) break
            open.remove(current)
            for (e in edges) {
                // Each edge is walked from either end, which makes the graph undirected; edges
                // that do not touch current are skipped.
                val next = when (current) {
                    e.fromId -> e.toId
                    e.toId -> e.fromId
                    else -> continue
                }
                val d = distance.getValue(current) + (getNode(next).position - getNode(current).position).length()
                if (d < (distance[next] ?: Float.MAX_VALUE)) {
                    distance[next] = d
                    previous[next] = current
                    open.add(next)
                }
            }
        }
        // No recorded distance means the search never reached the target from fromId.
        if (!distance.containsKey(toId)) return emptyList()
        val path = ArrayList<Int>()
        // Follows the previous links back from the target; fromId never gets one, so the walk
        // stops there, and prepending gives start-first order. With 1 (0,0), 2 (3,4), 3 (6,0) and
        // edges 1-2, 2-3, 1-3, the path from 1 to 3 is [1, 3], length 6 against 10 through node 2.
        var id: Int? = toId
        while (id != null) {
            path.add(0, id)
            id = previous[id]
        }
        return path
    }

    fun point(id: Int): NavNode = getNode(id)
}
