/*
 * Runs the checkout flow under Robolectric: a host Activity starts a payment through PaymentSDK,
 * the Intent it starts opens CheckoutActivity, and the tests then drive that activity's WebView
 * client and its Android script interface directly. Messages go in through handleMessage, and the
 * main looper is idled afterwards because handling is posted there. Results are read from the
 * events list that the listener fills. Every checkout is built through startPayment, which also
 * assigns sdk, so sdk can only be used after startPayment or startCheckout has run.
 */
package com.quaveria.checkout

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    /**
     * Fills every nested type so the payload test can check the full JSON shape; amount is a
     * string here, while page results carry numbers.
     */
    private val options = PaymentOptions(
        key = "key_1", orderId = "order_1", amount = "500", currency = "INR",
        theme = Theme(Color("#FFFFFF", "#1E63D6")),
        config = Config(Display(
            listOf(Block(Preferred("UPI", listOf(Instrument("upi", listOf("intent"), listOf("gpay")))))),
            listOf("block.upi"), Preferences(true))),
        ark = Ark("user_1", "org_1", "live", pay_complete = false))

    /**
     * Holds each callback's tag followed by its arguments in call order, so one list comparison
     * checks both which callbacks ran and with what.
     */
    private val events = mutableListOf<Any?>()
    private val listener = object : PaymentResultListener {
        override fun onPaymentSuccess(quaveriaPaymentId: String?, paymentData: PaymentSuccessData) {
            events.addAll(listOf("success", quaveriaPaymentId, paymentData))
        }
        override fun onPaymentError(quaveriaPaymentId: String?, response: PaymentFailureData?) {
            events.addAll(listOf("error", quaveriaPaymentId, response))
        }
        override fun onDismiss() {
            // Records the thread so a test can tell whether the dismissal arrived on the main
            // looper.
            events.add(if (Looper.myLooper() == Looper.getMainLooper()) "dismiss" else "dismiss off the main thread")
        }
    }

    private lateinit var sdk: PaymentSDK

    /** Starts a payment from a host Activity and returns the Intent that it started. */
    private fun startPayment(): Intent {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk = PaymentSDK(host, options, listener)
        sdk.startPayment()
        // This is the Intent the host asked to start, which the checkout tests then launch
        // themselves.
        return shadowOf(host).nextStartedActivity
    }

    /** Opens the checkout with the Intent that startPayment started. */
    private fun startCheckout(): ActivityController<CheckoutActivity> =
        Robolectric.buildActivity(CheckoutActivity::class.java, startPayment()).setup()

    private fun CheckoutActivity.webView() = findViewById<WebView>(R.id.paymentWebView)

    /**
     * The interface object the activity registered under the name Android, which is what the
     * page's script calls.
     */
    private fun CheckoutActivity.page() =
        shadowOf(webView()).getJavascriptInterface("Android") as CheckoutActivity.JavaScriptInterface

    /** Hands a message to the page's interface as the page's script would, then runs what it posted. */
    private fun CheckoutActivity.send(message: String) {
        page().handleMessage(message)
        // Runs the work the message posted to the main looper, so its effect on events can be seen
        // at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A minimal main-frame GET request with a user gesture, enough for shouldOverrideUrlLoading to
     * read the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startPaymentOpensCheckoutWithOptionsAndHandsOverListener() {
        val intent = startPayment()
        assertEquals(CheckoutActivity::class.java.name, intent.component?.className)
        assertEquals(options, intent.getParcelableExtra<PaymentOptions>("options"))

        // The listener never travels in the Intent, yet the checkout built from that Intent still
        // reaches it.
        Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get()
            .send("""{"action":"dismissModal"}""")
        assertEquals(listOf("dismiss"), events)
    }

    @Test
    fun checkoutScreenLoadsPageWithJavaScriptAndInterface() {
        val activity = startCheckout().get()
        val webView = activity.webView()

        // Creating the checkout registers it as PaymentSDK's active checkout, which close later
        // acts on.
        assertSame(activity, PaymentSDK.activeCheckoutActivity?.get())
        assertEquals("https://checkout.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" WebView/Chrome"))
        assertNotNull(activity.page())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun checkoutWithoutOptionsFinishes() {
        // An Intent with no options extra makes the checkout finish during setup.
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CheckoutActivity::class.java)).setup().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loaderShowsWhilePageLoadsThenOptionsAreHandedOver() {
        val activity = startCheckout().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        val loader = activity.findViewById<View>(R.id.ll_loader)
        val spinner = activity.findViewById<View>(R.id.progressBar)

        client.onPageStarted(webView, "https://checkout.example", null)
        assertEquals(View.VISIBLE, loader.visibility)
        assertNotNull(spinner.animation)

        // Only finishing the checkout address injects the script; a finish on any other address
        // evaluates nothing.
        client.onPageFinished(webView, "https://other.example/next")
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        client.onPageFinished(webView, "https://checkout.example")
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains(options.toJson().toString()))
        // The script accepts only messages whose origin is the checkout address, written with
        // escaped slashes as in a JSON string.
        assertTrue(script.contains("""event.origin === "https:\/\/checkout.example""""))
        assertEquals(View.VISIBLE, loader.visibility)

        // After the options go in, the loader stays up until delayed main-looper work hides it,
        // shows the web view and stops the spinner, all within three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertEquals(View.GONE, loader.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertNull(spinner.animation)
    }

    @Test
    fun optionsPayloadNestsEachTypeAndLeavesOutNullThemeAndArk() {
        // The payload is compared as text, so key order counts; the regex drops each line break
        // together with its surrounding spaces to make the expected value one compact line.
        assertEquals("""{"key":"key_1","amount":"500","currency":"INR","order_id":"order_1","config":{"display":
            {"blocks":[{"preferred":{"name":"UPI","instruments":[{"method":"upi","flows":["intent"],"apps":["gpay"]}]}}],
            "sequence":["block.upi"],"preferences":{"show_default_blocks":true}}},
            "theme":{"color":{"text":"#FFFFFF","base":"#1E63D6"}},
            "ark":{"user_id":"user_1","org_id":"org_1","mode":"live","pay_complete":false},
            "android_identifier":"com.quaveria.checkout"}""".replace(Regex("\\s*\\n\\s*"), ""),
            options.toJson().toString())

        // A null theme or ark drops its key rather than being written as null.
        val bare = options.copy(theme = null, ark = null).toJson()
        assertFalse(bare.has("theme"))
        assertFalse(bare.has("ark"))
    }

    @Test
    fun pageResultsReachTheListener() {
        val checkout = startCheckout().get()

        // The success message gives amounts and fees as numbers, which land in the matching
        // PaymentSuccessData fields.
        checkout.send("""{"action":"paymentSuccess","data":{"order_id":"order_1",
            "payment_reference_id":"ref_1","status":"SUCCESS","amount":500,"bank_reference_number":"bank_1",
            "platform_fee":5,"paid_to":"Shop","transacted_at":"2026-12-16T10:00:00Z",
            "description":"Tea","fee":3,"tax":1}}""")
        // Quoting wraps the whole message as a JSON string, so the page's message may arrive
        // encoded twice.
        checkout.send(JSONObject.quote("""{"action":"paymentFailed","data":{"order_id":"order_2","amount":700}}"""))
        checkout.send("\"{'action':'dismissModal'}\"")
        // A dismissal is sent from a background thread and the main looper is then idled; the
        // expected list holds no off-thread entry, so any dismissal that ran did so on the main
        // thread.
        Thread { checkout.page().handleMessage("""{"action":"dismissModal"}""") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        // Moves the page away from the checkout address before the last dismissal message.
        checkout.webView().loadUrl("https://other.example/next")
        checkout.send("""{"action":"dismissModal"}""")

        // Three dismissal messages are sent after the failure, but exactly two dismissals are
        // expected, both on the main thread.
        assertEquals(listOf(
            "success", "order_1", PaymentSuccessData("order_1", "ref_1", 500, 5, "Shop", "SUCCESS",
                "2026-12-16T10:00:00Z", "bank_1", "Tea", 3, 1),
            "error", "order_2", PaymentFailureData("500", "", "order_2", 700),
            "dismiss", "dismiss"), events)
    }

    @Test
    fun messagesThatAreNotJsonOrHaveUnknownActionsCallNothing() {
        val checkout = startCheckout().get()
        // Text that does not parse as JSON is dropped without a callback.
        checkout.send("not json")
        checkout.send("""{"action":"somethingElse"}""")
        // A known action without its data field is also dropped without a callback.
        checkout.send("""{"action":"paymentSuccess"}""")
        assertEquals(emptyList<Any?>(), events)
    }

    @Test
    fun upiLinksGoToPaymentAppsAndOtherLinksLoad() {
        val activity = startCheckout().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        // The client takes over a gpay link; with no app to handle it, the user gets a toast and
        // nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("gpay://upi/pay?pa=shop@bank")))
        assertEquals("No app found to handle UPI intent", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        val app = ComponentName("com.example.upi", "com.example.upi.Pay")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(app)
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("upi")
            })
        }
        // Once an app accepts VIEW on the upi scheme, the same link opens a chooser wrapping a
        // VIEW Intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("gpay://upi/pay?pa=shop@bank")))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Pay with...", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val upi = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, upi.action)
        assertEquals("upi://pay?pa=shop@bank", upi.dataString)

        // Returning false lets the WebView load ordinary https pages itself, and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://bank.example/3ds")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun closeFinishesTheActiveCheckoutUntilItIsDestroyed() {
        val controller = startCheckout()
        val activity = controller.get()

        // close finishes the active checkout; once that checkout is destroyed the active reference
        // is cleared, and a second close with none active returns without throwing.
        sdk.close()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertNull(PaymentSDK.activeCheckoutActivity)
        sdk.close()

        val next = startCheckout().get()
        // The activity's own onDismiss finishes it as well.
        next.onDismiss()
        assertTrue(next.isFinishing)
    }
}
