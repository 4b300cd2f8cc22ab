/*
 * Gives the horse's scenes what they need from the village arena. The getters read the arena on
 * every access, so they follow its changes, while the two node lists are fixed here.
 */
package app.horse

import app.grandpa.GrandpaActor
import navigation.Navigator
import village.VillageArena

/**
 * The village as the horse's scenes see it: grandpa, who drives the cart and the sleigh, the walk
 * graph the horse's routes are picked from and the colour of the shadows on the ground.
 */
class HorseConfig(private val arena: VillageArena) {
    /**
     * Read from the arena on every access, never kept here.
     */
    val grandpa: GrandpaActor
        get() = arena.grandpa

    /** The village's walk graph, of which [index] and [wideIndex] pick the horse's routes. */
    val routeSet: Navigator
        get() = arena.landscapeStore

    /** The road's nodes, from its left end (24) to its right end (22): where the horse walks and draws its cart. */
    val index = listOf(24, 47, 23, 5, 0, 1, 48, 21, 22)

    /** The nodes of the pasture and the way off it: the route the horse grazes on. */
    val wideIndex = listOf(15, 29, 30, 31, 32, 37, 38, 39, 43)

    /**
     * Read from the arena each time, so it follows any change the arena makes to the shadow
     * colour.
     */
    val shadowColor: Int
        get() = arena.shadowColor
}
