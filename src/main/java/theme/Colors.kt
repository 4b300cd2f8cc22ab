package theme

/** Colours of the app's light Android screens. */
object Colors {
    /** The tint of menu icons, ARGB. */
    const val iconTint = 0xFF616161.toInt()
}
