/*
 * Keeps the open page, the landscape id and the close callback together. editPage sets all three
 * and switches the window mode; dispose clears them and puts the window back in REGULAR mode.
 * isOpen is true exactly while page is set, and a second editPage without a close replaces the
 * earlier callback, which is then never called.
 */
package yo.lib.mp.window.edit

import app.window.AppWindow
import yo.lib.mp.model.YoModel

/**
 * Edits a landscape on one of its pages (horizon, pan, sky edge) in the window, which is in
 * EDIT_LANDSCAPE mode while a page is open; back closes it and calls what was given on open.
 */
class EditLandscapeController(val window: AppWindow) {
    /** A page of the editor. */
    enum class Page { HORIZON, PAN, SKY_EDGE }

    val horizonPage = Page.HORIZON
    val panPage = Page.PAN
    val skyEdgePage = Page.SKY_EDGE

    var page: Page? = null
        private set

    /** The landscape being edited, while a page is open. */
    var openedLandscapeId: String? = null
        private set

    private var then: ((landscapeId: String?, isSaved: Boolean) -> Unit)? = null

    fun isOpen(): Boolean = page != null

    /** Opens [page] for [landscapeId] (the selected landscape by default); [then] is called on close. */
    fun editPage(page: Page, landscapeId: String? = null, then: (landscapeId: String?, isSaved: Boolean) -> Unit) {
        this.page = page
        // Falls back to the landscape manager's selected id, which may itself be null.
        openedLandscapeId = landscapeId ?: YoModel.landscapeManager.selectedLandscapeId
        this.then = then
        window.mode = AppWindow.Mode.EDIT_LANDSCAPE
    }

    /** Back closes the page unsaved. */
    fun onBackAction() {
        // The id and callback are copied before dispose clears them, so the callback gets the
        // landscape that was open and runs with the window already back in REGULAR mode.
        val id = openedLandscapeId
        val then = then
        dispose()
        then?.invoke(id, false)
    }

    fun dispose() {
        page = null
        openedLandscapeId = null
        then = null
        window.mode = AppWindow.Mode.REGULAR
    }
}
