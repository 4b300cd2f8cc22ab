/*
 * Builds one AlertDialog from the view model's choices and keeps it in step with two view-model
 * signals: the show flag shows or dismisses it, and a landscape change retitles it. Tapping a
 * choice stores its id in selectedId and starts a rewarded video. When that video's finish event
 * arrives, the result goes back through onRewardedVideoResult and the video is disposed. The view
 * model holds the state; the controller holds only the dialog and whichever video is playing.
 */
package app.dialog.binding

import ads.RewardedVideoDialog
import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localizer
import rs.core.event.SignalListener
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeViewItem
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel

/**
 * Shows the geo-landscape binding dialog of [viewModel] in [activity]: a choice of its bindings,
 * titled with the landscape. A binding picked plays a rewarded video, then the view model answers.
 */
class BindingController(activity: Activity, val viewModel: GeoLandscapeBindingDialogViewModel) {
    /**
     * Non-null only while a video is playing: onBindingChange sets it, and the finish listener
     * sets it back to null after dispose.
     */
    var rewardedVideoDialog: RewardedVideoDialog? = null

    private val choices = viewModel.choices

    /**
     * The checked row is choices.indexOf(selectedId), so an id missing from the list gives -1 and
     * no row is checked. Labels are localized, but the tapped index maps back to the raw id in
     * choices.
     */
    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setSingleChoiceItems(choices.map(Localizer::get).toTypedArray(), choices.indexOf(viewModel.selectedId.value)) { _, i ->
            BindingChangeListener(this)(choices[i])
        }
        .create()

    init {
        // Added in init, after dialog is built, because both handlers call into dialog.
        viewModel.onShowChange.add(DialogShowChangeAdapter(this))
        viewModel.onLandscapeChange.add(LandscapePropertiesAdapter(this))
    }

    private fun onBindingDialogShowChange(value: Boolean?) {
        // Only true shows the dialog; false and null both dismiss it.
        if (value == true) dialog.show() else dialog.dismiss()
    }

    private fun onBindingChange(value: String?) {
        viewModel.selectedId.value = value
        val video = RewardedVideoDialog()
        rewardedVideoDialog = video
        // Each pick makes a new video and a new listener bound to it, so the listener can
        // unregister from and dispose exactly that video.
        video.videoViewModel().onFinish.add(RewardedVideoFinishListener(video, this))
        video.show()
    }

    private fun updateLandscapePropertiesSection(item: LandscapeViewItem) {
        dialog.setTitle(item.title)
    }

    private class DialogShowChangeAdapter internal constructor(private val controller: BindingController) :
        (Boolean?) -> Unit {
        override fun invoke(value: Boolean?) {
            controller.onBindingDialogShowChange(value)
        }
    }

    private class BindingChangeAdapter internal constructor(private val controller: BindingController) :
        (String?) -> Unit {
        override fun invoke(value: String?) {
            controller.onBindingChange(value)
        }
    }

    private class LandscapePropertiesAdapter internal constructor(private val controller: BindingController) :
        (LandscapeViewItem) -> Unit {
        override fun invoke(value: LandscapeViewItem) {
            controller.updateLandscapePropertiesSection(value)
        }
    }

    private class RewardedVideoFinishListener internal constructor(
        private val dialog: RewardedVideoDialog,
        private val controller: BindingController
    ) : SignalListener<RewardedVideoWithFallbackViewModel.FinishEvent> {
        override fun onEvent(e: RewardedVideoWithFallbackViewModel.FinishEvent) {
            // Unregistering first means a later finish from the same video is not handled a second
            // time.
            dialog.videoViewModel().onFinish.remove(this)
            controller.viewModel.onRewardedVideoResult(e.result)
            dialog.dispose()
            controller.rewardedVideoDialog = null
        }
    }

    private class DialogShowChangeListener internal constructor(private val controller: BindingController) :
        (Boolean?) -> Unit {
        override fun invoke(value: Boolean?) {
            controller.onBindingDialogShowChange(value)
        }
    }

    private class BindingChangeListener internal constructor(private val controller: BindingController) :
        (String?) -> Unit {
        override fun invoke(value: String?) {
            controller.onBindingChange(value)
        }
    }
}
