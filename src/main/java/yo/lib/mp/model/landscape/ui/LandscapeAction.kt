package yo.lib.mp.model.landscape.ui

/** Something a landscape offers to do, named by [id] in its manifest (e.g. "sleigh"). */
class LandscapeAction(val id: String)
