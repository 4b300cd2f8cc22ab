/*
 * Posts weather reports through UgcWebClient to a LocalServer that is started for each test.
 * AppContext is pointed at the server's domain so the requests reach it. The post helper idles the
 * main looper until the client's callback reports success or failure. The tests then check what
 * the server stored and what RequestTracker kept.
 */
package ugc.weather

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import network.RequestTracker
import org.robolectric.Shadows.shadowOf
import platform.AppContext
import server.LocalServer

@RunWith(RobolectricTestRunner::class)
class UgcWebClientTest {
    private lateinit var server: LocalServer

    @Before
    fun startServer() {
        server = LocalServer.start()
        AppContext.setDomain(server.domain)
    }

    @After
    fun stopServer() = server.stop()

    private fun post(fields: Map<String, String>): Boolean {
        val client = UgcWebClient()
        var result: Boolean? = null
        // The callback arrives on the main looper, so the loop below must idle it.
        client.callback = { result = it }
        client.postWeather(fields)
        repeat(300) {
            // idle runs any posted callback, and the sleep gives the request time to complete
            // between tries.
            shadowOf(Looper.getMainLooper()).idle()
            result?.let { return it }
            Thread.sleep(10)
        }
        fail("no answer")
        return false
    }

    @Test
    fun postsAReportToTheServer() {
        val report = mapOf("location" to "2643743", "sky" to "clear")
        assertEquals(true, post(report))
        assertEquals(listOf(report), server.reports)
    }

    @Test
    fun anEmptyReportIsRefusedAndOnlyTheLastPostIsTracked() {
        post(mapOf("sky" to "rain"))
        // An empty report is answered false and is not stored; the server replies 400.
        assertEquals(false, post(emptyMap()))
        assertEquals(1, server.reports.size)
        // Only the last request is kept, together with its method, URL and status.
        assertEquals(listOf("POST https://ugc.${server.domain}/weather 400"), RequestTracker.requests)
    }
}
