/*
 * Picks the default landscape id once, when the class loads, from whether the device is a tablet.
 */
package yo.lib.mp.model;

import platform.AppContext;

public final class LandscapeManagerKt {
    final static String DEFAULT_LANDSCAPE_ID = AppContext.INSTANCE.isTablet() ? "com.yowindow.village2" : "com.yowindow.village";
}
