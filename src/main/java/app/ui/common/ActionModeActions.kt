/*
 * Maps the ids of the action-mode menu items to ActionModeState action flags, and tests a mask for
 * a flag. Any id other than the four menu items throws IllegalStateException.
 */
package app.ui.common

import android.view.MenuItem
import app.R
import app.ui.model.ActionModeState

/** The action ([ActionModeState.COPY], ...) of an item of the action_mode menu. */
fun getId(menuItem: MenuItem): Int = when (menuItem.itemId) {
    R.id.action_favorite -> ActionModeState.FAVORITE
    R.id.action_copy -> ActionModeState.COPY
    R.id.action_delete -> ActionModeState.DELETE
    R.id.action_share -> ActionModeState.SHARE
    else -> error("unknown menu item ${menuItem.itemId}")
}

/** Whether this mask of actions holds [flag]. */
fun Int.hasFlag(flag: Int): Boolean = this and flag == flag
