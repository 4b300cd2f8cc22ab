package village.spine

/** The village script, under the package some scenes import it from. */
typealias LandscapeScript = village.LandscapeScript
