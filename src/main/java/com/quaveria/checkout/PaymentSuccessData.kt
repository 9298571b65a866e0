/*
 * Parcelable result passed to onPaymentSuccess; amount, platformFee, fee and tax are Int, while
 * ids and transactedAt stay strings.
 */
package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PaymentSuccessData(
    val orderId: String,
    val paymentReferenceId: String,
    val amount: Int,
    val platformFee: Int,
    val paidTo: String,
    val status: String,
    val transactedAt: String,
    val bankReferenceNumber: String,
    val description: String,
    val fee: Int,
    val tax: Int
) : Parcelable
