/*
 * Told once per run that reaches its end, after isRunning has turned false; a cancel tells nobody.
 */
package animation

/** Told when an [Animation] reaches its end. */
interface AnimationListener {
    fun onAnimationEnd(animation: Animation)
}
