/*
 * Keeps an AppCompat support action mode in step with a series of ActionModeState values.
 * onActionModeStateChanged records each state and then finishes, starts or invalidates the action
 * mode. The callback inflates the action_mode menu, stores the live mode, sets item visibility
 * from the latest state, and passes clicks and teardown on to listener. The controller and the
 * callback share actionMode and currentState, and the callback reads both whenever the framework
 * calls it.
 */
package app.ui.common

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import app.R
import app.ui.model.ActionModeState
import rs.core.p

class ActionModeStateUiController(private val activity: AppCompatActivity) {


    /**
     * Set in onCreateActionMode, not from the return of startSupportActionMode. Cleared by
     * finishActionMode and onDestroyActionMode, so non-null means a mode is showing.
     */
    private var actionMode: ActionMode? = null
    /**
     * The newest state received. onPrepareActionMode reads it, so an invalidate picks up states
     * that arrive after the callback object was created.
     */
    private var currentState: ActionModeState? = null
    var listener: ActionModeListener? = null

    /**
     * With no mode showing, the safe call makes this do nothing, so repeated inactive states are
     * harmless.
     */
    private fun finishActionMode() {
        this.actionMode?.finish()
        this.actionMode = null
    }

    fun clearListener() {
        listener = null
    }

    private fun startActionMode(actionModeState: ActionModeState) {
        p("ActionModeStateUiController", "startActionMode")
        // action mode starts
        activity.startSupportActionMode(object : ActionMode.Callback {

            override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {
                val actionId = getId(menuItem)
                p("ActionModeStateUiController", "onActionItemClicked: $actionId")
                listener?.onActionItemClicked(actionId)
                // A click is always reported as handled, even when no listener is set.
                return true
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                // Inflate a menu resource providing context menu items
                val inflater: MenuInflater = mode.menuInflater
                inflater.inflate(R.menu.action_mode, menu)
                actionMode = mode
                return true
            }

            // Runs on start and on every invalidate, so visibility always follows the latest
            // state passed to onActionModeStateChanged.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // Falls back to the state the mode was started with only if currentState is null.
                val state = currentState ?: actionModeState
                val favoriteMenuItem = menu.findItem(R.id.action_favorite)
                val copyMenuItem = menu.findItem(R.id.action_copy)
                val deleteMenuItem = menu.findItem(R.id.action_delete)
                val shareMenuItem = menu.findItem(R.id.action_share)

                // Set the visibility and titles of the menu items
                shareMenuItem.isVisible = state.visible.hasFlag(4096)
                // Each item uses one flag value both to test state.visible and to look up its
                // title through ActionModeState.titleFor, so the two stay paired.
                shareMenuItem.title = ActionModeState.titleFor(4096)

                favoriteMenuItem.isVisible = state.visible.hasFlag(268435456)
                favoriteMenuItem.title = ActionModeState.titleFor(268435456)

                copyMenuItem.isVisible = state.visible.hasFlag(1)
                copyMenuItem.title = ActionModeState.titleFor(1)

                deleteMenuItem.isVisible = state.visible.hasFlag(16)
                deleteMenuItem.title = ActionModeState.titleFor(16)

                return false
            }

            // Called when the user exits the action mode
            override fun onDestroyActionMode(mode: ActionMode) {
                p("ActionModeStateUiController", "onDestroyActionMode")
                // actionMode is cleared here, so a later active state starts a fresh action mode.
                actionMode = null
                listener?.onActionModeDestroyed()
            }
        })
    }

    /**
     * Branch order matters: an inactive state always finishes first. For the sequence active,
     * active, inactive, the calls are start, then invalidate (which reruns onPrepareActionMode),
     * then finish.
     */
    fun onActionModeStateChanged(actionModeState: ActionModeState) {
        val myActionMode = actionMode
        // Stored before start or invalidate so that onPrepareActionMode sees this state and not
        // the previous one.
        currentState = actionModeState

        p("ActionModeStateUiController", "onActionModeStateChanged: myActionMode=${myActionMode}, state changed to ${actionModeState}")

        val active = actionModeState.active
        when {
            !active -> finishActionMode()
            myActionMode == null && active -> startActionMode(actionModeState)
            myActionMode != null && active -> myActionMode.invalidate() // update
        }
    }
}
