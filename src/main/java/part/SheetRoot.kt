/*
 * Keeps a water part's drawing in one clipped container. The mirrored object stays lowest, and
 * sheets and reflections stack above it in the order they were added. Each frame the owning part
 * sets every sheet's motion before the container's own frame update runs. Only sheets are kept in
 * the list, so reflections are plain children that this update never touches.
 */
package part

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBounds

/**
 * The root of a water part's ([SheetPart]) drawing, clipped to the water: the object the water
 * mirrors at the bottom, the sheets and their reflections over it. Each frame the part sets each
 * sheet's motion.
 */
class SheetRoot(private val part: SheetPart) : DisplayObjectContainer() {
    private val sheets = ArrayList<Sheet>()
    /**
     * Kept so that a later setReflectionTop can move it; null until setReflection is called.
     */
    private var reflected: DisplayObject? = null
    private var reflectionTop = 0f

    /** The first sheet, or null before there is one. */
    val sheet: Sheet?
        get() = sheets.firstOrNull()

    fun setClip(bounds: TextureBounds) = setClipRect(bounds)

    fun addSheet(sheet: Sheet) {
        sheets.add(sheet)
        addChild(sheet)
    }

    fun addReflection(reflection: Reflection) = addChild(reflection)

    /** Takes [target] in, under the sheets, to be mirrored in the water. */
    fun setReflection(target: DisplayObject) {
        reflected = target
        // Index 0 puts the target under every sheet and reflection already added.
        addChildAt(target, 0)
        // Uses the stored top, so setReflectionTop may come before or after this call.
        target.setY(reflectionTop)
    }

    fun setReflectionTop(y: Float) {
        reflectionTop = y
        reflected?.setY(y)
    }

    override fun frameUpdate(dt: Long) {
        for (sheet in sheets) part.updateSheet(sheet)
        super.frameUpdate(dt)
    }
}
