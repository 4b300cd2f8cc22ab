/*
 * Builds a five-node graph with Navigator and checks that findPath returns node ids along the
 * shortest way, measured by the distance between node positions.
 */
package navigation

import geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Test

class NavigatorTest {
    @Test
    fun findsTheShortestWayBetweenTwoNodes() {
        val nav = Navigator()
        nav.addNode(1, Vec2(0f, 0f))
        nav.addNode(2, Vec2(100f, 0f))
        nav.addNode(3, Vec2(100f, 100f))
        nav.addNode(4, Vec2(0f, 100f))
        nav.addNode(5, Vec2(500f, 500f))
        nav.connect(1, 2)
        nav.connect(2, 3)
        nav.connect(1, 4)
        nav.connect(4, 3)
        nav.connect(1, 3)
        // The direct edge from 1 to 3 is about 141 long, shorter than the 200 via node 2 or node
        // 4.
        assertEquals(listOf(1, 3), nav.findPath(1, 3))
        // Given a point, the path starts at its nearest node, 2, which is about 11 away.
        assertEquals(listOf(2, 1, 4), nav.findPath(Vec2(90f, -5f), 4))
        // Node 5 has no edges, so it is unreachable and the result is an empty list rather than
        // null.
        assertEquals(emptyList<Int>(), nav.findPath(1, 5))
        // filter keeps only the listed nodes, and the path still runs over the edge between them.
        assertEquals(listOf(1, 2), nav.filter(listOf(1, 2, 5)).findPath(1, 2))
    }
}
