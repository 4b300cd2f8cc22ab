/*
 * Builds the native dialogs that the window asks for through NativeUi. The organizer is a plain
 * Dialog: a close button above a RecyclerView of every landscape id, with a header row first. A
 * pick dismisses it and reports a RESULT_OK result. The binding dialog comes from
 * BindingController and is driven by the view model's signals. Both go through open, which
 * brackets the dialog between the window's beforeNativeWindowOpen and afterNativeWindowClosed and
 * makes Back cancel it while it is shown.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.binding.BindingController
import app.ui.common.BackPressClickListener
import app.ui.common.BaseItemViewHolder
import app.ui.common.CategoryItemViewHolder
import app.ui.common.ModelItemViewHolder
import app.ui.model.AdEventListener
import app.ui.model.ListItem
import app.window.AppWindow
import app.window.NativeUi
import i18n.Localizer
import model.ItemModel
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeViewItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The window's Android screens, each a dialog over [activity] that [window] counts as a native
 * window while it is open and that Back closes: the landscape organizer, a list of the landscapes
 * the app has to pick one from, and the geo-landscape binding dialog ([BindingController]).
 */
class AndroidNativeUi(private val activity: FragmentActivity, private val window: AppWindow) : NativeUi {
    override fun openLandscapeOrganizer(landscapeId: String?, geoBinding: Map<*, *>?, then: (LandscapeOrganizerResult) -> Unit) {
        val dialog = Dialog(activity)
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        // Each landscape id the manager holds becomes one item, in the manager's order.
        list.adapter = LandscapeListAdapter(YoModel.landscapeManager.landscapeIds.map(::LandscapeViewItem)) { item ->
            dialog.dismiss()
            // A pick closes the dialog and reports the picked landscape as both landscapeId and
            // selectedLandscapeId.
            val result = LandscapeOrganizerResult(Activity.RESULT_OK)
            result.landscapeId = item.landscapeId
            result.selectedLandscapeId = item.landscapeId
            // The list changes no binding: the location's stays.
            result.geoLandscapeBinding = GeoLandscapeBinding.read(YoModel.locationManager.getLocationId())
            then(result)
        }
        val close = Button(activity)
        close.text = Localizer.get("Close")
        close.setOnClickListener(BackPressClickListener(activity))
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        content.addView(close)
        content.addView(list)
        dialog.setContentView(content)
        // open runs before show, so the window counts the dialog and Back reaches it from the
        // start.
        open(dialog)
        dialog.show()
    }

    override fun showBindingDialog(model: GeoLandscapeBindingDialogViewModel, then: (String?) -> Unit) {
        val controller = BindingController(activity, model)
        // then joins the model's onBindingChange listeners, so it hears every binding that the
        // dialog reports.
        model.onBindingChange.add(then)
        open(controller.dialog)
        // The dialog is given the selected landscape before the show signal is dispatched.
        model.onLandscapeChange.dispatch(LandscapeViewItem(YoModel.landscapeManager.selectedLandscapeId))
        model.onShowChange.dispatch(true)
    }

    /** The window counts [dialog] from now until it closes; until then Back closes it. */
    private fun open(dialog: Dialog) {
        window.beforeNativeWindowOpen()
        // Enabled from the start; being the most recently added enabled callback, it is the first
        // one the dispatcher asks.
        val back = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = dialog.cancel()
        }
        activity.onBackPressedDispatcher.addCallback(back)
        // A pick's dismiss and Back's cancel both end here, because cancel leads to dismiss; so
        // the callback is removed and the window is told once per dialog.
        dialog.setOnDismissListener {
            back.remove()
            window.afterNativeWindowClosed()
        }
    }

    /** The organizer's list: its one category's header, then a row for each landscape, which [onPick] gets when clicked. */
    private class LandscapeListAdapter(
        private val items: List<LandscapeViewItem>,
        private val onPick: (LandscapeViewItem) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One empty category object, which the header and every row are bound with.
         */
        private val category = object : AdEventListener {}

        /**
         * One extra position for the header: 3 landscapes make 4 positions.
         */
        override fun getItemCount(): Int = items.size + 1

        override fun getItemViewType(position: Int): Int = if (position == 0) HEADER else ROW

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = TextView(parent.context)
            // The header holder gets the number of landscapes as its count.
            if (viewType == HEADER) return HeaderViewHolder(view, items.size)
            return ModelItemViewHolder(view, object : ItemModel {
                override fun bind(item: ListItem) {
                    // bind is given the row's LandscapeViewItem; the cast holds because rows are
                    // bound only with items from the list.
                    view.text = (item as LandscapeViewItem).title
                    view.setOnClickListener { onPick(item) }
                }
            })
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Position 0 is the header, and position p shows items[p - 1], so position 1 is the
            // first landscape.
            if (holder is CategoryItemViewHolder) holder.bind(0, category) else (holder as BaseItemViewHolder).bind(0, category, items[position - 1])
        }

        private companion object {
            const val HEADER = 0
            const val ROW = 1
        }
    }

    /**
     * The title stays the same whatever category index it is bound with.
     */
    private class HeaderViewHolder(private val view: TextView, override val count: Int) : CategoryItemViewHolder(view) {
        override fun bind(categoryIndex: Int, listItem: AdEventListener) {
            view.text = Localizer.get("Landscapes")
        }
    }
}
