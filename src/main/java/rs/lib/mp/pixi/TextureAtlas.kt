/*
 * Indexes the named regions of one texture from atlas data. At construction each region is turned
 * into pixel bounds and the region's source and cache are released. Lookups return new
 * TextureRegion or sprite objects that share the one texture, and the require variants throw when
 * a name is missing. Prefix search returns the matching names in case-insensitive order.
 */
package rs.lib.mp.pixi

import atlasdata.AtlasData

open class TextureAtlas(val texture: Texture, atlas: AtlasData, textureOffset: Int) {

    /**
     * Keeps the order of the atlas data, and names are sorted only in findNamesWithPrefix.
     */
    private val frames = LinkedHashMap<String, TextureBounds>()

    fun requireSprite(name: String): ImageDisplayObject {
        return checkNotNull(createSprite(name))
    }

    /**
     * Builds a new sprite on every call, or returns null for an unknown name.
     */
    fun createSprite(name: String): ImageDisplayObject? {
        val region = findRegion(name) ?: return null
        return ImageDisplayObject(region).apply {
            this.name = name
        }
    }

    fun requireRegion(name: String): TextureRegion {
        return checkNotNull(findRegion(name))
    }

    fun findRegion(name: String):
            TextureRegion? {
        val frame = frames[name] ?: return null
        return TextureRegion(texture, frame)
    }

    /**
     * A passed list is appended to and keeps its earlier entries, and the returned array is a copy
     * that includes them.
     */
    fun createRegions(prefix: String = "", arr: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        val result = arr ?: ArrayList<TextureRegion>()
        for (name in findNamesWithPrefix(prefix)) {
            val region = this.findRegion(name) ?: continue
            result.add(region)
        }
        return result.toTypedArray()
    }

    fun releaseTexture() {
        texture.dispose()
    }

    fun findNamesWithPrefix(prefix: String): MutableList<String> {
        val result = ArrayList<String>()
        // indexOf == 0 means the name starts with prefix, so an empty prefix matches every name.
        for (name in frames.keys) if (name.indexOf(prefix) == 0) result.add(name)
        result.sortWith(IgnoreCaseComparator())
        return result
    }

    fun findFrame(name: String): TextureBounds? {
        return frames[name]
    }

    init {
        for (i in 0 until atlas.count) {
            val region = atlas.regionAt(i)
            val name = region.name()
            // The y value is shifted by textureOffset, so y 10 with offset 256 gives 266.
            val frame = TextureBounds(
                    parseIntOrZero(region.x).toFloat(),
                    parseIntOrZero(region.y).toFloat() + textureOffset,
                    parseIntOrZero(region.width).toFloat(),
                    parseIntOrZero(region.height).toFloat())
            region.releaseSource()
            region.releaseCache()
            // For a repeated name, the later region overwrites the earlier one.
            frames[name] = frame
        }
    }

    fun parseIntOrZero(s: String?): Int {
        // Null, empty and non-numeric strings all give 0, so "12" gives 12 and "abc" gives 0.
        return if (s == null || s == "") 0 else try {
            Integer.parseInt(s)
        } catch (e: NumberFormatException) {
            0
        }

    }

    class IgnoreCaseComparator : Comparator<String> {
        override fun compare(first: String?, second: String?): Int {
            return compareNames(first, second)
        }
    }
}

private fun TextureAtlas.IgnoreCaseComparator.compareNames(first: String?, second: String?): Int {
    // Nulls sort before every string, and two nulls are equal.
    if (first == null && second == null) return 0
    if (first == null) return -1
    if (second == null) return 1
    return first.compareTo(second, ignoreCase = true)
}
