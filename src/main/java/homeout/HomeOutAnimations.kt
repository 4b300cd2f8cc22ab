package homeout

/** The clips of a human coming out of the house. */
object HomeOutAnimations {
    /** Walking out through the door. */
    val enterAnims = listOf("home_out", "home_out/default", "home_out/home_out", "home_out/homeout_happy", "home_out/homeout_sad")

    /** Coming out carrying something: in the left hand, in the right hand. */
    val carryAnims = listOf("home_out/carry_left", "home_out/carry_right")
}
