// Stand-in for Google Play billing: the real client talks to the Play Store app, which no machine here has.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

/** Answers as the Play Store would, from its catalogue, the account's purchases and what the buyer does. */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(checkNotNull(listener) { "A PurchasesUpdatedListener is required" })
    }

    companion object {
        /** The store's catalogue: the product ids that can be bought. */
        val products = mutableSetOf<String>()
        /** The account's paid purchases. */
        val purchases = mutableListOf<Purchase>()
        /** What the buyer does on the purchase sheet: null cancels, else the Purchase.PurchaseState
         *  that the purchase gets. Only a test's own call sets it. */
        var sheetOutcome: Int? = null
        /**
         * Purchases are signed with an RSA key generated fresh in memory, so signatures verify
         * only against this key, unlike Google Play, which signs with the app's own license key.
         */
        private val storeKey = KeyPairGenerator.getInstance("RSA").genKeyPair()

        fun newBuilder(context: Context) = Builder()
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        // Setup finishes at once and always succeeds, unlike the real client, which binds to the
        // Play Store service asynchronously and can fail.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun queryProductDetailsAsync(
        params: QueryProductDetailsParams,
        listener: (BillingResult, List<ProductDetails>) -> Unit
    ) {
        // The listener is called synchronously, before this method returns, unlike the real
        // client, which answers asynchronously.
        val found = params.products.map { it.productId }.filter { it in products }.map { ProductDetails(it) }
        listener(BillingResult(BillingResponseCode.OK), found)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.first().productDetails.productId
        if (purchases.any { productId in it.products }) {
            return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
        }
        val state = sheetOutcome
        if (state == null) {
            // The purchase result reaches the listener before launchBillingFlow returns, unlike
            // the real flow, which reports only after the buyer acts on the sheet.
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            val token = UUID.randomUUID().toString()
            val json = JSONObject().put("productId", productId).put("purchaseToken", token)
                .put("purchaseState", state).toString()
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(storeKey.private)
                update(json.toByteArray())
                Base64.getEncoder().encodeToString(sign())
            }
            val purchase = Purchase(listOf(productId), state, token, json, signature)
            if (state == Purchase.PurchaseState.PURCHASED) purchases += purchase
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: (BillingResult) -> Unit) {
        purchases.find { it.purchaseToken == params.purchaseToken }?.isAcknowledged = true
        listener(BillingResult(BillingResponseCode.OK))
    }
}
