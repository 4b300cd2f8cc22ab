package core

/** App-wide switches. */
object GlobalFlags {
    /** The landscape is posed for a screenshot: its light stays as the shot set it. */
    var isScreenshotMode = false
}
