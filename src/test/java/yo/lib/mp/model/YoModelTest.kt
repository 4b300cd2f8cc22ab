/*
 * Checks YoModel's licence against the Play billing service, and that options survive a reload.
 * Each test starts from a finished YoModel.load(), which is driven by idling the main looper in a
 * loop until the load task finishes. The tests unlock or keep the licence by assigning
 * YoModel.billingModel.purchase, either from a StoreBillingService or directly.
 */
package yo.lib.mp.model

import android.os.Looper
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.BillingServiceIds
import store.Purchase
import store.StoreBillingService
import yo.core.options.GeneralOptions
import yo.core.options.UsageOptions

@RunWith(RobolectricTestRunner::class)
class YoModelTest {
    @Before
    fun load() {
        // Up to 100 rounds, each idling the main looper then sleeping 10 ms, give the load about a
        // second. Because repeat is inline, the return inside it leaves load() at once; the assert
        // runs only when the rounds run out.
        val task = YoModel.load()
        repeat(100) {
            if (task.isFinished) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(YoModel.isLoaded())
    }

    private fun refreshedPlay(): StoreBillingService {
        // The cast throws if the factory gives some other kind of service for the Play ids.
        val service = StoreBillingService.Factory.createBillingService(BillingServiceIds.play()) as StoreBillingService
        var found: Boolean? = null
        service.onRefreshFinish.add { found = it }
        service.refresh(true)
        // found is checked right after refresh(true) with no looper idling, so the refresh must
        // finish within the call and report true.
        assertEquals(true, found)
        return service
    }

    @Test
    fun theStoreFindsNoPurchaseSoTheLicenceStaysFree() {
        assertTrue(YoModel.licenseManager.isFree())
        val service = refreshedPlay()
        assertNull(service.getPurchase())
        // Assigning the null purchase keeps the licence free.
        YoModel.billingModel.purchase = service.getPurchase()
        assertTrue(YoModel.licenseManager.isFree())
    }

    @Test
    fun aPurchaseRecordedByTheTestUnlocksTheLicence() {
        val service = StoreBillingService(BillingServiceIds.play())
        service.recordPurchase(Purchase("unlimited_yearly", "order-1", BillingServiceIds.play(), "signature"))
        // The purchase recorded on this fresh service must be returned by getPurchase() after
        // refresh(false).
        service.refresh(false)
        YoModel.billingModel.purchase = service.getPurchase()
        assertFalse(YoModel.licenseManager.isFree())
    }

    @Test
    fun optionsPersistAcrossAReload() {
        YoModel.billingModel.purchase = Purchase("unlimited_monthly", "order-2", BillingServiceIds.play(), "signature")
        GeneralOptions.recentLandscapes.add("a")
        GeneralOptions.recentLandscapes.add("b")
        UsageOptions.lastLongTimeSwipeMs = 5L
        // Reading an empty object clears the purchase in memory; the reload below must still bring
        // it back, so that read does not erase what was saved.
        YoModel.billingModel.readJson(JsonObject(emptyMap()))
        assertNull(YoModel.billingModel.purchase)
        load()
        assertEquals("order-2", YoModel.billingModel.purchase?.purchaseId)
        assertFalse(YoModel.licenseManager.isFree())
        // Recent landscapes come back newest first: b was added after a.
        assertEquals(listOf("b", "a"), GeneralOptions.recentLandscapes.getIds())
        assertEquals(5L, UsageOptions.lastLongTimeSwipeMs)
    }
}
