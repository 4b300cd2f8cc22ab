/*
 * Caches one info per id, so every caller shares the same object. An info is made only for an
 * admitted id, and it starts with the state saved under its options key.
 */
package yo.lib.mp.model.landscape

import app.gesture.scroll.Landscapes
import json.JsonUtils
import yo.core.options.OptionsStorage

/**
 * The infos of the landscapes the app has (those [Landscapes] can make), by id, made on first use
 * with the user's state of them as last saved; that state is kept in the options. A built-in id
 * that has no class here gets an info of that state alone (the upgrade steps set it).
 */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    /** The info of [id]; fails when the app has no such landscape. */
    @JvmStatic
    fun get(id: String): LandscapeInfo = getOrNull(id) ?: error("no landscape $id")

    @JvmStatic
    fun getOrNull(id: String): LandscapeInfo? {
        infos[id]?.let { return it }
        // An id is admitted when its last segment names a landscape class or it has the built-in
        // prefix, so "x.y.village" passes when "village" is a class name. A refused id is not
        // cached.
        if (id.substringAfterLast('.') !in Landscapes.classNames && !id.startsWith(BUILT_IN)) return null
        val info = LandscapeInfo(id)
        OptionsStorage.getString(KEY + id)?.let { info.readState(JsonUtils.parseObject(it)) }
        infos[id] = info
        return info
    }

    /** Keeps the state of every info. */
    @JvmStatic
    fun apply() = infos.values.forEach(::save)

    internal fun save(info: LandscapeInfo) = OptionsStorage.setString(KEY + info.id, info.writeState().toString())

    private const val KEY = "landscape_info:"

    /** The namespace of the built-in landscapes' ids. */
    private const val BUILT_IN = "com.yowindow."
}
