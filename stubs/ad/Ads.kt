// Stand-in for the ad network SDK's banner and native pop-up ads: no ad is ever loaded or shown.
package yo.lib.mp.model.ad

/** The banner at the foot of the window: none loads here. */
class BannerController {
    val isLoaded = false
}

/** The native pop-up ad: none loads here. */
class NativePopupAdController {
    val isLoaded = false
}
