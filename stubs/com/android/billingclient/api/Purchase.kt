// Stand-in for Google Play billing: the real client talks to the Play Store app, which no machine here has.
package com.android.billingclient.api

class ProductDetails(val productId: String)

class Purchase(
    val products: List<String>,
    val purchaseState: Int,
    val purchaseToken: String,
    val originalJson: String,
    val signature: String
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    var isAcknowledged = false
        internal set
}
