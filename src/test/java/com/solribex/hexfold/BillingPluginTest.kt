/*
 * Tests the HexFoldBilling plugin against the stub store kept in BillingClient's companion object,
 * whose catalogue, owned purchases and sheet outcome are static state shared by every test. Each
 * test first sets that state, then loads the plugins through GodotHost and calls purchase by name.
 * It reads the result as the arguments of the last signal that the shared Godot instance recorded:
 * a six-element list of success flag, product id, token, JSON, signature and reason.
 */
package com.solribex.hexfold

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingPluginTest {
    private val godot: Godot = GodotHost.newGodot()

    /**
     * The store's lists live in a companion object and persist across tests in one JVM, so each
     * test must start from an empty catalogue, no purchases and a cancelling sheet.
     */
    @Before
    fun clearStore() {
        BillingClient.products.clear()
        BillingClient.purchases.clear()
        BillingClient.sheetOutcome = null
    }

    private fun billing(start: Boolean = true) = GodotHost.load(godot, start)["HexFoldBilling"]

    private fun purchase(plugin: GodotPlugin?, productId: String): List<Any?> {
        GodotHost.call(plugin, "purchase", productId)
        // The result is taken from the last signal only, so a purchase call that emitted nothing
        // would make last() throw NoSuchElementException.
        return godot.signals.last().args
    }

    /**
     * A failure has the shape false, product id, three empty strings for token, JSON and
     * signature, then the reason.
     */
    private fun failure(productId: String, reason: String) = listOf(false, productId, "", "", "", reason)

    @Test
    fun paidPurchaseIsSignalledAcknowledgedAndCannotBeBoughtAgain() {
        BillingClient.products += "gems_100"
        BillingClient.sheetOutcome = Purchase.PurchaseState.PURCHASED
        val plugin = billing()
        val signal = purchase(plugin, "gems_100")
        val bought = BillingClient.purchases.single()
        assertEquals(listOf(true, "gems_100", bought.purchaseToken, bought.originalJson, bought.signature, ""), signal)
        assertTrue(bought.isAcknowledged)

        BillingClient.products.clear() // a second query would now find nothing
        assertEquals(failure("gems_100", "You already own this"), purchase(plugin, "gems_100"))
    }

    @Test
    fun unpaidPurchasesFail() {
        BillingClient.products += "no_ads"
        val plugin = billing()
        // With no sheetOutcome set, the stub answers USER_CANCELED with a null purchase list, so
        // no product id comes back and the expected second slot is empty.
        assertEquals(failure("", "Purchase cancelled"), purchase(plugin, "no_ads"))
        BillingClient.sheetOutcome = Purchase.PurchaseState.PENDING
        // The stub does not add a PENDING purchase to the owned list, so buying no_ads again
        // reaches the sheet instead of being refused as already owned.
        assertEquals(failure("no_ads", "Purchase is still pending with Google"), purchase(plugin, "no_ads"))
        // coins is not in the catalogue, so the query answers OK, code 0, with an empty list, and
        // the expected reason carries that 0.
        assertEquals(failure("coins", "Purchase failed (0)"), purchase(plugin, "coins"))
    }

    @Test
    fun beforeStartBillingIsUnavailable() {
        BillingClient.products += "gems_100"
        // With start false, onMainCreate is never called on the plugin.
        val plugin = billing(start = false)
        assertEquals(false, GodotHost.call(plugin, "isAvailable"))
        assertEquals(failure("gems_100", "Google Play billing is not available on this build"),
            purchase(plugin, "gems_100"))
    }
}
