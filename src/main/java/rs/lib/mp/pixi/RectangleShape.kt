package rs.lib.mp.pixi

/** A plain rectangle in its colour ([FilledRect]). */
typealias RectangleShape = FilledRect
