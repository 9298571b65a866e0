package com.quaveria.checkout

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so it can travel in an Intent; timestamp defaults to null when not supplied.
 */
@Parcelize
data class PaymentFailureData(
    /** Error code identifying the failure type */
    val errorCode: String,

    /** Human-readable error message */
    val errorMessage: String,

    /** Order ID associated with the failed transaction */
    val orderId: String,

    /** Transaction amount */
    val amount: Int,

    /** Timestamp of failure */
    val timestamp: String? = null
) : Parcelable
