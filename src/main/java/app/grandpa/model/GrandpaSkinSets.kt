/*
 * Returns the same arrays on every call, so all callers share them and must not write into them.
 */
package app.grandpa.model

/** Grandpa's sets of clips and slots that go with his skins and moods. */
object GrandpaSkinSets {
    private val homeOutAnimations = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")
    private val tintSlots = arrayOf("hat", "hat_1", "wite")

    /** The happy and the sad way out of the house. */
    fun getHomeOutAnimations(): Array<String> = homeOutAnimations

    /** The slots hidden by day that light up at night on the sport and winter skins. */
    fun getTintSlots(): Array<String> = tintSlots
}
