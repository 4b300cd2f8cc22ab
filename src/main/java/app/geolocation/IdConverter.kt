/*
 * Forwards ids to LocationIdUtils. convert throws IllegalStateException when the result is null,
 * which happens only for a null id.
 */
package app.geolocation

/** The location id converter: see [LocationIdUtils.normalizeId]. */
object IdConverter {
    fun normalize(id: String?): String? = LocationIdUtils.normalizeId(id)

    /** [id] normalized; it must be a location id. */
    fun convert(id: String?): String = checkNotNull(normalize(id))
}
