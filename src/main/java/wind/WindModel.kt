/*
 * Derives a wind speed and a gusting sway value from the landscape context's weather and keeps
 * both current. The context's change signal recomputes them when the weather changes. While
 * playing, a repeating timer replaces the sway with a random gust. Every change goes out on
 * changeSignal, and dispose detaches the model from both the timer and the context.
 */
package wind

import kotlin.random.Random
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.event.SignalListener
import time.TimeoutTimer
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.sound.WindSound

/**
 * The wind a landscape's things move with, taken from its context's weather: [wind] is the
 * weather's wind (m/s, positive to the right); [direction] is what sways things, the wind with its
 * gusts. While playing, a gust every [GUST_MS] ms sets direction to the wind times a random 0.6 to
 * 1.4; otherwise direction is the plain wind. [changeSignal] tells when they change.
 */
class WindModel : WindSound.Wind {
    val changeSignal = Signal<WindModel>()

    override var wind = 0f
        private set
    var direction = 0f
        private set

    private var context: LandscapeContext? = null
    private var play = false
    private val gustTimer = TimeoutTimer(GUST_MS)

    /**
     * Only whole changes and weather changes recompute the wind; a delta that carries only light
     * or season leaves it as it is.
     */
    private val contextListener = SignalListener<DeltaEvent> { event ->
        val delta = event.delta as LandscapeContextDelta
        if (delta.all || delta.weather != null) update()
    }

    init {
        gustTimer.onTick.add { _: TimeoutTimer -> gust() }
    }

    fun setContext(context: LandscapeContext) {
        // The listener is taken off the previous context first, so an old context can no longer
        // drive this model.
        this.context?.onChange?.remove(contextListener)
        this.context = context
        context.onChange.add(contextListener)
        update()
    }

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        if (value) gustTimer.start() else gustTimer.stop()
        // After play stops, update puts direction back to the plain wind, ending any gust that was
        // in effect.
        update()
    }

    fun dispose() {
        gustTimer.stop()
        context?.onChange?.remove(contextListener)
        context = null
    }

    private fun update() {
        wind = context?.weather?.wind ?: 0f
        direction = wind
        changeSignal.dispatch(this)
    }

    private fun gust() {
        // With a wind of 5, a random 0 gives 3 and a random near 1 gives almost 7. A wind of 0
        // stays 0 whatever the gust.
        direction = wind * (0.6f + 0.8f * Random.nextFloat())
        changeSignal.dispatch(this)
    }

    companion object {
        const val GUST_MS = 1000L
    }
}
