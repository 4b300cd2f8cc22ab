/*
 * Adds "gn:" to an id made only of digits, so "42" becomes "gn:42". Null, empty and all other ids
 * come back unchanged.
 */
package app.geolocation

/**
 * Location ids in one form: the server names a GeoNames place by its number ("2643743") or with
 * the "gn:" prefix ("gn:2643743"); the app keeps the prefixed form. Other ids are kept as they are.
 */
object LocationIdUtils {
    fun normalizeId(id: String?): String? {
        if (id == null) return null
        return if (id.isNotEmpty() && id.all { it.isDigit() }) "gn:$id" else id
    }
}
