package device

import base.App
import rs.lib.mp.pixi.Dpi

/** The device's screen. */
object Screen {
    /** The dpi id of the screen's density (see [Dpi]). */
    fun getDpiId(): Int = Dpi.idOf(App.getInstance().resources.displayMetrics.density)

    /** The screen's density in dots per inch, e.g. 240 for hdpi. */
    fun getDpi(): Int = App.getInstance().resources.displayMetrics.densityDpi
}
