package homein

/** The clips of a human going into the house, and of what it does there. */
object HomeInAnimations {
    /** Walking in through the door. */
    val enterAnims = listOf("home_in", "home_in/direct", "home_in/scene", "home_in/scene_pig2")

    /** The head turning to face the front; the fourth one switches at once. */
    val fadeAnims = listOf("tracks/head/front", "tracks/head/front_left", "tracks/head/front_right", "tracks/head/front_down")

    /** Sitting down. */
    val sitAnims = listOf("bench/bench_sit", "bench/bench_sit_left", "bench/bench_sit_right")
}
