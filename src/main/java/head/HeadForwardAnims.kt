/*
 * The list order defines the indexes described below, so reordering the paths changes what each
 * index names.
 */
package head

/**
 * The head-track clips of a human looking about while facing forward: [names] 1 is straight
 * ahead, 0 to one side, 2 to the other and 3 further that way (reached through 2).
 */
object HeadForwardAnims {
    val names = listOf("tracks/head/forward/left", "tracks/head/forward/front", "tracks/head/forward/right", "tracks/head/forward/right_far")
}
