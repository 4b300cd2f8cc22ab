/*
 * Owns one TimeBar for the view's HUD, made with the controller and holding a single Track as its
 * child. getTimeBar, timeBar and getFocusView all hand out that same instance, so key focus and
 * layout act on one control. dispose releases it together with the track inside it.
 */
package app.hud

import app.AppView
import rs.lib.mp.ui.UiControl

/** The time bar of [view]'s HUD: a track of the day's hours the user scrolls the moment on. */
open class TimeBarController(val view: AppView) {
    private val timeBar = TimeBar()

    fun getTimeBar(): TimeBar = timeBar

    fun timeBar(): TimeBar = timeBar

    /** What takes the focus when the user moves to the time bar with the keys. */
    fun getFocusView(): UiControl = timeBar

    fun dispose() {
        timeBar.dispose()
    }

    class TimeBar : UiControl() {
        private val track = Track()

        init {
            addChild(track)
        }

        fun getTrack(): Track = track
    }

    /** The hour marks of the time bar, whose content fades with the HUD. */
    class Track : UiControl() {
        /**
         * Only the track's children fade and the track keeps its own alpha: 0.5 leaves every hour
         * mark at half opacity.
         */
        fun setContentAlpha(value: Float) {
            for (child in children) child.alpha = value
        }
    }
}
