/*
 * Maps request ids to provider ids; setting an id again replaces its earlier provider.
 */
package weather

/** The weather provider chosen for each kind of request ("current", "forecast"). */
object DebugFlags {
    private val providers = HashMap<String, String>()

    @JvmStatic
    fun setProvider(requestId: String, providerId: String) {
        providers[requestId] = providerId
    }
}
