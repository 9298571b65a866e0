/*
 * Callbacks for how a checkout ends: success with its data, error with optional details, or
 * dismissal.
 */
package com.quaveria.checkout

interface PaymentResultListener {
    fun onPaymentSuccess(quaveriaPaymentId: String?, paymentData: PaymentSuccessData)
    fun onPaymentError(quaveriaPaymentId: String?, response: PaymentFailureData?)
    fun onDismiss()
}
