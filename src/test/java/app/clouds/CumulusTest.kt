/*
 * Drives a real cloud box in a minimal landscape through load, start and play, then checks drift,
 * the fade into an animal animation and its disposal, all on the looper's clock. Hills is a bare
 * Landscape whose view is an ActorView, so its cloudBox can be reached.
 */
package app.clouds

import app.gesture.scroll.ActorView
import app.gesture.scroll.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import village.OpenVillage
import weather.WeatherModel
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.concurrent.TimeUnit

/** The cloud animation's clock (nav.Diagnostics) runs with the looper's once instrumented. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["nav"])
class CumulusTest {
    private class Hills : Landscape() {
        val box get() = view.cloudBox

        override fun doInit() {
            view = ActorView(this)
        }
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun cloudsDriftAndTurnIntoAnimalsForAWhile() {
        // The app's own landscape first, as the start opens it; then the hills in its place.
        val holder = OpenVillage().holder
        val context = holder.createContext()
        // A weather of its own, not the window's.
        context.model.weather = WeatherModel()
        context.weather.current.sky.clouds.value = "partlyCloudy"
        context.weather.wind = 10f
        val landscape = Hills()
        landscape.init(LandscapeInfo("com.test.hills"), context)
        val load = landscape.createLoadTask()
        load.start()
        // Pumps the looper 10 ms at a time until the load task reports finished; this loop has no
        // cap.
        while (!load.isFinished) idle(10)
        holder.open(landscape)
        holder.start()

        val cloud = landscape.box.host.clouds.first()
        val x = cloud.x
        landscape.box.controller.requestPlay()
        // The atlas is read on the worker thread: real time passes, the looper's clock stands.
        var waited = 0
        // Up to 2000 rounds of a 5 ms real sleep, about 10 s, before checkNotNull fails the test.
        while (cloud.animation == null && waited++ < 2000) {
            Thread.sleep(5)
            ShadowLooper.idleMainLooper()
        }
        val animation = checkNotNull(cloud.animation)
        idle(1000)
        // A second with a wind of 10 must have moved the first cloud.
        assertNotEquals(x, cloud.x)
        // Fading in over the cloud's image for 2 s, then only the animal shows.
        val alpha = animation.clipSet.alpha
        // One second into the 2 s fade, the alpha is mid-way and the cloud's image holds the
        // complement.
        assertTrue("alpha $alpha", alpha > 0.3f && alpha < 0.7f)
        assertEquals(1 - alpha, cloud.image.alpha, 1e-6f)
        idle(2000)
        // Each cloud is spawned, 400 ms after the one before.
        assertTrue(landscape.box.host.clouds.all { it.animation != null })
        assertTrue(animation.clipSet.alpha > 0.95f)
        assertEquals(0f, cloud.image.alpha)
        // 31 s on, the animation has been disposed, and the cloud holds another animation or none.
        idle(31_000)
        assertTrue(animation.isDisposed)
        assertNotSame(animation, cloud.animation)
    }
}
