/*
 * Gives existing types the names other parts of the code use. An alias is the same type, so values
 * pass between names without conversion. MotionEvent alone has three names here.
 */
package rs.lib.mp.pixi

/** A container, under its PIXI name. */
typealias Container = DisplayObjectContainer

/** A textured image, under its PIXI name. */
typealias Sprite = ImageDisplayObject

/** The pointer event, as the pointer controller names it. */
typealias PointerEvent = MotionEvent

/** The pointer event, as the stage names it. */
typealias RsEvent = MotionEvent

/**
 * Like PointerEvent and RsEvent, this is MotionEvent itself.
 */
typealias RsMotionEvent = MotionEvent

/** A pinch, as the stage's glEvents carry it. */
typealias GlEvent = PinchEvent

/** A pan, as the stage's contextEvents carry it. */
typealias ContextEvent = PanEvent

/** A rectangle, as the display tree names it. */
typealias Rectangle = geom.Rectangle

/** A container, as the HUD names it. */
typealias DisplayContainer = DisplayObjectContainer

/** A filled shape, under its PIXI name. */
typealias Graphics = ColorBox
