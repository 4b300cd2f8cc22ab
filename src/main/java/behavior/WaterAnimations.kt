/*
 * A fixed set of clip paths under the swimming and duck folders, meant for membership checks.
 */
package behavior

/** The clips of grandpa in the water: swimming, floating, diving, quacking as a duck. */
object WaterAnimations {
    val anims = setOf(
        "swimming/swim_start", "swimming/swim", "swimming/idle", "swimming/float", "swimming/dive",
        "duck/swimming", "duck/swimming_idle", "duck/swimming_idle2", "duck/krya_krya"
    )
}
