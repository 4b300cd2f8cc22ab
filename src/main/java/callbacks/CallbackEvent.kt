package callbacks

/** What a script's callback command gets: the script that runs it. */
typealias CallbackEvent = village.LandscapeScript
