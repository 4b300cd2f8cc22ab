/*
 * Opens the hidden surprise by asking the window to select the "egg" surprise.
 */
package app.window

/** The hidden surprise of [window]'s landscape, opened from the HUD's egg button or the D key. */
class EasterEgg(private val window: AppWindow) {
    fun open() {
        window.selectSurprise("egg")
    }
}
