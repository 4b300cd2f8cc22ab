/*
 * Shows one texture region as a display object that can be rendered and hit-tested. Its size comes
 * either from the region frame, divided by the texture's ct_trackScale and multiplied by the node
 * scale, or from an explicit four-corner quad once a size is set. Scale setters fold in the
 * texture's scale, unless noTextureScale is set, and then reapply flipSign to the x scale so that
 * mirroring survives later rescaling. Color transforms are flattened into 16-slot multiplier and
 * offset arrays, four slots per corner, which updateColorTransform fills. doAdded refuses
 * attachment when the region's texture is not registered in its atlas.
 */
package rs.lib.mp.pixi

import color.ColorTransformUtils
import kotlin.math.abs

/**
 * When noTextureScale is true, setScale and init use the scale as given and do not multiply in the
 * texture's own scale.
 */
open class ImageDisplayObject(region: TextureRegion?, private val noTextureScale: Boolean = false) : DisplayObjectContainer(), Sizable {
    private var region: TextureRegion? = region
    private var mirrored = false
    private var lockAspect = false
    // x/y pairs of the four corners, set once an explicit size is given
    private var bounds: FloatArray? = null
    /**
     * Holds either 1 or -1 and is multiplied into the x scale after every scale change; only
     * mirroredEx changes it.
     */
    private var flipSign: Float = 1f
    /**
     * There are four corners with an RGBA multiplier each, which makes 16 entries, all starting at
     * 1 so colors are left unchanged until a transform is applied.
     */
    var colorMultipliers: FloatArray = FloatArray(16) { 1f }
        private set
    /**
     * These are the matching RGBA offsets, four per corner, and they start at 0.
     */
    val colorOffsets = FloatArray(16)

    /**
     * Rendering mode override, 1 means the texture's own mode is used
     */
    var drawMode: Int = 1
        get() {
            // Any value other than 1 is an explicit override; a value of 1 defers to the texture's
            // mode, and with no region the getter returns 1.
            if (field != 1) return field
            val region = region ?: return 1
            return region.texture.drawMode
        }
    var requireRegion: TextureRegion
        get() = checkNotNull(region)
        set(value) {
            updateRegion(value)
        }
    var layerIndex: Int = 0
    val textureScale: Float
        get() = requireRegion.texture.ct_trackScale
    val cornerBounds get() =  bounds
    val isTextureLoaded: Boolean
        get() {
            val texture = region?.texture
            return texture != null && texture.ct_loaded
        }
    /**
     * With corners set, the width is the x of corner 1 minus the x of corner 0, clamped at 0 and
     * multiplied by scale. Otherwise the frame width is divided by textureScale, and abs keeps a
     * mirrored image positive. For example, a frame width of 200 at scale 0.5 with ct_trackScale 2
     * gives 50.
     */
    override val width: Float
        get() = cornerBounds?.let { scale * Math.max(0f, it[2] - it[0]) }
            ?: region?.frame?.let{ abs(scale * it.w / textureScale) }
            ?: 0f
    /**
     * Indices 5 and 3 are the y values of corners 2 and 1, so the height spans from the top edge
     * down to the bottom-right corner.
     */
    override val height: Float
        get() = cornerBounds?.let { scale * Math.max(0f, it[5] - it[3]) }
            ?: region?.frame?.let{ abs(scaleY * it.h / textureScale) }
            ?: 0f

    /**
     * The object starts at the texture's scale; flipSign is still 1 at this point, so the x
     * multiply does not change anything yet.
     */
    init {
        isRenderable = true
        region?.let {
            if (!noTextureScale) {
                super.setScale(it.texture.scale)
                super.setScaleX(super.getScaleX()*flipSign)
            }
        }
    }

    /**
     * The index must be a corner from 0 to 3, and its four slots start at index*4. The
     * colorTransform needs at least 8 entries: slots 0-3 are multipliers and slots 4-7 are
     * offsets.
     */
    fun setColorTransformAt(index: Int, colorTransform: FloatArray) {
        val offset = index * 4
        colorMultipliers[offset] = colorTransform[0]
        colorMultipliers[offset + 1] = colorTransform[1]
        colorMultipliers[offset + 2] = colorTransform[2]
        colorMultipliers[offset + 3] = colorTransform[3]
        colorOffsets[offset] = colorTransform[4]
        colorOffsets[offset + 1] = colorTransform[5]
        colorOffsets[offset + 2] = colorTransform[6]
        colorOffsets[offset + 3] = colorTransform[7]
    }

    /**
     * The 8-float corner array is allocated lazily on the first call, and corners that are not set
     * afterwards stay at 0.
     */
    fun setCorner(cornerIndex: Int, x: Float, y: Float) {
        val result = bounds ?: FloatArray(8).also{ bounds = it }
        val offset = cornerIndex*2
        result[offset] = x
        result[offset+1] = y
    }


    override fun doAdded() {
        region?.let {
            val texture = it.texture
            // An unregistered texture stops attachment with an exception whose message lists every
            // texture in the atlas, along with its name and hash.
            if (!texture.ct_atlas.have(texture)) {
                val textureSet = texture.ct_atlas.textures
                var s = ""
                for(other in textureSet) {
                    s += "texture, name=" + other.name + ", hash=" + other.hashCode() + "\n"
                }
                s = "texture is not registered, texture.name=" + texture.name + ", disposed=" + texture.disposed + ", baseTexture=" + texture.hashCode() + "\ntextures...\n" + s
                throw RuntimeException(s)
            }
        }
        super.doAdded()
    }

    /**
     * The comparison is by identity only, and it adjusts neither the scale nor the corners for the
     * new region.
     */
    internal fun updateRegion(value: TextureRegion?) {

        if (region === value) return
        region = value
    }

    override fun getScale(): Float {
        return super.getScale()
    }


    /**
     * The corners are laid out as an axis-aligned rectangle from the origin. Resetting scale to 1
     * makes width read back exactly the given width, and flipSign is then reapplied so mirroring
     * is kept.
     */
    override fun setSize(width: Float, height: Float) {
        setCorner(0, 0f, 0f)
        setCorner(1, width, 0f)
        setCorner(2, width, height)
        setCorner(3, 0f, height)
        super.setScale(1f)
        super.setScaleX(super.getScaleX()*flipSign)
    }

    override fun setHeight(height: Float) {
        // Dividing by getScale removes the factor that the width getter applies. For example, a
        // reported width of 100 at scale 2 becomes a corner width of 50.
        val newWidth =  getWidth()/getScale()
        setCorner(0, 0f, 0f)
        setCorner(1, newWidth, 0f)
        setCorner(2, newWidth, height)
        setCorner(3, 0f, height)
        setScaleY(1f)
    }

    /**
     * The texture scale is multiplied in. For example, setScale(1) on a texture with scale 0.5
     * stores 0.5, and the x scale is then re-signed by flipSign.
     */
    override fun setScale(scale: Float) {
        when {
            noTextureScale -> super.setScale(scale)
            region != null -> super.setScale(scale * requireRegion.texture.scale)

            else -> super.setScale(scale)
        }
        setScaleX(getScaleX()*flipSign)
    }
    override fun setWidth(width: Float) {
        val sizeWRatio = if(lockAspect && width != 0f) width / width else 1f
        // The current height is read with scaleY divided out. Corner 0 is left untouched, so it
        // keeps its earlier value, or 0 if the corners were just allocated.
        val newHeight = getHeight()/getScaleY()*sizeWRatio
        setCorner(1, width, 0f)
        setCorner(2, width, newHeight)
        setCorner(3, 0f, newHeight)

        // This sets an x scale of magnitude 1 while keeping the mirror sign.
        setScaleX(flipSign)
    }

    var mirroredEx: Boolean
        get() = mirrored
        set(value) {
            if (mirrored == value) return
            // requireRegion throws when there is no region. The sign of the scale magnitude is
            // swapped, and pivotX moves to the frame width so the image flips in place instead of
            // around its left edge. For example, a frame width of 128 with ct_trackScale 2 gives a
            // pivotX of 64.
            val frame = requireRegion.frame
            flipSign = if (value) -1f else 1f
            setScaleX(abs(getScaleX())*flipSign)
            setPivotX(if(value) frame.w / textureScale else 0f)
            mirrored = value
        }

    override fun wantHitTest(): Boolean {
        return true
    }

    /**
     * When hitRect is set, the base class decides; otherwise a strict local-space rectangle test
     * is used, so points on the edges do not hit.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        if (hitRect != null) {
            return super.hitTest(x, y)
        }
        val width = width
        val height = height
        return x > 0.0f && x < width + 0.0f && y > 0.0f && y < height + 0.0f
    }

    /**
     * There are three cases. With no parent composite, the object's own transform is used and the
     * composite is cleared. With a parent composite but no own transform, the parent's is used.
     * With both, they are concatenated into a reused composite array. The result is copied to all
     * four corners.
     */
    override fun updateColorTransform() {
        val parent = parent
        var colorTx = parent?.getCompositeColorTransform()
        if (colorTx == null) {
            colorTx = getColorTransform()
            setCompositeColorTransform(null)
        } else if (getColorTransform() == null) {
            setCompositeColorTransform(null)
        } else {
            if (getCompositeColorTransform() == null) {
                setCompositeColorTransform(ColorTransformUtils.create())
            }
            colorTx = ColorTransformUtils.concat(getColorTransform()!!, colorTx, getCompositeColorTransform())
        }
        // The flag is cleared before the null return, so an object with no transform anywhere is
        // not recomputed, and the arrays keep their earlier values.
        isColorTransformInvalid = false
        if (colorTx == null) return
        setColorTransformAt(0, colorTx)
        setColorTransformAt(1, colorTx)
        setColorTransformAt(2, colorTx)
        setColorTransformAt(3, colorTx)
    }

}
