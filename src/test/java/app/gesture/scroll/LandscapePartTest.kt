/*
 * Checks the life of landscape parts inside a TestLandscape opened by a LandscapeHolder. It covers
 * how each part finds its display object by name, the order of its callbacks, how updates and
 * frames reach child parts, and what detaching and opening another landscape undo. open() inits
 * the landscape with a context from the same holder before handing it to holder.open, and every
 * test goes through it.
 */
package app.gesture.scroll

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.GlThreadController
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class LandscapePartTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with its own holder and no
     * landscape open.
     */
    private val holder = LandscapeHolder(Renderer("test", GlThreadController()))

    private fun open(): TestLandscape {
        val landscape = TestLandscape()
        landscape.init(LandscapeInfo("com.test.small"), holder.createContext())
        holder.open(landscape)
        return landscape
    }

    @Test
    fun partsAttachToTheirNamedObjectsOrAFallbackStartTickAndDetach() {
        val landscape = open()
        val tree = landscape.tree
        assertSame(landscape.treeArt, tree.displayObject)
        assertSame(landscape.treeArt.getChildByName("leaf"), landscape.leaf.displayObject)
        // Startup, then attach, then start: the order in which a part is brought up.
        assertEquals(listOf("startup", "attach", "start"), tree.calls)

        // A name the art lacks gets a fallback container of that name in the parent container.
        val fallback = landscape.missing.displayObject as DisplayObjectContainer
        assertEquals("missing", fallback.name)
        assertSame(landscape, fallback.parent)
        assertTrue(landscape.missing.isMissing())

        // A delta with only light set, sent down from the root part, reaches the leaf as the same
        // object.
        val delta = LandscapeContextDelta().apply { light = true }
        landscape.rootPart.propagateUpdate(delta)
        assertSame(delta, landscape.leaf.lastDelta)
        // One tree update counts as one frame for each attached part.
        landscape.rootPart.updateTree()
        assertEquals(1, landscape.leaf.frames)

        landscape.missing.detach()
        assertFalse(landscape.missing.attached)
        assertEquals("detach", landscape.missing.calls.last())
        assertNull(fallback.parent)

        // Detaching the parent detaches its child and drops its display object. Updates sent
        // afterwards no longer reach the leaf, which still holds the earlier delta.
        tree.detach()
        assertEquals(listOf("detach"), landscape.leaf.calls.takeLast(1))
        assertNull(tree.displayObject)
        landscape.rootPart.propagateUpdate(LandscapeContextDelta.all())
        assertSame(delta, landscape.leaf.lastDelta)
    }

    @Test
    fun openingAnotherLandscapeDisposesTheParts() {
        val first = open()
        // The second open replaces the first landscape, which is disposed along with its parts.
        open()
        assertTrue(first.isDisposed)
        assertTrue(first.tree.disposed)
        assertEquals("detach", first.leaf.calls.last())
    }
}
