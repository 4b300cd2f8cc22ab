/*
 * Loads two shipped binary descriptions through the loading tasks and checks fields read from
 * them. A texture atlas comes through FbLoadTaskFactory and a display-object tree through
 * DobTreeLoader. The load helper drives the main looper until the task ends, asserts success and
 * returns the result, which each test casts to the expected type.
 */
package rs.lib.mp.fb

import asset.AssetPath
import fb.DobTreeLoader
import fb.MpFbDisplayObject
import fb.MpFbDisplayObjectHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import platform.PathResourceLocator
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FbLoadTaskTest {
    private fun load(task: FbLoadTask): Any? {
        task.start()
        while (!task.isFinished) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        // The task's error is used as the message, so a failed load shows its cause.
        assertTrue("${task.error}", task.isSuccess)
        return task.result
    }

    @Test
    fun readsTheShippedAtlasAndSpriteTreeDescriptions() {
        val atlas = load(FbLoadTaskFactory.create(PathResourceLocator("landscape/sky/lightening.bin"), "FbTextureAtlas")) as MpFbTextureAtlas
        assertEquals(7, atlas.count)
        // Index 6 is the seventh and last region.
        val region = atlas.regionAt(6)
        assertEquals(listOf("lightening_07", "50", "0", "4", "64"), listOf(region.name(), region.x, region.y, region.width, region.height))

        val root = load(DobTreeLoader.load(AssetPath("landscape/share/landscape_share.bin"), "FbDisplayObject")) as MpFbDisplayObject
        // The !! makes the test fail if the tree has no "Puff2".
        val puff = MpFbDisplayObjectHolder(root).findChild("Puff2")!!
        assertEquals(listOf("movieClip", "true", "8"), listOf(puff.type(), puff.keyed(), puff.pivotX()))
        assertEquals(3, puff.framesLength())
        // frames(2) is the third frame, laid out at x 32 in its sheet.
        assertEquals(listOf(32, 0, 16, 16), puff.frames(2).let { listOf(it.x(), it.y(), it.width(), it.height()) })
    }
}
