package fonts

/** The fonts the app writes in, by name. */
object FontLibrary {
    /** The plain font of labels. */
    const val default = "sans-serif"
}
