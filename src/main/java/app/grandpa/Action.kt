package app.grandpa

/** Grandpa stretches after coming out of the house ([BaseScene.StretchAction]). */
typealias Action = BaseScene.StretchAction
