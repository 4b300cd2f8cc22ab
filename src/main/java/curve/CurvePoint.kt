package curve

/** A control point of a [Curve]: value [y] at position [x]. */
class CurvePoint(val x: Float, val y: Float)
