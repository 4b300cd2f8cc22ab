package app.geolocation

/** The location id converter: see [LocationIdUtils.normalizeId]. */
object IdConverter {
    fun normalize(id: String?): String? = LocationIdUtils.normalizeId(id)
}
