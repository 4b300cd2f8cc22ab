// Stand-in for the ad network SDK's rewarded-video dialog: no video ever loads, so each one shown
// finishes at once, not watched.
package ads

import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class RewardedVideoDialog {
    private val viewModel = RewardedVideoWithFallbackViewModel()

    fun videoViewModel(): RewardedVideoWithFallbackViewModel = viewModel

    /** No video loads: it finishes, not watched. */
    fun show() = viewModel.onFinish.dispatch(RewardedVideoWithFallbackViewModel.FinishEvent(false))

    fun dispose() {
    }
}
