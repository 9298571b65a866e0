/*
 * Shows a checkout web page in a WebView, built from the PaymentOptions in the launching Intent,
 * and sends the page's results to the shared listener. onCreate registers the activity with
 * PaymentSDK and sets up the WebView. When a checkout-origin page finishes loading, an injected
 * script forwards that origin's message events to the "Android" bridge and posts the options to
 * the page. The bridge parses each message and moves it to the main thread. There it checks again
 * that the WebView is still on the checkout origin, then maps the "action" field to a success,
 * failure or dismiss callback. UPI-style links go to an external app chooser instead of loading in
 * the page.
 */
package com.quaveria.checkout

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.lang.ref.WeakReference

import org.json.JSONObject
import org.json.JSONTokener

class CheckoutActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    lateinit var circularProgressView: CircularProgressView
    lateinit var paymentLoader: LinearLayout
    /**
     * Each finished page load waits 3000 ms before it hides the loader and shows the WebView.
     */
    val hideDelayMillis = 3000L

    companion object {
        /**
         * Kept in the companion so the nested bridge class, which holds no activity reference, can
         * reach it.
         */
        var listener: PaymentResultListener? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // A weak reference, so the SDK object does not keep a destroyed activity alive.
        PaymentSDK.activeCheckoutActivity = WeakReference(this)

        circularProgressView = findViewById(R.id.progressBar)
        webView = findViewById(R.id.paymentWebView)
        paymentLoader = findViewById(R.id.ll_loader)

        // Without options there is nothing to post to the page, so the activity logs and closes.
        val options = intent.getParcelableExtra<PaymentOptions>("options")
        if (options != null) {
            setupWebView(webView, options)
        } else {
            Log.e("CheckoutActivity", "PaymentOptions not found in Intent")
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared reference only while it still points at this instance, so a newer
        // CheckoutActivity that registered itself is not dropped.
        if (PaymentSDK.activeCheckoutActivity?.get() == this) {
            PaymentSDK.activeCheckoutActivity = null
            // isFinishing is false on a configuration-change teardown, so the listener survives
            // for the recreated activity.
            if (isFinishing) listener = null
        }
    }

    private fun setupWebView(webView: WebView, options: PaymentOptions) {
        val PAYMENT_WEB_URL = "https://checkout.example"
        fun originOf(url: String) = Uri.parse(url).let { "${it.scheme}://${it.authority}" }
        val checkoutOrigin = originOf(PAYMENT_WEB_URL)
        // Quoted and escaped as a JavaScript string literal so it can be spliced into the injected
        // script.
        val checkoutOriginJs = JSONObject.quote(checkoutOrigin)
        // A null URL never counts as the checkout page.
        val isCheckoutPage = { url: String? -> url != null && originOf(url) == checkoutOrigin }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("WebViewConsole", consoleMessage.message())
                return super.onConsoleMessage(consoleMessage)
            }
        }

        // The bridge appears to page scripts as window.Android. The lambda reads webView.url each
        // time it is called, so messages that arrive after navigating off the checkout origin are
        // dropped.
        webView.addJavascriptInterface(JavaScriptInterface(options) { isCheckoutPage(webView.url) }, "Android")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                val optionsJson = options.toJson()
                // The options JSON is inserted as script source, so it is posted as a value.
                // Because it is posted from the same window, the listener above also receives it
                // and forwards it to handleMessage.
                val script = """
                    (function() {
                        window.addEventListener("message", (event) => {
                            if (event.origin === $checkoutOriginJs) {
                                Android.handleMessage(JSON.stringify(event.data));
                            }
                        });
                        setTimeout(function() {
                            window.postMessage($optionsJson, "*");
                        }, 1000);
                    })();
                """.trimIndent()

                // onPageFinished fires for every loaded page, so the script is injected only on
                // checkout-origin pages.
                if (isCheckoutPage(url)) webView.evaluateJavascript(script, null)

                // This runs after every page finish, whatever its origin; onPageStarted shows the
                // loader again on the next navigation.
                Handler(Looper.getMainLooper()).postDelayed({
                    circularProgressView.stopAnimation()
                    paymentLoader.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                }, hideDelayMillis)
            }

            @SuppressLint("QueryPermissionsNeeded")
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
                val context = this@CheckoutActivity

                val modifiedUrl = url.toString()
                    .replace(Regex("^(gpay://upi/|phonepe://|paytmmp://)"), "upi://")

                if (modifiedUrl.startsWith("upi://")) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(modifiedUrl)

                    Log.e("CheckoutActivity","upiUrl : "+modifiedUrl)

                    // The plain intent, not the chooser, is resolved, because the system chooser
                    // always resolves and would hide that no UPI app is installed.
                    val chooser = Intent.createChooser(intent, "Pay with...")

                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivityForResult(chooser, 0)
                    } else {
                        Log.e("CheckoutActivity", "No app found to handle UPI intent: $modifiedUrl")
                        context.runOnUiThread {
                            Toast.makeText(context, "No app found to handle UPI intent", Toast.LENGTH_LONG).show()
                        }
                    }
                    // The WebView load is cancelled whether or not an app was found.
                    return true
                }

                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                paymentLoader.visibility = View.VISIBLE
                circularProgressView.startAnimation()
            }
        }

        // Appends " WebView/Chrome" to the device's default user agent.
        webView.settings.userAgentString = webView.settings.userAgentString + " WebView/Chrome"
        // Passing true also drops disk-cached files, so each launch fetches the page again.
        webView.clearCache(true)
        webView.loadUrl(PAYMENT_WEB_URL)
    }

    fun onDismiss() {
        Log.d("CheckoutActivity", "Payment dismissed")
        finish()
    }

    class JavaScriptInterface(private val options: PaymentOptions, private val onCheckoutPage: () -> Boolean) {
        @JavascriptInterface
        fun handleMessage(message: String) {
            try {
                Log.d("JavaScriptInterface", "Received message: $message")

                // JSON.stringify of a string posted by the page yields a quoted JSON string, so it
                // is unquoted to get the inner object text. If the value is not a string, the cast
                // throws and the outer catch logs it.
                val cleanedMessage = if (message.startsWith("\"") && message.endsWith("\"")) {
                    JSONTokener(message).nextValue() as String
                } else {
                    message
                }

                // Text that is not a JSON object becomes null and is dropped without a callback.
                val jsonMessage = try {
                    JSONObject(cleanedMessage)
                } catch (e: Exception) {
                    null
                }
                Log.d("JavaScriptInterface", "Received jsonMessage: $jsonMessage")
                // Posted to the main looper because webView.url must be read on the UI thread.
                // Listener callbacks therefore run on the main thread, and the origin is checked
                // when the message is handled, not when it arrived.
                jsonMessage?.let { Handler(Looper.getMainLooper()).post { if (onCheckoutPage()) processJsonMessage(it) } }
            } catch (e: Exception) {
                Log.e("JavaScriptInterface", "Error handling message: $message", e)
            }
        }

        private fun processJsonMessage(jsonMessage: JSONObject) {
            // A missing action gives "", which falls to the unhandled branch.
            when (jsonMessage.optString("action")) {
                "paymentSuccess" -> {
                    // A missing or non-object "data" means no callback is made.
                    val data = jsonMessage.optJSONObject("data")
                    data?.let {
                        // Missing fields default to "" or 0. optInt truncates, so an amount of
                        // 99.5 becomes 99, and it also parses numeric strings such as "12".
                        val paymentSuccessData = PaymentSuccessData(
                            orderId = it.optString("order_id"),
                            paymentReferenceId = it.optString("payment_reference_id"),
                            status = it.optString("status"),
                            amount = it.optInt("amount"),
                            bankReferenceNumber = it.optString("bank_reference_number"),
                            platformFee = it.optInt("platform_fee"),
                            paidTo = it.optString("paid_to"),
                            transactedAt = it.optString("transacted_at"),
                            description = it.optString("description"),
                            fee = it.optInt("fee"),
                            tax = it.optInt("tax")
                        )
                        // With no listener set, the result is discarded.
                        listener?.onPaymentSuccess(it.optString("order_id"), paymentSuccessData)
                    }
                }
                "paymentFailed" -> {
                    val data = jsonMessage.optJSONObject("data")
                    data?.let {
                        // Failure is reported with a fixed "500" code and the order id and amount from the page
                        val paymentFailureData = PaymentFailureData(
                            "500",
                            "",
                            it.optString("order_id"),
                            it.optInt("amount")
                        )
                        listener?.onPaymentError(it.optString("order_id"), paymentFailureData)
                    }
                }
                "dismissModal" -> {
                    Log.d("dismissModal","dismissModal")
                    // Only notifies the listener; the activity is closed by onDismiss, not here.
                    listener?.onDismiss()
                }
                else -> Log.d("JavaScriptInterface", "Unhandled action: ${jsonMessage.optString("action")}")
            }
        }
    }
}
