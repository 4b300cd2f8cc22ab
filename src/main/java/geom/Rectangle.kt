package geom

/** An axis-aligned rectangle: top-left corner and size. */
class Rectangle(val x: Float, val y: Float, val width: Float, val height: Float)
