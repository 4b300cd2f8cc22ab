/*
 * Checks that YoRadar signs in to its map server and loads the capabilities with credentials from
 * the remote config, and that it gets nothing with wrong ones. Before each test LocalServer
 * starts, AppContext takes its domain and YoModel is loaded. Each test then writes the credentials
 * to the "remote_config" shared preferences before making a YoRadar and awaiting its load().
 */
package yo.lib.mp.model.radar

import android.content.Context
import json.JsonUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.AppContext
import server.LocalServer
import yo.lib.mp.model.YoModel
import server.await

@RunWith(RobolectricTestRunner::class)
class YoRadarTest {
    private lateinit var server: LocalServer

    @Before
    fun start() {
        server = LocalServer.start()
        // the remote config names the radar's server under the app's domain: the local server
        AppContext.setDomain(server.domain)
        val task = YoModel.load()
        await { task.isFinished }
    }

    @After
    fun stopServer() = server.stop()

    /** The map server's credentials in the remote config, hex-encoded as it keeps them. */
    private fun credentials(user: String, password: String) {
        // Each byte of the UTF-8 text becomes two lowercase hex digits: "network" is stored as
        // 6e6574776f726b. apply() writes to disk later, but the preferences in memory hold the
        // values at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
            .putString("network_id_new", user.toByteArray().joinToString("") { "%02x".format(it) })
            .putString("content_provider_id_new", password.toByteArray().joinToString("") { "%02x".format(it) })
            .apply()
    }

    @Test
    fun theRadarSignsInAndLoadsTheCapabilities() {
        credentials("network", "provider")
        val radar = YoRadar()
        val task = radar.load()
        // Checked before awaiting, because load() returns while its task is still running.
        assertTrue(radar.isLoading())
        await { task.isFinished }
        assertFalse(radar.isLoading())
        assertTrue(radar.isAuthenticationDatValid())
        // The served capabilities' "images" array must hold one entry; the !! fails the test if
        // the capabilities or the array is missing.
        assertEquals(1, JsonUtils.getArray(radar.capabilities!!.json, "images")!!.size)
    }

    @Test
    fun wrongCredentialsGetNothing() {
        credentials("network", "wrong")
        val radar = YoRadar()
        val task = radar.load()
        await { task.isFinished }
        // A wrong password must end the task with an error, leave authentication invalid and set
        // no capabilities.
        assertTrue(task.error != null)
        assertFalse(radar.isAuthenticationDatValid())
        assertNull(radar.capabilities)
    }
}
