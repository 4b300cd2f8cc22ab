package yo.nativeland.village

/** The village script, under the package some scenes import it from. */
typealias ScriptSpineActor = village.LandscapeScript
