package rs.core.event

/** A signal of events, which a model sends its changes on. */
class ScriptedScene : Signal<Event>()
