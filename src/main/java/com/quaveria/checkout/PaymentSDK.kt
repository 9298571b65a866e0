/*
 * Starts CheckoutActivity with the options and hands the listener over through a static field on
 * CheckoutActivity.
 */
package com.quaveria.checkout

import android.app.Activity
import android.content.Intent
import android.util.Log
import java.lang.ref.WeakReference

class PaymentSDK(
    private val activity: Activity,
    private val options: PaymentOptions,
    private val listener: PaymentResultListener) {
    companion object {
        /**
         * Held weakly so a finished activity can be collected; if it is null or cleared, close()
         * does nothing.
         */
        var activeCheckoutActivity: WeakReference<CheckoutActivity>? = null
    }

    fun startPayment() {
        val intent = Intent(activity, CheckoutActivity::class.java)
        intent.putExtra("options", options)
        // Set before launch because the listener is not Parcelable; each startPayment replaces it.
        CheckoutActivity.listener = listener
        activity.startActivity(intent)

    }

    fun close() {
        Log.d("Close Payment", "Interface : $activeCheckoutActivity")
        activeCheckoutActivity?.get()?.finish()

    }
}
