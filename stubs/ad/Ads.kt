// Stand-in for the ad network SDK's banner, native pop-up and rewarded-video ads: no ad is ever
// loaded or shown.
package yo.lib.mp.model.ad

import rs.core.event.Signal

/** The banner at the foot of the window: none loads here. */
class BannerController {
    val isLoaded = false
}

/** The native pop-up ad: none loads here. */
class NativePopupAdController {
    val isLoaded = false
}

/** A rewarded video, with a fallback when none can be shown: [onFinish] tells whether it was watched ([FinishEvent.result]). */
class RewardedVideoWithFallbackViewModel {
    class FinishEvent(val result: Boolean)

    val onFinish = Signal<FinishEvent>()
}
