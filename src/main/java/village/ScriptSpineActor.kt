package village

/** The village script, as most of its users name it. */
typealias ScriptSpineActor = LandscapeScript
