/*
 * Bridges Google Play Billing into Godot. onMainCreate builds a BillingClient and starts
 * connecting; purchase() looks up or queries the product's details, launchFlow opens the Play
 * purchase sheet, and the PurchasesUpdatedListener sends each returned purchase through
 * handlePurchase. Every outcome, success or failure, reaches Godot as one six-argument
 * purchase_result signal, and failures carry empty token, payload and signature strings. The
 * connected flag and the details cache are shared by these steps. purchase only works after
 * onMainCreate has run and the connection setup has finished with OK.
 */
package com.solribex.hexfold

import android.app.Activity
import android.util.Log
import android.view.View
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Godot plugin bridging Google Play billing. Purchase outcomes are reported
 * through the `purchase_result` signal.
 */
class BillingPlugin(godot: Godot) : GodotPlugin(godot) {

    companion object {
        private const val SIGNAL_PURCHASE_RESULT = "purchase_result"
        private const val TAG = "HexFoldBilling"
    }

    /**
     * Set only by the connection callbacks in connect(). connect() is called only from
     * onMainCreate, so after a disconnect this stays false and isAvailable reports false.
     */
    private var connected = false
    /**
     * Null until onMainCreate runs; each user checks for null and either returns or emits a
     * failure.
     */
    private var billingClient: BillingClient? = null

    // ProductDetails carry the offer + price; a BillingFlowParams can only be
    // built from one of the live objects, not from a product id string.
    private val details = mutableMapOf<String, ProductDetails>()

    /**
     * Receives the outcome of flows opened by launchFlow. On OK, each purchase is handled
     * separately, so one signal is sent per purchase. Otherwise a single failure is sent with an
     * empty product id, because this callback is not told which product was attempted; a user
     * backing out gives USER_CANCELED, and so ("", "Purchase cancelled").
     */
    private val purchasesUpdated = PurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { handlePurchase(it) }
        } else {
            emitFailure("", reasonFor(result))
        }
    }

    override fun getPluginName() = "HexFoldBilling"

    /**
     * The argument order here must match the emitSignal calls in handlePurchase and emitFailure.
     */
    override fun getPluginSignals(): Set<SignalInfo> = setOf(
        SignalInfo(
            SIGNAL_PURCHASE_RESULT,
            Boolean::class.javaObjectType,      // success
            String::class.java,                 // product_id
            String::class.java,                 // purchase token
            String::class.java,                 // signed payload (the purchase JSON)
            String::class.java,                 // signed_receipt_signature
            String::class.java                  // failure_reason
        )
    )

    /**
     * Returns null so no view is added. Connecting starts at once, but a purchase made before
     * setup finishes fails through isAvailable.
     */
    override fun onMainCreate(activity: Activity): View? {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(purchasesUpdated)
            // One-time products can still be "pending" for some forms of
            // payment, so pending purchases have to be enabled.
            .enablePendingPurchases()
            .build()
        connect()
        return null
    }

    private fun connect() {
        val client = billingClient ?: return
        // startConnection is asynchronous, and connected changes only inside these callbacks.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connected = result.responseCode == BillingClient.BillingResponseCode.OK
                Log.i(TAG, "billing setup: ${result.responseCode} ${result.debugMessage}")
            }

            override fun onBillingServiceDisconnected() {
                connected = false
                Log.w(TAG, "billing service disconnected")
            }
        })
    }

    /**
     * Needs both the setup flag and the client's own readiness.
     */
    @UsedByGodot
    fun isAvailable(): Boolean = connected && billingClient?.isReady == true

    // The result arrives asynchronously via the purchase_result signal.
    @UsedByGodot
    fun purchase(productId: String) {
        val client = billingClient
        // This failure is emitted synchronously, before purchase returns.
        if (client == null || !isAvailable()) {
            emitFailure(productId, "Google Play billing is not available on this build")
            return
        }

        // Cached details skip the network query. Nothing clears the cache, so the offer from the
        // first query is reused for the plugin's lifetime.
        details[productId]?.let { cached ->
            launchFlow(cached)
            return
        }

        // Asks for exactly one INAPP product, so an id that isn't a one-time product comes back as
        // an empty list and fails.
        val query = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()

        client.queryProductDetailsAsync(query) { result, found ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK || found.isEmpty()) {
                emitFailure(productId, reasonFor(result))
                return@queryProductDetailsAsync
            }
            // One product was asked for, so the first entry is the one wanted.
            val product = found.first()
            details[productId] = product
            launchFlow(product)
        }
    }

    private fun launchFlow(product: ProductDetails) {
        val client = billingClient ?: return
        val act = activity
        if (act == null) {
            emitFailure(product.productId, "No activity to show the purchase on")
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .build()
                )
            )
            .build()
        // Only errors from opening the flow are reported here. The purchase itself arrives later
        // in purchasesUpdated.
        runOnUiThread {
            val result = client.launchBillingFlow(act, params)
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                emitFailure(product.productId, reasonFor(result))
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Only the first product of the purchase is reported; the id is "" if the list is empty.
        val productId = purchase.products.firstOrNull() ?: ""
        // Any state other than PURCHASED, such as PENDING, becomes a failure signal.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            // Anything not yet purchased (e.g. pending) is reported as a failure.
            emitFailure(productId, "Purchase is still pending with Google")
            return
        }
        // Acknowledge the purchase with Play; the outcome is only logged.
        if (!purchase.isAcknowledged) {
            val client = billingClient
            if (client != null) {
                val ack = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                client.acknowledgePurchase(ack) { result ->
                    Log.i(TAG, "acknowledge: ${result.responseCode}")
                }
            }
        }
        // The token, the original JSON and its signature are passed on so the Godot side can check
        // the purchase. The failure reason is empty.
        emitSignal(
            SIGNAL_PURCHASE_RESULT,
            true,
            productId,
            purchase.purchaseToken,
            purchase.originalJson,
            purchase.signature,
            ""
        )
    }

    private fun emitFailure(productId: String, reason: String) {
        emitSignal(SIGNAL_PURCHASE_RESULT, false, productId, "", "", "", reason)
    }

    /**
     * Maps known codes to user-facing text. Any other code shows its number; ERROR, for example,
     * gives "Purchase failed (6)".
     */
    private fun reasonFor(result: BillingResult): String = when (result.responseCode) {
        BillingClient.BillingResponseCode.USER_CANCELED -> "Purchase cancelled"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "You already own this"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
            "Google Play billing is unavailable"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "Not available on this account"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "Cannot reach Google Play"
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "No connection to Google Play"
        else -> "Purchase failed (${result.responseCode})"
    }
}
