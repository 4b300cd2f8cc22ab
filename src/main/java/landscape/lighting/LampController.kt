/*
 * Shows a lamp's on, off and glow display objects according to the light state of a ColorApplier,
 * and recolors whichever objects are visible. attach must run before any lightChanged event. It
 * stores the container, looks up the three named children and then registers the listener. detach
 * unregisters that same listener object.
 */
package landscape.lighting

import rs.core.event.Event
import rs.core.event.SignalListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.ColorApplier

internal class LampController(
    private val landscapeContext: ColorApplier,
    private val brightness: Float,
) {
    lateinit var container: DisplayObjectContainer
    private lateinit var on: DisplayObject
    private lateinit var off: DisplayObject
    private lateinit var glow: DisplayObject

    /**
     * On each event, on and glow are visible when the light is on, and off is visible otherwise.
     * Only the visible objects get a new color transform.
     */
    private val listener = object : SignalListener<Event> {
        override fun onEvent(value: Event) {
            val isOn = landscapeContext.lightState.isOn()
            on.visible = isOn
            glow.visible = isOn
            off.visible = !isOn

            if (isOn) {
                // The transform is requested from on and filled by apply with brightness. It is
                // then assigned to both on and glow, so the two share one object.
                on.requestColorTransform().also { ct ->
                    landscapeContext.apply(ct, brightness, "light")
                    on.colorTransform = ct
                    on.applyColorTransform()
                    glow.colorTransform = ct
                    glow.applyColorTransform()
                }
            } else {
                off.requestColorTransform().also { ct ->
                    landscapeContext.apply(ct, brightness, "light")
                    off.colorTransform = ct
                    off.applyColorTransform()
                }
            }
        }
    }

    fun attach(container: DisplayObjectContainer) {
        this.container = container
        on = container.getChildByName<DisplayObject>("light_on")
        off = container.getChildByName<DisplayObject>("light_off")
        glow = container.getChildByName<DisplayObject>("glow")
        // The listener is registered last, so it cannot run before on, off and glow are assigned.
        landscapeContext.lightChanged.add(listener)
    }

    fun detach() {
        landscapeContext.lightChanged.remove(listener)
    }
}
