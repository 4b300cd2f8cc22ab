/*
 * Robolectric tests of three landscape effects, each driven through a LandscapeHolder: ambient
 * sound follows the holder's play state, disposing the landscape leaves no sound queued, and smoke
 * puffs rise and drift with the wind. Each test builds a small Landscape subclass, inits it with a
 * context made by the holder, then opens it. Idling the main looper advances the timers and frames
 * the effects post. The sound tests give ShadowMediaPlayer media info so its players can play. The
 * smoke test first runs the village's start, so the holder belongs to a loaded stage.
 */
package app.landscape.effects

import android.media.MediaPlayer
import app.gesture.scroll.ActorView
import app.gesture.scroll.Landscape
import app.gesture.scroll.LandscapeHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import particles.SpritePuffEmitter
import rs.core.thread.GlThreadController
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import time.SoundTimer
import village.OpenVillage
import weather.WeatherModel
import wind.WindModel
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfo
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LandscapeEffectsTest {
    /** Ambient sounds, heard while the landscape plays, as the village has them. */
    private class Meadow : Landscape() {
        /**
         * Set only in doInit, so doPlayChange and doDispose must not run before init.
         */
        lateinit var sounds: AmbientSoundManager

        /**
         * Enabling with isPlay before start makes the manager begin in whatever play state the
         * landscape already has.
         */
        override fun doInit() {
            val wind = WindModel()
            wind.setContext(context)
            sounds = AmbientSoundManager(context, wind)
            sounds.setEnabled(isPlay)
            sounds.start()
        }

        /**
         * The holder's setPlay reaches the sounds through here, so the first test's pause and
         * resume go this way.
         */
        override fun doPlayChange(play: Boolean) = sounds.setEnabled(play)

        /**
         * The second test checks that this leaves no task on the main looper.
         */
        override fun doDispose() = sounds.dispose()
    }

    /** A chimney's smoke, 1000 units away. */
    private class Cottage : Landscape() {
        override fun doInit() {
            // The test finds the smoke through the landscape by the name "smoke", so the actor
            // must sit in this view's content.
            view = ActorView(this).apply {
                setFocalLength(1200f)
                setDepthRange(15f, 2f)
            }
            view.content.addChild(SmokeActor(1000f))
        }
    }

    /**
     * Advances Robolectric's main-looper clock by ms and runs every task due by then.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun ambientLoopSoundsWhileTheLandscapePlays() {
        // MediaInfo(duration 100, preparation delay 0): each shadow player has media to play and
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val players = ArrayList<MediaPlayer>()
        // Players are recorded in creation order, which is how the loop is picked as the last one
        // below.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // The holder gives its landscapes the app's sound manager.
        val holder = LandscapeHolder(Renderer("test", GlThreadController()))
        val landscape = Meadow()
        landscape.init(LandscapeInfo("com.test.meadow"), holder.createContext())
        // The loop under the ambient sounds is made last; the weather is calm, so only it sounds.
        val loop = players.last()
        holder.open(landscape)
        // Starting the loop is posted, so the looper must run before it plays.
        idle(250)
        assertTrue(loop.isPlaying)
        holder.setPlay(false)
        // Checked without idling: pausing stops every player at once.
        assertFalse(players.any { it.isPlaying })
        holder.setPlay(true)
        // Resuming is posted again, like the first start.
        idle(250)
        assertTrue(loop.isPlaying)
    }

    @Test
    fun farmAnimalsFallSilentForGoodWithTheLandscape() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val holder = LandscapeHolder(Renderer("test", GlThreadController()))
        val landscape = Meadow()
        landscape.init(LandscapeInfo("com.test.meadow"), holder.createContext())
        holder.open(landscape)
        // Paused before disposing, as a landscape that stops playing first.
        holder.setPlay(false)
        landscape.dispose()
        // Nothing is left queued: the farm animals' next sound went with it.
        assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().nextScheduledTaskTime)
    }

    @Test
    fun smokePuffsRiseAndDriftWithTheWind() {
        // The app's start first: the village it opens gives its place to the cottage.
        val glView = OpenVillage().glView
        val repo = glView.stage.repo.repoTask
        repo.start()
        // Polls in 10 ms steps until the stage's repo task finishes; the holder is used only after
        // that.
        while (!repo.isFinished) idle(10)
        val holder = glView.scene.landscapeHolder
        val context = holder.createContext()
        // A weather of its own: the window's is the app's, which the model loads and other tests read.
        context.model.weather = WeatherModel()
        // 8:00, when the fire burns.
        context.model.moment = object : SoundTimer() {
            // 8 × 3,600,000 = 28,800,000 ms after midnight, local time.
            override fun localTimeMs() = 8 * 3_600_000L
        }
        // A positive wind; the asserts below expect the puffs to drift toward positive x.
        context.weather.wind = 5f
        val landscape = Cottage()
        landscape.init(LandscapeInfo("com.test.cottage"), context)
        holder.open(landscape)
        holder.start()

        // The "smoke" container must hold exactly one child, the emitter; single() fails the test
        // otherwise.
        val smoke = landscape.getChildByName<DisplayObjectContainer>("smoke").children.single() as SpritePuffEmitter
        // A snapshot, because the emitter's own list changes as puffs are made and removed.
        val filled = ArrayList(smoke.children)
        // More than 10 puffs exist right after start, before any idling.
        assertTrue(filled.size > 10)
        val youngest = filled.first()
        idle(1000)
        // After one second the first puff of the snapshot has moved to positive x, to negative y,
        // and has faded below full alpha.
        assertTrue(youngest.x > 0f && youngest.y < 0f && youngest.alpha < 1f)
        assertTrue("new puffs", smoke.children.any { it !in filled })
        assertFalse("old puffs gone", smoke.children.containsAll(filled))

        context.weather.wind = -5f
        // Checked without idling: dispatching a full delta alone moves existing puffs to x ≤ 0, at
        // least one strictly below.
        context.dispatch(LandscapeContextDelta.all())
        assertTrue(smoke.children.all { it.x <= 0f } && smoke.children.any { it.x < 0f })
    }
}
