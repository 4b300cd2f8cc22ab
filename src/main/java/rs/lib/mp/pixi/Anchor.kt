package rs.lib.mp.pixi

/** A point in the landscape an actor is held to. */
class Anchor(var x: Float, var y: Float)
