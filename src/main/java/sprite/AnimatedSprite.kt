/*
 * Cycles a sprite's frames by the system uptime clock, showing exactly one child at a time.
 */
package sprite

import android.os.SystemClock
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A [Sprite] whose frames (the children of its display object) show one after another, the whole
 * cycle lasting [periodMs].
 */
class AnimatedSprite(path: String, distance: Float, private val periodMs: Float) : Sprite(path, distance) {
    /** Lies at the ground's level ([onGround]). */
    var groundLevel: Boolean
        get() = onGround
        set(value) {
            onGround = value
        }

    override fun onFrame() {
        val frames = (displayObject as? DisplayObjectContainer)?.children ?: return
        if (frames.isEmpty()) return
        // Example: a period of 1000 ms, 4 frames and an uptime of 12 750 ms give 750×4/1000 = 3,
        // the last frame. A period under 1 ms truncates to 0, and the remainder then throws.
        val shown = ((SystemClock.uptimeMillis() % periodMs.toLong()) * frames.size / periodMs).toInt()
        frames.forEachIndexed { i, frame -> frame.isVisible = i == shown }
    }
}
