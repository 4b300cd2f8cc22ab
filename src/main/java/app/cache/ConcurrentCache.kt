/*
 * Key-value store backed by a ConcurrentHashMap, where putting a null value removes the key,
 * because ConcurrentHashMap rejects null values.
 */
package app.cache

import java.util.concurrent.ConcurrentHashMap

class ConcurrentCache {
    private val cache: ConcurrentHashMap<Any, Any?> = ConcurrentHashMap<Any, Any?>()

    fun clear() {
        cache.clear()
    }

    operator fun get(key: Any): Any? {
        return cache.get(key)
    }

    /**
     * Returns the map's live key view, not a copy, so later puts and removals show through it.
     */
    fun keys(): Set<Any> {
        return cache.keys
    }

    fun remove(key: Any) {
        cache.remove(key)
    }

    fun put(key: Any, value: Any?) {
        if (value == null) cache.remove(key) else cache.put(key, value)
    }

    val size: Int
        get() = cache.size
}
