/*
 * Base class for screens. It keeps an optional landscape nest and validates itself at the start of
 * each frame update. It splits layout into doLayoutChange, then onLayoutChanged, for subclasses.
 * The landscape and threadController getters go through the nest and the stage, so both must
 * already be set when they are read.
 */
package app.hud

import app.gesture.scroll.Landscape
import app.gesture.scroll.LandscapeNest
import rs.core.thread.GlThreadController
import rs.lib.mp.ui.UiControl

/**
 * A screen of the app on the stage: it holds the landscape nest and lays out what is over it.
 * It is laid out on the frame after it is invalidated, then [doLayoutChange] tells subclasses.
 */
abstract class ScreenBase : UiControl() {
    private var landscapeNest: LandscapeNest? = null

    /** The landscape the nest shows. */
    val landscape: Landscape
        get() = getLandscapeNest().landscape

    /** The controller of the thread the stage runs on. */
    val threadController: GlThreadController
        get() = requireStage().threadController

    /**
     * Throws IllegalStateException until setLandscapeNest has run.
     */
    fun getLandscapeNest(): LandscapeNest = checkNotNull(landscapeNest)

    fun setLandscapeNest(value: LandscapeNest) {
        landscapeNest = value
    }

    override fun frameUpdate(dt: Long) {
        // Validation comes before the superclass update, so the layout is settled before the rest
        // of the frame update runs.
        validate()
        super.frameUpdate(dt)
    }

    override fun doLayout() {
        doLayoutChange()
        onLayoutChanged()
    }

    /** Called each time the screen is laid out. */
    protected open fun doLayoutChange() {
    }

    /** Called each time the screen is laid out, after [doLayoutChange]: places what is on it. */
    protected open fun onLayoutChanged() {
    }
}
