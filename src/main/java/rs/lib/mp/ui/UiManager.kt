/*
 * Gives each stage one UiManager, kept in a weak map so an entry lasts only while its stage is
 * otherwise reachable. The scale is the display density, read once when the manager is made, and
 * the font styles are built from it.
 */
package rs.lib.mp.ui

import base.App
import rs.core.event.Signal
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Stage
import java.util.WeakHashMap

/**
 * The HUD's look on a stage: the UI [scale] (the display's density), the font styles, and the
 * colour scheme, "light" over a bright landscape and "dark" over a dark one, whose properties
 * ("color", "alpha") the controls read. [keySignal] carries the key events the stage receives.
 */
class UiManager {
    private val scale = App.getInstance().resources.displayMetrics.density
    private val fontStyles = FontStyles(scale)
    private var scheme = "light"
    val keySignal = Signal<RsKeyEvent>()

    fun getScale(): Float = scale

    fun getFontStyles(): FontStyles = fontStyles

    fun getScheme(): String = scheme

    /**
     * Any name is taken; one missing from the schemes makes getProperty return null.
     */
    fun setScheme(value: String) {
        scheme = value
    }

    /** The value of [name] in the current scheme, or null if the scheme has none. */
    fun getProperty(name: String): Any? = SCHEMES[scheme]?.get(name)

    companion object {
        // Example: in "dark", "alpha" gives 0.8f and "color" 0xFFFFFF.
        private val SCHEMES = mapOf(
            "light" to mapOf("color" to 0xFFFFFF, "alpha" to 1f),
            "dark" to mapOf("color" to 0xFFFFFF, "alpha" to 0.8f),
        )

        private val managers = WeakHashMap<Stage, UiManager>()

        /** The manager of [stage], made on first use. */
        fun of(stage: Stage): UiManager = managers.getOrPut(stage) { UiManager() }
    }
}
