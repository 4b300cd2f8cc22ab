/*
 * The view starts null, and noticeView returns null while there is no notice.
 */
package app.hud

import rs.lib.mp.ui.UiControl

/** The notice across the HUD (an announcement of the app), when there is one. */
class NoticeController {
    private var view: UiControl? = null

    fun noticeView(): UiControl? = view
}
