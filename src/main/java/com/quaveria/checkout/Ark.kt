/*
 * A parcelable record of user and org ids, a mode, an optional amount and a payment-complete flag.
 */
package com.quaveria.checkout

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class Ark(
    val user_id: String,
    val org_id: String,
    val mode: String,
    val amount: String? = null,
    val pay_complete: Boolean
): Parcelable
