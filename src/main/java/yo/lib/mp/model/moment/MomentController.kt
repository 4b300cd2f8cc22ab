/*
 * Pairs each change of the moment with apply, so every move reaches the moment's onChange
 * listeners at once.
 */
package yo.lib.mp.model.moment

/** Moves the [moment]: scrolled through the day by the user, or back to live. */
class MomentController(val moment: Moment) {
    fun goLive() {
        moment.goLive()
        moment.apply()
    }

    /** Sets the moment to the local time [ms] at once. */
    fun setInstantLocalTimeMs(ms: Long) {
        moment.setLocalTime(ms)
        moment.apply()
    }
}
