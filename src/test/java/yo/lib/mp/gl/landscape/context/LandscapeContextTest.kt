/*
 * Drives a LandscapeContext through chosen local times and weather and checks what it reports:
 * light and colour, season, wind and the server's weather, plus what the village landscape's
 * manifest gives. Each test builds the context from a Moment, then changes that Moment's month or
 * hour in place and calls update(). Weather is instead announced by dispatching a delta. Listeners
 * on onChange collect each LandscapeContextDelta, so the tests can count deltas and see which
 * parts they flag. Wind gusts run on Robolectric's main looper, which the test advances by hand
 * with ShadowLooper.
 */
package yo.lib.mp.gl.landscape.context

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import platform.PathResourceLocator
import json.JsonUtils
import rs.core.thread.GlThreadController
import rs.lib.mp.pixi.Renderer
import time.SoundTimer
import wind.WindModel
import yo.lib.mp.model.landscape.LandscapeManifest
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LandscapeContextTest {
    /** A moment at [hour] on a day of [month] (1-12), as local time. */
    private class Moment(var month: Int, var hour: Double) : SoundTimer() {
        override fun localTimeMs(): Long {
            // The day count is the table's entry for the month plus 14; for June (month 6) that is
            // 151 + 14 = 165.
            val days = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[month - 1] + 14
            // The hour is added before the cast, so fractions of an hour are kept: June at 12.0
            // gives (165 × 24 + 12) × 3,600,000 = 14,299,200,000 ms, truncated by toLong().
            return ((days * 24 + hour) * 3_600_000).toLong()
        }
    }

    /**
     * The moment is set before the first update(), so light and season already match it when a
     * test starts asserting. Each call makes its own Renderer and GlThreadController.
     */
    private fun context(moment: Moment) = LandscapeContext(Renderer("test", GlThreadController())).apply {
        model.moment = moment
        update()
    }

    @Test
    fun lightFollowsTheTimeOfDayAndColoursByStyleAndDistance() {
        val moment = Moment(6, 12.0)
        val context = context(moment)
        assertEquals(1f, context.light.brightness)
        assertFalse(context.light.isDark())
        // One eight-float array is reused for every applyColor call below; the second argument is
        // the distance and the third the style, and each call is checked against what it leaves in
        // the array.
        val ct = FloatArray(8) { 1f }
        context.applyColor(ct, 0f, "ground")
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 1f), ct, 1e-6f)

        val deltas = ArrayList<LandscapeContextDelta>()
        var lightChanges = 0
        // Both listeners are added after the noon update, so the first delta counted is the one
        // from midnight.
        context.onChange.add { deltas.add(it.data as LandscapeContextDelta) }
        context.lightChanged.add { lightChanges++ }
        moment.hour = 0.0
        context.update()
        assertEquals(listOf(true), deltas.map { it.light })
        assertEquals(1, lightChanges)
        // 0.2 is the night brightness that the colour checks below build on.
        assertEquals(0.2f, context.light.brightness)
        assertTrue(context.lightState.isOn())

        context.applyColor(ct, 0f, null)
        assertEquals(0.2f, ct[0], 1e-6f)
        context.applyColor(ct, 0f, "snow")
        // 0.4472 matches √0.2 (0.44721), so snow is expected lighter than the unstyled 0.2.
        assertEquals(0.4472f, ct[0], 1e-4f)
        context.applyColor(ct, 0f, "light")
        // The light style is expected to keep the full 1 even at night.
        assertEquals(1f, ct[0], 1e-6f)
        // At the haze distance half of it is haze, at the brightness of the night.
        context.applyColor(ct, LandscapeContext.HAZE_DISTANCE, "light")
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 0.5f, 1f, 0.075f, 0.08f, 0.085f, 1f), ct, 1e-6f)

        // Six in the morning lies between night and noon, so only a range is required of the
        // brightness.
        moment.hour = 6.0
        context.update()
        assertTrue(context.light.brightness in 0.3f..0.7f)
        // A second update() with the moment unchanged must add no delta: two in all, midnight's
        // and six o'clock's.
        context.update()
        assertEquals(2, deltas.size)
    }

    @Test
    fun seasonFollowsTheMonth() {
        val moment = Moment(7, 12.0)
        val context = context(moment)
        assertEquals("summer", context.model.seasonModel.getSeasonId())
        val deltas = ArrayList<LandscapeContextDelta>()
        context.onChange.add { deltas.add(it.delta as LandscapeContextDelta) }
        moment.month = 1
        context.update()
        assertEquals("winter", context.model.seasonModel.getSeasonId())
        // The list is checked right after the first change, so it holds only the July-to-January
        // delta. Its season is flagged but its light is not, since both moments are at noon.
        assertEquals(listOf(true to false), deltas.map { it.season to it.light })
        moment.month = 4
        context.update()
        assertEquals("spring", context.model.seasonModel.getSeasonId())
        moment.month = 10
        context.update()
        assertEquals("autumn", context.model.seasonModel.getSeasonId())
    }

    @Test
    fun windFollowsTheWeatherAndGustsWhilePlaying() {
        val context = context(Moment(6, 12.0))
        val wind = WindModel()
        // setContext ties this WindModel to the context, so the delta dispatched below reaches it.
        wind.setContext(context)
        var changes = 0
        wind.changeSignal.add { changes++ }
        // The wind is set on the weather first and then announced by a delta whose
        // WeatherDelta(true) flags the weather. The wind model is expected to take both wind and
        // direction from it.
        context.weather.wind = -5f
        context.dispatch(LandscapeContextDelta().apply { weather = LandscapeContextDelta.WeatherDelta(true) })
        assertEquals(-5f, wind.wind)
        assertEquals(-5f, wind.direction)
        assertEquals(1, changes)
        // idleMainLooper advances Robolectric's main-looper clock by three seconds and runs what
        // falls due; with play off, no change may come.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(1, changes)

        wind.setPlay(true)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // Once playing, the same three seconds must bring four more changes. The direction must
        // stay within 2 of the -5 set above.
        assertEquals(5, changes)
        assertTrue(wind.direction in -7f..-3f)
        wind.dispose()
        // After dispose() another three seconds pass and the count must stay at 5.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(5, changes)
    }

    @Test
    fun theServersWeatherIsReadAndItsChangeTold() {
        val context = context(Moment(6, 12.0))
        val deltas = ArrayList<LandscapeContextDelta>()
        context.onChange.add { deltas.add(it.data as LandscapeContextDelta) }
        context.weather.readJson(JsonUtils.parseObject("""{"temperature": 12, "sky": {"clouds": "mostlyCloudy"}, "wind": -4, "rain": 0.5, "thunderstorm": true}"""))
        context.update()
        // update() runs twice but only one delta is expected, flagged with weather.all, so the
        // second call must find nothing new.
        context.update()
        assertEquals(listOf(-4f, 0.5f, true, "mostlyCloudy", 12f), context.weather.state())
        assertTrue(deltas.single().weather!!.all)
        // What the server leaves out is calm and dry.
        context.weather.readJson(JsonUtils.parseObject("""{"temperature": 3}"""))
        // No update() follows this read, yet state() is expected to show it at once.
        assertEquals(listOf(0f, 0f, false, "clear", 3f), context.weather.state())
    }

    @Test
    fun theVillageManifestGivesItsActionsAndOrientations() {
        val text = String(PathResourceLocator("landscape/village/manifest.json").readBytes())
        val manifest = LandscapeManifest(JsonUtils.parseObject(text))
        // containsAll only needs these three ids among the actions, in any order.
        assertTrue(manifest.requireActions.map { it.id }.containsAll(listOf("sleigh", "swim", "scythe")))
        // Orientation 1 is the one the test calls portrait; the !! fails the test with a
        // NullPointerException if the manifest lacks it.
        val portrait = manifest.getOrientationInfo(1)!!
        assertEquals(listOf(1000f, 480f, 2000f), listOf(portrait.pivot.x, portrait.pivot.y, portrait.undisclosedSize.width))
        assertEquals(null, LandscapeManifest().getOrientationInfo(1))
    }
}
