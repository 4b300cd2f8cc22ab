/*
 * Runs SoundManager against Robolectric's ShadowMediaPlayer, capturing each MediaPlayer as it is
 * created so the test can inspect its playing state, volumes and shadow state. A SoundContext with
 * calm conditions owns one ambient loop that plays only while the context is enabled. A one-shot
 * sound is played with a volume and a pan, and is checked again after it runs out.
 */
package sound

import android.media.MediaPlayer
import audio.SoundPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import yo.lib.mp.gl.sound.SoundContext
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SoundManagerTest {
    /**
     * Fixed still weather with no rain, storm or fire, so nothing but the enabled flag changes the
     * loop.
     */
    private val calm = object : SoundContext.Source {
        override val sunElevation = 10f
        override val windSpeed = 0f
        override val isThunderstorm = false
        override val rainIntensity = 0f
        override val isFireOn = false
    }

    @Test
    fun ambientLoopRunsWhileItsContextIsEnabledAndOneShotsPlayAtTheirVolumeAndPan() {
        // The shadow plays any source as 100 ms of sound; the players are caught as they are made.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val players = ArrayList<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { player, shadow -> players.add(player to shadow) }
        val manager = SoundManager(RuntimeEnvironment.getApplication())

        val context = SoundContext(manager, calm)
        context.registerLoop(SoundPool.createLoop(manager, "core/naked_loop.ogg"))
        // Registering the loop creates exactly one player; single() fails otherwise.
        val loop = players.single().first
        assertFalse(loop.isPlaying)
        context.setEnabled(true)
        // Playback starts only after looper time passes, not inside setEnabled.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        assertTrue(loop.isPlaying)
        context.setEnabled(false)
        assertFalse(loop.isPlaying)

        manager.setVolume(0.5f)
        manager.play("village/knock.ogg", 0.6f, -0.5f)
        val (shot, shadow) = players.last()
        assertTrue(shot.isPlaying)
        // The master volume times the clip volume gives 0.5 × 0.6 = 0.3 on the left. A pan of -0.5
        // halves the right channel to 0.15.
        assertEquals(0.3f, shadow.leftVolume, 1e-6f)
        assertEquals(0.15f, shadow.rightVolume, 1e-6f)
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
        // END is the MediaPlayer state after release, so a finished one-shot releases its player.
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
    }
}
