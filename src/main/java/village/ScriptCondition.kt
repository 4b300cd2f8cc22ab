/*
 * Describes one condition as seasons, cloud values, three Int ranges for temperature, water
 * temperature and hour, plus three ignore flags. It has value-based equals, hashCode and toString
 * over all eight fields. By default the ranges span the whole Int range, clouds is empty, seasons
 * is Seasons.ALL, ignoreSleep is false and the other two flags are true.
 */
package village

import range.FrameRangeImpl
import season.Seasons

data class ScriptCondition(
    val seasons: List<Any> = Seasons.ALL,
    val clouds: List<Any> = emptyList(),
    val temp: FrameRangeImpl = FrameRangeImpl(Int.MIN_VALUE, Int.MAX_VALUE),
    val waterTemp: FrameRangeImpl = FrameRangeImpl(Int.MIN_VALUE, Int.MAX_VALUE),
    val hour: FrameRangeImpl = FrameRangeImpl(Int.MIN_VALUE, Int.MAX_VALUE),
    val ignoreSleep: kotlin.Boolean = false,
    val ignorePrecip: kotlin.Boolean = true,
    val ignoreOvercast: kotlin.Boolean = true
) {
    /**
     * Returns true at once for the same instance and false for any other type. It then compares
     * the fields in declaration order and stops at the first mismatch. The two lists are compared
     * element by element, and the ranges are compared by FrameRangeImpl's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ScriptCondition) return false

        if (seasons != other.seasons) return false

        if (clouds != other.clouds) return false

        if (temp != other.temp) return false

        if (waterTemp != other.waterTemp) return false

        if (hour != other.hour) return false

        if (ignoreSleep != other.ignoreSleep) return false

        if (ignorePrecip != other.ignorePrecip) return false

        if (ignoreOvercast != other.ignoreOvercast) return false

        return true
    }

    /**
     * Folds every field that equals compares, in the same order, so equal conditions always hash
     * alike. Each step is 31 * previous + field hash. For example, with a seasons hash h and a
     * clouds hash c, the value after the clouds step is 31 * h + c.
     */
    override fun hashCode(): Int {
        var result = seasons.hashCode()

        result = 31 * result + clouds.hashCode()
        result = 31 * result + temp.hashCode()
        result = 31 * result + waterTemp.hashCode()
        result = 31 * result + hour.hashCode()
        result = 31 * result + ignoreSleep.hashCode()
        result = 31 * result + ignorePrecip.hashCode()
        result = 31 * result + ignoreOvercast.hashCode()

        return result
    }

    /**
     * Copies each field to a local and concatenates them in declaration order, using the prefix
     * written in the string literal.
     */
    override fun toString(): String {
        val seasons = this.seasons
        val clouds = this.clouds
        val temp = this.temp
        val waterTemp = this.waterTemp
        val hour = this.hour
        val ignoreSleep = this.ignoreSleep
        val ignorePrecip = this.ignorePrecip
        val ignoreOvercast = this.ignoreOvercast

        return "YoScriptCondition(seasons=" + seasons + ", clouds=" + clouds + ", temp=" + temp + ", waterTemp=" + waterTemp + ", hour=" + hour + ", ignoreSleep=" + ignoreSleep + ", ignorePrecip=" + ignorePrecip + ", ignoreOvercast=" + ignoreOvercast + ")"
    }
}
