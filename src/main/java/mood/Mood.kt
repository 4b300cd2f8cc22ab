package mood

/** Grandpa's condition through the day ([app.grandpa.model.GrandpaController]), as a scene takes it. */
typealias Mood = app.grandpa.model.GrandpaController
