package app.dialog.binding

import ads.RewardedVideoDialog
import rs.core.event.SignalListener
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeViewItem
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class BindingController {

    /**
     * Forwards dialog visibility changes to the controller.
     */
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
        /**
         * Detaches itself first so the finish event is handled once, then reports the result,
         * disposes the dialog and clears the controller's reference to it.
         */
        override fun onEvent(e: RewardedVideoWithFallbackViewModel.FinishEvent) {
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
