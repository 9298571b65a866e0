/*
 * Parcelable payment settings that PaymentSDK puts in the intent extra "options"; key, currency
 * and config have no defaults.
 */
package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PaymentOptions(
    val key: String,
    val orderId: String? = null,
    val amount: String? = null,
    val currency:String,
    val theme: Theme? = null,
    val config: Config,
    val ark: Ark? = null,
) : Parcelable
