/*
 * Loads a drawable, separates it from the shared state with mutate, wraps it for DrawableCompat
 * and applies one tint colour.
 */
package icons

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** Tints drawables for icons. */
object IconTint {
    /** The drawable [resId], tinted [color] (ARGB) without changing other users of it. */
    @JvmStatic
    fun tint(context: Context, resId: Int, color: Int): Drawable {
        // mutate() must come before setTint, or the tint could show on other drawables loaded from
        // the same resource. The !! throws if getDrawable returns null.
        val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId)!!.mutate())
        DrawableCompat.setTint(drawable, color)
        return drawable
    }
}
