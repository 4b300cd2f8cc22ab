/*
 * Draws chimney smoke as a landscape part, using a sprite puff emitter that runs only while the
 * fire is on. Fire state comes from a time monitor with marks alternating between "on" and "off",
 * or is forced on by debug flags. onStartup creates the monitor and the emitter, and both are
 * lateinit. Because of that, it must run before attach, detach or destroy touch them. Attaching
 * adds the emitter, subscribes to fire changes and applies wind, intensity, colors and play state.
 * Landscape deltas redo all of that, light deltas only recolor, and detach reverses the attach
 * steps.
 */
package app.landscape.effects

import nav.DebugFlags
import landscape.LandscapeStage
import app.gesture.scroll.LandscapePart
import particles.SpritePuffEmitter
import rs.core.event.SignalListener
import rs.lib.mp.pixi.SpriteTree
import time.TimeMark
import time.TimeMonitor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class SmokeActor(
    puffQuantity: Float) : LandscapePart("smoke") {

    companion object {
        private val debugMode = DebugFlags.enabled
    }

    init {
        setPseudoZ(puffQuantity)
    }

    private lateinit var smoke: SpritePuffEmitter
    private lateinit var fireMonitor: TimeMonitor

    private fun isFireOn() = fireMonitor.getValue() == "on" || debugMode
    
    /**
     * Updates smoke intensity, wind and colors.
     * If the wind changed while the fire is on, the puffs are restarted.
     */
    private fun updateSmoke() {
        // A NaN wind speed is treated as calm, so the emitter never receives NaN.
        val wind = context.getWindSpeed().let { if (it.isNaN()) 0f else it }
        var intensity = context.getWeather().intensity.getValue()
        // A NaN weather intensity falls back to 10; debug flags then override it with 5.
        if (intensity.isNaN()) {
            intensity = 10f
        }
        if (DebugFlags.enabled) {
            intensity = 5f
        }
        smoke.setIntensity(intensity)
        updateColorTransform()

        val isChanged = when {
            // The wind is written only when it differs, and the result records whether a restart
            // is needed.
            smoke.getWind() == wind -> false
            else -> run { smoke.setWind(wind); true }
        }
        // Puffs are restarted only while burning; when the fire is off, the new wind waits until
        // the next fill.
        if (isFireOn() && isChanged) {
            // restart puffing to apply wind immediately
            smoke.clear()
            smoke.fill()
        }
        updatePlayState()
    }

    private fun updateColorTransform() {
        // In winter the color transform uses the snow style, otherwise the ground style, at this
        // part's distance.
        val style = if ("winter" == context.getAppearance().getSeason()) "snow" else "ground"
        val colorTransform = smoke.requestColorTransform()
        context.computeColorTransform(colorTransform, getDistance(), style)
        smoke.applyColorTransform()
    }

    private fun updatePlayState() {
        val fireOn = isFireOn()
        // Returning when nothing changed avoids clearing puffs that are already on screen.
        if (smoke.isPlay() == fireOn) {
            return
        }
        smoke.clear()
        if (fireOn) {
            smoke.fill()
        }
        smoke.setPlay(fireOn)
    }

    override fun onActiveChanged(active: Boolean) {
        // Deactivation always stops the emitter; activation starts it only while the fire is on.
        smoke.setPlay(active && isFireOn())
    }

    /**
     * Called when the monitor reaches a new mark, so smoke starts or stops on time without a
     * landscape delta.
     */
    private val fireListener = SignalListener<TimeMark> { 
        updatePlayState()
    }

    override fun onAttachShallow() {
        getContainer().addChild(smoke)
        fireMonitor.onChange.add(fireListener)
        updateSmoke()
        // Play also requires the part to be playing, unlike updatePlayState, which checks only the
        // fire.
        smoke.setPlay(isPlaying() && isFireOn())
    }

    override fun onStartup() {
        val fireMonitor = TimeMonitor()
        fireMonitor.setMarks(listOf(
            TimeMark(7f, "on"),
            TimeMark(10f, "off"),
            TimeMark(14f, "on"),
            TimeMark(16.083f, "off"),
            TimeMark(19f, "on"),
            TimeMark(20f, "off"),
        ))
        // The monitor follows the model's moment, so its marks are compared with the landscape's
        // time of day.
        fireMonitor.setMoment(context.model.moment)
        this.fireMonitor = fireMonitor

        // The shared sprite tree is cast; the cast throws if the shared task holds another type.
        val landscapeTree = LandscapeStage.getInstance().repo.landscapeShareTask.spriteTree as SpriteTree
        val smoke = SpritePuffEmitter(landscapeTree.requireTextures("Puff2"))
        smoke.setScaleX(getScale())
        smoke.setScaleY(getScale())
        this.smoke = smoke
    }

    override fun onDetach() {
        getContainer().removeChild(smoke)
        fireMonitor.onChange.remove(fireListener)
    }

    override fun onDestroy() {
        // Both fields are assigned only in onStartup; touching them before that would throw
        // UninitializedPropertyAccessException.
        if (started) {
            fireMonitor.dispose()
            smoke.dispose()
        }
    }

    override fun onUpdate(delta: LandscapeContextDelta) {
        // updateSmoke already recolors, so returning skips a duplicate color update.
        if (delta.all || delta.landscape) {
            updateSmoke()
            return
        }
        if (delta.light) {
            updateColorTransform()
        }
    }
}
