/*
 * Shows or hides the layer's display object from the context's rain intensity, whenever an update
 * covers everything or carries a weather change.
 */
package weather

import app.gesture.scroll.LandscapePart
import nav.WalkRange
import update.UpdateDelta

/**
 * The rain or snow falling in the view: shown while the context's weather brings some, falling
 * over the x ranges (landscape units) left and right of the house ([leftRange], [rightRange]).
 */
class WeatherLayer : LandscapePart("weather") {
    var leftRange: WalkRange? = null
    var rightRange: WalkRange? = null

    override fun onUpdate(delta: UpdateDelta) {
        // Only an intensity above 0 shows it; 0, a negative value or NaN hides it.
        if (delta.all || delta.weather != null) requireDob().isVisible = context.rainIntensity > 0f
    }
}
