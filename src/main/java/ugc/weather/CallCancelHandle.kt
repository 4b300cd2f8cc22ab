/*
 * Wraps a Retrofit call so callers can cancel it through Cancelable.
 */
package ugc.weather

import retrofit2.Call

internal class CallCancelHandle(private val call: Call<*>) : UgcWebClient.Cancelable {
    override fun cancel() {
        call.cancel()
    }
}
