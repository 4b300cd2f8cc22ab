package app.platform

/** The app's build and run flags. */
object Flags {
    /** A debug build. */
    var debug = false

    /** Run by UI tests: the landscape is not switched by location, and debug tools may start. */
    var testMode = false

    /** A static screen (screenshots): nothing moves or switches. */
    var staticMode = false
}
