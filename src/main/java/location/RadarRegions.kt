/*
 * Answers whether a GeoNames country id is in a fixed set; a null id or any other id gives false.
 */
package location

/** The countries (GeoNames ids) that the weather radar covers. */
object RadarRegions {
    private val countries = setOf(
        "6252001", // United States
        "6251999", // Canada
        "2635167", // United Kingdom
        "3077311", // Czechia
        "2782113", // Austria
        "1861060", // Japan
    )

    fun contains(regionId: String?): Boolean = regionId in countries
}
