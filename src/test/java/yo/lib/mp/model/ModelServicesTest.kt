/*
 * Launches MainActivity under Robolectric against LocalServer and checks services the loaded
 * YoModel runs: billing, an app data texture download and the handing out of new landscape
 * folders. Before each test, AppContext is pointed at the server's domain and a model load is made
 * sure to be under way. The activity is then started, and the test waits until the model is loaded
 * and billing has listed its products. Afterwards the activity is stopped and destroyed and the
 * server stopped. The server logs each request as a string, which the tests check.
 */
package yo.lib.mp.model

import java.io.File
import landscape.AppdataTextureLoadTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import app.ui.HostFragment
import platform.AppContext
import server.LocalServer
import server.await
import store.SkuDetails
import store.StoreBillingService
import yo.activity.MainActivity
import yo.lib.mp.model.landscape.AcquireNewFileLandscapeIdTask

/** The model's services, as the launched app (with the local server stand-in) runs them. */
@RunWith(RobolectricTestRunner::class)
class ModelServicesTest {
    private lateinit var server: LocalServer
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var host: HostFragment

    @Before
    fun launch() {
        server = LocalServer.start()
        // The domain is set before the model loads and the activity starts, so the requests they
        // make under the app's domain reach this server.
        AppContext.setDomain(server.domain)
        // A model load an earlier test left running never finishes (the looper's queue is cleared between tests).
        if (!YoModel.loadTask.isFinished) YoModel.load()
        // started, not resumed: the window and its renderer are made, the landscape's life isn't run
        controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        // single() throws unless the activity holds exactly one fragment, and the cast requires it
        // to be the HostFragment.
        host = controller.get().supportFragmentManager.fragments.single() as HostFragment
        // The wait covers both the loaded model and a non-null product list, since the billing
        // test reads that list with !!.
        await { YoModel.isLoaded() && YoModel.billingController.service.skuDetailsList != null }
    }

    /** Closes the app, so its window, still preloading, leaves the model alone. */
    @After
    fun stop() {
        // The activity goes through stop() then destroy(), in lifecycle order, and the server goes
        // down last.
        controller.stop().destroy()
        server.stop()
    }

    @Test
    fun theLoadedModelStartsBillingWhichFindsNoPurchaseAndListsTheConfiguredProducts() {
        assertTrue(YoModel.billingController.service is StoreBillingService)
        assertTrue(YoModel.billingModel.werePurchasesUpdated)
        assertNull(YoModel.billingModel.purchase)
        assertTrue(YoModel.licenseManager.isFree())
        val skus = YoModel.billingController.service.skuDetailsList!!.map { (it as SkuDetails).sku }
        // The products must come in this exact order; the lifetime product's id is taken from
        // billingModel rather than written out.
        assertEquals(listOf("unlimited_monthly", "unlimited_yearly", YoModel.billingModel.lifetimeSku, "yearly_40_off"), skus)
    }

    @Test
    fun anAppDataTextureIsDownloadedFromTheLocalServer() {
        // glView!! needs the window's GL view, which the started activity has made; its renderer
        // loads the texture.
        val task = AppdataTextureLoadTask(host.glView!!.renderer, "textures/sky.png", 5)
        task.start()
        await { task.isFinished }
        assertEquals(4f, task.requireTexture().pixelWidth, 0f)
        // The request log shows the texture came from the server's appdata path.
        assertTrue("GET appdata /textures/sky.png" in server.requests)
    }

    @Test
    fun eachNewLandscapeFolderIsNewAndAFolderThatIsThereIsNotHandedOut() {
        // Starts a task, waits for it and gives its id, which is null when none was handed out.
        fun acquire(): String? = AcquireNewFileLandscapeIdTask().also { it.start(); await { it.isFinished } }.id
        val first = acquire()!!
        val second = acquire()!!
        assertNotEquals(first, second)
        assertTrue(File(first).isDirectory && File(second).isDirectory)
        // Creates the folder numbered one past the second id: if that id ends in /p2, this makes
        // …/p3. The id must end in /p and a number, or toInt() throws.
        File(second.substringBeforeLast("/p") + "/p" + (second.substringAfterLast("/p").toInt() + 1)).mkdirs()
        // With that folder already there, the task must give no id.
        assertNull(acquire())
    }
}
