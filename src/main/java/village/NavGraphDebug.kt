/*
 * Draws a debug overlay of the village navigation graph on the arena container while the landscape
 * info flag "show_nav_graph" is set. updateVisibility compares that flag with whether overlay
 * actors are attached. On a mismatch it clears them and, if showing, adds two boundary flags, a
 * grey line per edge and a labelled circle per node. Every drawn actor goes through addDebugActor,
 * so clearDebugActors can detach all of them in one pass. The graph is hard-coded in buildNavGraph
 * and built once, on the first read of navGraph.
 */
package village

import navigation.Navigator as NavGraph
import fonts.FontLibrary
import text.SymbolData
import text.SymbolFactory
import geom.Vec2
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Line
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class NavGraphDebug(private val arena: VillageArena) {

    private val debugActors = ArrayList<DisplayObject>()

    val container get() = arena.container

    val landscape get() = arena.landscape

    /**
     * Public, so the graph can be read without drawing anything; the first read from any caller
     * builds it.
     */
    val navGraph: NavGraph by lazy { buildNavGraph() }

    private fun addDebugActor(actor: DisplayObject) {
        container.addChild(actor)
        debugActors += actor
    }

    /**
     * Only the first actor is checked, so the overlay counts as shown when the list is non-empty
     * and that actor still has a parent.
     */
    private val hasDebugActors get() = debugActors.isNotEmpty() && debugActors[0].parent != null

    private fun clearDebugActors() {
        for (child in debugActors) {
            child.parent?.removeChild(child)
        }
        debugActors.clear()
    }

    /**
     * Does nothing while the flag and the shown state agree. When the flag turns off, the actors
     * are only cleared; when it turns on, they are cleared and rebuilt.
     */
    fun updateVisibility() {
        val show = landscape.info.getBoolean("show_nav_graph")
        if (hasDebugActors != show) {
            clearDebugActors()
            if (show) {
                addBoundaryMarkers()
                addDebugGraph()
            }
        }
    }

    private fun addBoundaryMarkers() {

        val baseX = VillageLandscape.baseX

        // Orientation entry 1 must exist in the manifest; otherwise this throws
        // IllegalStateException.
        val pbi = landscape.info.manifest.getOrientationInfo(1) ?: error("Required value was null.")

        val scale = landscape.view.scale
        val undisclosedPivotX = pbi.pivot.coords()[0] * scale
        val pbw = pbi.undisclosedSize.width * scale
        // The flags sit half the scaled undisclosed width on either side of the scaled pivot:
        // pivot x 500, width 400 and scale 2 give 1000 - 400 = 600 on the left and 1400 on the
        // right.
        val boundLeftX = undisclosedPivotX - pbw/2 + 0f

        if (landscape.context.isInteractive()) {
            val viewportWidth = landscape.view.width
        }


        val left = FlagActor(landscape.view)
        left.setColor(0xC67711)
        // The screen x is projected to a world x at depth baseX, and worldZ is set to that same
        // depth so the flag stands on that row.
        left.worldX = landscape.projector.projectWorldX(boundLeftX, baseX)
        left.worldZ = baseX
        addDebugActor(left)

        val right = FlagActor(landscape.view)
        right.setColor(0xC67711)
        val boundRightX = undisclosedPivotX + pbw/2 - 0f
        right.worldX = landscape.projector.projectWorldX(boundRightX, baseX)
        right.worldZ = baseX
        addDebugActor(right)
    }

        /**
         * Edges are drawn as screen-space lines through the projector, using each node's second
         * coordinate as depth and 0 as height. Nodes are placed at their raw world x and z with y
         * 0.
         */
        private fun addDebugGraph() {

        val p = landscape.projector
        for (i in 0 until navGraph.edgeCount()) {
            // A null edge for an index below edgeCount throws IllegalStateException.
            val edge = checkNotNull(navGraph.getEdge(i))
            val n0 = navGraph.getNode(edge.fromId)
            val n1 = navGraph.getNode(edge.toId)
            val p0 = n0.position
            val p1 = n1.position
            val line = Line()
            line.setColor(0xAAAAAA)
            line.setAlpha(0.25f)
            line.setStart(Vec2(p.projectX(p0.coords()[0], p0.coords()[1]), p.projectY(0f, p0.coords()[1])))
            line.setEnd(Vec2(p.projectX(p1.coords()[0], p1.coords()[1]), p.projectY(0f, p1.coords()[1])))
            line.setThickness(1f)
            val actor = LandscapeActor(landscape.view, line)
            actor.setName("debug_edge")
            addDebugActor(actor)
        }
        for ((id, n) in navGraph.nodes) {
            val point = n.position
            val s = CircleShape()
            s.setColor(0x888888)
            s.setAlpha(0.45f)
            s.radius = 15f

            val pv = LandscapeActor(landscape.view, s)
            pv.setName("debug_node")
            pv.worldX = point.coords()[0]
            pv.worldY = 0f
            pv.worldZ = point.coords()[1]
            addDebugActor(pv)
            val textField = SymbolFactory.create(SymbolData(FontLibrary.default, 18))
            textField.text = id.toString()
            // Centres the label on the circle, nudged 1 right and 2 down: a label 20 wide and 10
            // high sits at x -9, y -3.
            textField.x = -textField.width / 2 + 1
            textField.y = -textField.height / 2 + 2
            textField.color = 0
            textField.alpha = 0.7f
            pv.addChild(textField)
        }
    }

    /**
     * Each node is Vec2(x, depth), with depth taken from VillageLandscape rows (baseX, offsets
     * from shedX, boundsWidth - 200), except node 44, which uses fixed values. Ids are not
     * contiguous, so edges must refer to the ids given here.
     */
    private fun buildNavGraph(): NavGraph {
        val graph = NavGraph()
        val baseX = VillageLandscape.baseX
        graph.addNode(0, Vec2(0f, baseX))
        graph.addNode(1, Vec2(150f, baseX))
        graph.addNode(5, Vec2(-170f, baseX))
        graph.addNode(23, Vec2(-351.56247f, baseX))
        graph.addNode(47, Vec2(-453.12497f, baseX))
        graph.addNode(48, Vec2(281.24997f, baseX))
        graph.addNode(24, Vec2(-1249.9999f, baseX))
        graph.addNode(21, Vec2(640.62494f, baseX))
        graph.addNode(22, Vec2(1437.4999f, baseX))
        graph.addNode(35, Vec2(-650f, baseX + 120f))
        graph.addNode(33, Vec2(-820f, baseX + 76f))
        // Nodes 12 and 20 share this depth, 140 past shedX.
        val treesY = 140f + VillageLandscape.shedX
        graph.addNode(12, Vec2(-460f, treesY))
        graph.addNode(14, Vec2(-510f, 260f + VillageLandscape.shedX))
        graph.addNode(15, Vec2(-510f, VillageLandscape.boundsWidth - 200f))
        graph.addNode(20, Vec2(234.37498f, treesY))
        graph.addNode(13, Vec2(249.99998f, 240f + VillageLandscape.shedX))
        graph.addNode(11, Vec2(218.74998f, VillageLandscape.boundsWidth - 200f))
        graph.addNode(42, Vec2(328.12497f, VillageLandscape.boundsWidth - 200f))
        graph.addNode(46, Vec2(-60f, baseX - 150f))
        graph.addNode(10, Vec2(-437.49997f, VillageLandscape.boundsWidth - 200f))
        graph.addNode(29, Vec2(517.18744f, VillageLandscape.boundsWidth - 200f))
        graph.addNode(30, Vec2(703.12494f, VillageLandscape.boundsWidth - 200f))
        graph.addNode(31, Vec2(1249.9999f, VillageLandscape.boundsWidth - 200f + 10f))
        graph.addNode(32, Vec2(2812.4998f, VillageLandscape.boundsWidth - 200f + 20f))
        graph.addNode(37, Vec2(-1312.4999f, VillageLandscape.boundsWidth - 200f + 30f))
        graph.addNode(43, Vec2(-650f, VillageLandscape.boundsWidth - 200f))
        graph.addNode(38, Vec2(-1718.7499f, VillageLandscape.boundsWidth - 200f + 30f))
        graph.addNode(39, Vec2(-2343.7498f, VillageLandscape.boundsWidth - 200f + 30f))
        graph.addNode(25, Vec2(390.62497f, VillageLandscape.shedX + 80f))
        graph.addNode(26, Vec2(499.99997f, 80f + VillageLandscape.shedX))
        graph.addNode(27, Vec2(0f, VillageLandscape.boundsWidth - 200f + 20f))
        graph.addNode(28, Vec2(993.74994f, VillageLandscape.boundsWidth - 200f))
        graph.addNode(9, Vec2(-100f, VillageLandscape.shedX))
        graph.addNode(34, Vec2(-218.74998f, VillageLandscape.shedX))
        graph.addNode(2, Vec2(94f, VillageLandscape.shedX))
        graph.addNode(3, Vec2(180f, VillageLandscape.shedX))
        graph.addNode(18, Vec2(270f, VillageLandscape.shedX - 80f))
        graph.addNode(40, Vec2(380f, VillageLandscape.shedX - 80f))
        graph.addNode(8, Vec2(-470f, VillageLandscape.shedX - 180f))
        graph.addNode(7, Vec2(-140f, VillageLandscape.shedX - 180f))
        graph.addNode(51, Vec2(-40f, VillageLandscape.shedX - 180f))
        graph.addNode(52, Vec2(40f, VillageLandscape.shedX - 180f))
        graph.addNode(50, Vec2(170f, VillageLandscape.shedX - 180f))
        graph.addNode(49, Vec2(320f, VillageLandscape.shedX - 180f))
        graph.addNode(36, Vec2(-499.99997f, 0 + VillageLandscape.shedX))
        graph.addNode(44, Vec2(-1400f, 1100f))
        graph.addNode(45, Vec2(-359.37497f, VillageLandscape.shedX))
        // The front row runs 24-47-23-5-0-1-48-21-22 along depth baseX.
        graph.connect(24, 47)
        graph.connect(47, 23)
        graph.connect(23, 5)
        graph.connect(5, 0)
        graph.connect(0, 1)
        graph.connect(1, 48)
        graph.connect(48, 21)
        graph.connect(21, 22)
        // Node 0 also links to the row at shedX - 180 through 52, and to 46, which lies 150 before
        // baseX.
        graph.connect(0, 52)
        graph.connect(52, 2)
        graph.connect(0, 46)
        graph.connect(2, 3)
        graph.connect(2, 50)
        graph.connect(50, 1)
        graph.connect(23, 47)
        graph.connect(47, 8)
        graph.connect(5, 7)
        graph.connect(7, 51)
        graph.connect(51, 52)
        graph.connect(52, 50)
        graph.connect(50, 49)
        graph.connect(18, 49)
        graph.connect(49, 48)
        graph.connect(7, 9)
        graph.connect(9, 51)
        graph.connect(51, 0)
        graph.connect(7, 8)
        graph.connect(8, 36)
        graph.connect(12, 43)
        graph.connect(34, 45)
        graph.connect(45, 36)
        graph.connect(36, 43)
        graph.connect(36, 44)
        graph.connect(9, 34)
        graph.connect(9, 2)
        graph.connect(3, 18)
        graph.connect(18, 40)
        // A spur runs from 8 to the two nodes set beyond baseX.
        graph.connect(8, 35)
        graph.connect(35, 33)
        graph.connect(45, 12)
        graph.connect(12, 14)
        graph.connect(14, 15)
        // The back row at boundsWidth - 200 runs 15-10-11-42-29-30-31-32 towards larger x and
        // 15-43-37-38-39 towards smaller x.
        graph.connect(15, 10)
        graph.connect(10, 11)
        graph.connect(15, 11)
        graph.connect(11, 42)
        graph.connect(42, 29)
        graph.connect(29, 30)
        graph.connect(30, 31)
        graph.connect(31, 32)
        graph.connect(15, 43)
        graph.connect(43, 37)
        graph.connect(37, 38)
        graph.connect(38, 39)
        // Nodes 13, 20 and 25 tie the back row to node 3 on the shedX row.
        graph.connect(11, 13)
        graph.connect(42, 20)
        graph.connect(13, 20)
        graph.connect(20, 3)
        graph.connect(3, 25)
        graph.connect(20, 25)
        graph.connect(25, 26)
        return graph
    }
}
