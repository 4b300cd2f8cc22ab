/*
 * Covers the display tree built on Renderer. It loads an atlas and a sprite tree from assets into
 * textures and display objects, composes world and colour transforms down a parent chain, and
 * routes a pointer event to the top-most interactive object and then up through interactive
 * ancestors. One Renderer with its own GlThreadController serves every test, and run drives a task
 * to a successful end on the main looper.
 */
package rs.lib.mp.pixi

import geom.Vec2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.core.task.Task
import rs.core.thread.GlThreadController
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {
    /**
     * Textures loaded by the tests are registered with this renderer's textureManager.
     */
    private val renderer = Renderer("test", GlThreadController())

    private fun run(task: Task) {
        task.start()
        while (!task.isFinished) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertTrue("${task.error}", task.isSuccess)
    }

    @Test
    fun atlasAndSpriteTreeLoadFromAssetsAndBuildTheirObjects() {
        val atlasTask = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 1)
        run(atlasTask)
        // Selecting by name prefix yields all seven regions.
        val regions = atlasTask.requireAtlas().createRegions("lightening_")
        assertEquals(7, regions.size)
        assertTrue(regions[0].texture.isValid && renderer.textureManager.have(regions[0].texture))

        val treeTask = SpriteTreeDiskLoadTask(renderer, "landscape/share/landscape_share", 4)
        run(treeTask)
        // The cast fails if "Puff2" is not built as a MovieClip.
        val puff = treeTask.requireSpriteTree.getDisplayObject("Puff2") as MovieClip
        assertEquals(3, puff.frames.size)
        assertEquals(16f, puff.frames[2].frame.width)
    }

    @Test
    fun worldTransformComposesPlacesAndMapsPointsBothWays() {
        val parent = DisplayObjectContainer().apply { x = 100f; y = 50f; scaleX = 2f; scaleY = 2f }
        val child = DisplayObject().apply { x = 10f; pivotX = 5f; rotation = (Math.PI / 2).toFloat() }
        parent.addChild(child)
        // Worked through: (5, 1) minus pivot 5 gives (0, 1). Rotating 90° gives (-1, 0), and
        // adding x 10 gives (9, 0). The parent's scale 2 gives (18, 0), and its offset gives (118,
        // 50).
        val global = child.localToGlobal(Vec2(5f, 1f))
        assertEquals(118f, global.x, 1e-4f)
        assertEquals(50f, global.y, 1e-4f)
        // globalToLocal undoes the same chain and returns to (5, 1).
        val local = child.globalToLocal(global)
        assertEquals(5f, local.x, 1e-4f)
        assertEquals(1f, local.y, 1e-4f)
    }

    @Test
    fun childColourTransformIsAppliedBeforeItsParents() {
        val parent = DisplayObjectContainer()
        val child = DisplayObject()
        parent.addChild(child)
        // The first four entries multiply r, g, b, a and the last four add offsets.
        parent.setColorTransform(floatArrayOf(0.5f, 0.5f, 0.5f, 1f, 0.1f, 0f, 0f, 0f))
        child.setColorTransform(floatArrayOf(1f, 1f, 1f, 0.5f, 0.2f, 0f, 0f, 0f))
        // The child applies first, then the parent: (v + 0.2) × 0.5 + 0.1 = 0.5v + 0.2, so the
        // offset stays 0.2 and the alpha multiplier becomes 1 × 0.5.
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f, 0.2f, 0f, 0f, 0f), child.compositeColorTransform, 1e-6f)
        parent.alpha = 0.5f
        child.alpha = 0.5f
        // worldAlpha multiplies down the chain: 0.5 × 0.5.
        assertEquals(0.25f, child.worldAlpha)
    }

    @Test
    fun pointerGoesToTheTopMostInteractiveObjectAndBubblesThroughInteractiveAncestors() {
        val stage = object : Stage(renderer) {}
        val parent = DisplayObjectContainer().apply { isInteractive = true }
        val bottom = DisplayObject().apply { isInteractive = true; hitRect = TextureBounds(0f, 0f, 100f, 100f) }
        // top overlaps bottom at (20, 20) and is added later, so it is the one hit.
        val top = DisplayObject().apply { isInteractive = true; hitRect = TextureBounds(0f, 0f, 50f, 50f) }
        stage.addChild(parent)
        parent.addChild(bottom)
        parent.addChild(top)
        val seen = ArrayList<String>()
        bottom.onMotion.add { seen.add("bottom") }
        // propagate passes the event to the parent. bottom, underneath but not an ancestor, is
        // never reached.
        top.onMotion.add { seen.add("top"); it.propagate = true }
        parent.onMotion.add { seen.add("parent") }
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            stage.dispatchRsEvent(MotionEvent(android.view.MotionEvent.obtain(0, 0, action, 20f, 20f, 0)), 0)
        }
        // Each of the two actions reaches top and then parent.
        assertEquals(listOf("top", "parent", "top", "parent"), seen)
        stage.dispose()
    }
}
