/*
 * Is how a list hears which action-bar action was clicked and when the bar closed.
 */
package app.ui.common

/** Hears the contextual action bar's clicks (by action, see [getId]) and its end. */
interface ActionModeListener {
    fun onActionItemClicked(actionId: Int)

    fun onActionModeDestroyed()
}
