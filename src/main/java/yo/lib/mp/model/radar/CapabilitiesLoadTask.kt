/*
 * Chains two requests: the auth request's finish callback parses the token, and only then starts
 * the capabilities request, which sends the token as a Bearer header. Each callback first returns
 * if the task was cancelled, and either failure ends the task through errorFinish. result is set
 * only in the second step: with both parts on success, with the token alone when the capabilities
 * failed, and left null when sign-in fails.
 */
package yo.lib.mp.model.radar

import json.JsonElements
import json.JsonUtils
import nav.Diagnostics
import net.ApiRequest
import okhttp3.Request
import rs.core.RsError
import rs.core.task.Task2

/**
 * Signs in to the map server at [baseUrl] as [user] with [password], then loads its capabilities
 * with the token it gave; [result] holds both once the task succeeded.
 */
class CapabilitiesLoadTask(private val baseUrl: String, private val user: String, private val password: String) : Task2() {
    /** What the load got: the access token, and the capabilities. */
    class Result(val authenticationData: AuthenticationData?, val capabilities: Capabilities?)

    var result: Result? = null
        private set

    override fun doStart() {
        val auth = ApiRequest(RadarServer.buildAuthUrl(baseUrl, user, password))
        auth.setOnFinishCallbackFun {
            if (isCancelled) return@setOnFinishCallbackFun
            val error = auth.error
            val response = auth.getResponse()
            // An error or an empty body both fail; when no error object came, a generic RsError is
            // made, so errorFinish always gets a cause.
            if (error != null || response == null) return@setOnFinishCallbackFun errorFinish(error ?: RsError("radar", "no answer"))
            val token = JsonUtils.getString(response, "access_token")
                ?: return@setOnFinishCallbackFun errorFinish(RsError("radar", "no access token"))
            // expires_in defaults to 0 when absent; the timestamp is taken when the answer
            // arrives, so the token runs out at timestamp + expiresIn × 1000 ms.
            val data = AuthenticationData(token, JsonUtils.getLong(response, "expires_in", 0L), Diagnostics.currentTimeMillis())
            loadCapabilities(data)
        }
        auth.start()
    }

    private fun loadCapabilities(data: AuthenticationData) {
        val request = object : ApiRequest(RadarServer.buildCapabilitiesUrl(baseUrl)) {
            override fun buildRequest(builder: Request.Builder) {
                super.buildRequest(builder)
                builder.header(RadarServer.authorizationHeader, "Bearer " + data.accessToken)
            }
        }
        request.setOnFinishCallbackFun {
            if (isCancelled) return@setOnFinishCallbackFun
            val response = request.getResponse()
            if (request.error != null || response == null) {
                // The token is kept in result even though the task fails here.
                result = Result(data, null)
                return@setOnFinishCallbackFun errorFinish(request.error ?: RsError("radar", "no answer"))
            }
            result = Result(data, Capabilities(JsonElements.asObject(response), Diagnostics.currentTimeMillis()))
            done()
        }
        request.start()
    }
}
