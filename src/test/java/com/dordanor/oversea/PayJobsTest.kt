/*
 * Exercises WolfSdk's pay paths and event reporting under Robolectric. Google Play callbacks are
 * called directly with built BillingResult, SkuDetails and Purchase objects, and effects on the
 * server are read from SdkServer's orders, requests and events. setUp initializes the SDK on a
 * plain activity, logs a test account in through HttpApi and stores its session, then clears
 * requests and logs, so each test sees only its own traffic. Pay entry points ignore clicks that
 * come too fast, hence the real-time sleeps before each pay.
 */
package com.dordanor.oversea

import android.app.Activity
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.appsflyer.AppsFlyerLib
import com.dordanor.oversea.http.HttpApi
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.http.bean.LoginResult
import com.dordanor.oversea.http.bean.ProductBean
import com.dordanor.oversea.http.bean.ProductIdBean
import com.dordanor.oversea.listener.PayListener
import com.dordanor.oversea.ui.activity.LoadingActivity
import com.dordanor.oversea.ui.activity.PayWebViewActivity
import com.dordanor.oversea.ui.activity.WolfActivity
import com.dordanor.oversea.utils.ProductReporter
import com.lzy.okgo.OkGo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.SdkServer

/** The pay and reporting jobs as a game calls them, against the stand-in SDK server. */
@RunWith(RobolectricTestRunner::class)
class PayJobsTest {

    /**
     * This is the Google product id the server maps gem60 to; purchases and SkuDetails use it.
     */
    private val sku = "com.game.gem60"
    private lateinit var server: SdkServer
    private lateinit var game: Activity
    /**
     * Counts paySuccess calls; each delivered order adds one.
     */
    private var paid = 0

    @Before
    fun setUp() {
        server = SdkServer(0, mapOf("gem60" to sku))
        System.setProperty("okgo.baseUrl", server.url())
        // "7" is the game id; the role_update event echoes it as game_id.
        WolfSdk.sdkInitialize(RuntimeEnvironment.getApplication(), "7")
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        WolfSdk.onCreate(game)
        // sdkInitialize and onCreate run again for every test, so static product, SKU and event
        // state from earlier tests is reset here.
        WolfSdk.productIdList = null
        WolfSdk.skuDetailsList = null
        WolfSdk.skuChildList = null
        WolfSdk.payEventValue.clear()
        WolfSdk.setPayListener(object : PayListener { override fun paySuccess() { paid++ } })
        // AppsFlyer debug logging stays off except in the test that reads its tracking logs.
        AppsFlyerLib.getInstance().setDebugLog(false)
        server.addAccount("ann", "pw", "")
        // Logging in through HttpApi skips the login screen; storing token, slug and user id lets
        // later calls act as this account.
        HttpApi.userLogin("ann", "pw", object : HttpCallback<LoginResult>() {
            override fun onSuccess(data: LoginResult) {
                WolfSdk.preferences.apply { token = data.data.token; slug = data.data.slug; userId = data.data.id }
            }
            override fun onError(msg: String?, code: Int) { fail(msg) }
        })
        settle()
        // Cleared after the login, so its request and logs are not counted.
        server.requests.clear()
        ShadowLog.clear()
    }

    @After
    fun tearDown() {
        System.clearProperty("okgo.baseUrl")
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until no request is queued or running and nothing is left to deliver. */
    private fun settle() {
        val dispatcher = OkGo.getInstance().okHttpClient.dispatcher()
        // isIdle is checked as well, because a response delivered to the main looper can post more
        // work, such as the next request.
        await { dispatcher.queuedCallsCount() + dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
    }

    private fun await(done: () -> Boolean) {
        // Up to 1000 rounds of idling and 10 ms of real sleep, about 10 s, before the test fails.
        repeat(1000) { idle(); if (done()) return; Thread.sleep(10) }
        fail("still waiting")
    }

    private fun result(code: Int, message: String = "") =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    /**
     * 4990000 micros is 4.99 in USD.
     */
    private fun skuDetails(id: String) = SkuDetails("""{"productId":"$id","type":"inapp","price":"US$4.99",
        "price_amount_micros":4990000,"price_currency_code":"USD"}""")

    /** A purchase as Play reports it: state 1 purchased, 4 pending; the profile id is the server's order. */
    private fun purchase(fsNumber: String, token: String, state: Int = 1) = Purchase("""{"orderId":"GPA.$token",
        "productId":"$sku","purchaseToken":"$token","purchaseState":$state,"obfuscatedProfileId":"$fsNumber"}""", "sig")

    private fun pay(call: (Activity, String, String, String, String, String, String, String, String, String) -> Unit) {
        Thread.sleep(600) // past the fast-click window (real time)
        // Every pay entry point gets the same arguments; the dialog and page tests read the name,
        // price, currency and role back from them.
        call(game, "4.99", "USD", "gem60", "o1", "Ann", "s1", "60 gems", "https://cb.example/pay", "x=1")
        settle()
    }

    /** Consumes the unready billing client refused (ConsumeCallback logs its answer). */
    private fun consumeTries() = ShadowLog.getLogsForTag("LOG_ARCTIC_OVERSEA_SDK")
        .count { it.type == Log.WARN && it.msg == "Service connection is disconnected." }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun payDialogShowsTheOrderAndEachButtonReachesItsPay() {
        // Product ids and the bottom message are loaded first, because the dialog shows the
        // message.
        WolfSdk.queryProductIdsFromServerForThirdPay()
        WolfSdk.queryPayBottomMsg()
        settle()
        // The SkuDetails answer is fed in directly; the test has no real billing connection.
        SkuDetailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), listOf(skuDetails(sku)))
        WolfSdk.pay(game, "4.99", "USD", "gem60", "o1", "Ann", "s1", "60 gems", "https://cb.example/pay", "x=1")
        // pay only starts WolfActivity; the dialog is built from that intent.
        val dialog = Robolectric.buildActivity(WolfActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        idle()
        fun text(id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()
        assertEquals("60 gems", text(R.id.com_dordanor_oversea_pay_product_name_tv))
        assertEquals("4.99 USD", text(R.id.com_dordanor_oversea_pay_price_tv))
        assertTrue(text(R.id.com_dordanor_oversea_pay_bottom_msg_tv).startsWith("Items of ${SdkServer.SLUG} arrive"))

        // Each button press first waits out the fast-click window.
        Thread.sleep(600)
        dialog.findViewById<Button>(R.id.com_dordanor_oversea_pay_google_bt)!!.performClick()
        settle()
        // The Google button creates a server order for the mapped product and launches billing,
        // which shows up in payEventValue.
        assertEquals(sku, server.orders.values.single().googleProductId)
        assertEquals("the billing flow was launched", sku, WolfSdk.payEventValue["af_content_id"])
        Thread.sleep(600)
        dialog.findViewById<Button>(R.id.com_dordanor_oversea_pay_other_bt)!!.performClick()
        settle()
        // The other button creates a second order and opens the web pay page.
        assertEquals(2, server.orders.size)
        assertEquals(PayWebViewActivity::class.java.name, shadowOf(dialog).nextStartedActivity.component!!.className)
    }

    @Test
    fun googlePayRunsFromProductIdsToDeliveryWithTheLoadingScreenBetween() {
        // A finished billing setup starts the product-id query, and await waits for its result.
        BillingStateListener().onBillingSetupFinished(result(BillingResponseCode.OK))
        settle()
        await { WolfSdk.allProductIdList != null }
        assertEquals(sku, WolfSdk.allProductIdList!!.single { it.game_product_id == "gem60" }.google_product_id)
        // SkuDetails for the mapped id produce a child list that pairs it with gem60.
        SkuDetailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), listOf(skuDetails(sku)))
        await { WolfSdk.getSkuChildList() != null }
        assertEquals("gem60", WolfSdk.getSkuChildList()!!.single().gameProductId)

        pay(WolfSdk::googlePay)
        val order = server.orders.values.single()
        assertEquals(listOf(sku, "created"), listOf(order.googleProductId, order.state))
        assertEquals("the billing flow was launched", sku, WolfSdk.payEventValue["af_content_id"])
        // ProductReporter keeps the server's order number for this SKU; the consume and delivery
        // steps use it later.
        assertEquals(order.fsNumber, ProductReporter.getProductBean(sku)!!.orderId)

        val bought = purchase(order.fsNumber, "pt1")
        // A purchased update marks the order paid on the server and opens LoadingActivity.
        PurchasesUpdateListener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(bought))
        settle()
        assertEquals("paid", order.state)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val loading = Robolectric.buildActivity(LoadingActivity::class.java, opened).setup().get()
        // The consume is tried, but the unconnected billing client refuses it, so nothing is
        // delivered yet.
        assertEquals("the unready client refused the consume", 1, consumeTries())
        assertEquals(0, paid)

        // An OK consume answer finishes delivery: the order is delivered, the bean is marked
        // consumed, paySuccess runs once and the loading screen closes.
        ConsumeCallback(ProductReporter.getProductBean(sku), bought).onConsumeResponse(result(BillingResponseCode.OK), "pt1")
        settle()
        assertEquals("delivered", order.state)
        assertTrue(ProductReporter.getProductBean(sku)!!.isConsumed)
        assertEquals(1, paid)
        assertTrue(loading.isFinishing)
    }

    @Test
    fun ownedPurchasesAreConsumedInPlaceOfANewOrder() {
        // Of the two owned purchases, the one in state 1 is consumed and the pending one in state
        // 4 is skipped; no new order is created.
        PurchaseQueryListener("Ann", "s1", "4.99", "60 gems", "gem60", "o1", "USD", "https://cb.example/pay", "x=1",
            skuDetails(sku), game).onQueryPurchasesResponse(result(BillingResponseCode.OK),
            mutableListOf(purchase("FS1", "pt1"), purchase("FS2", "pt2", 4)))
        assertEquals("the pending one is left", 1, consumeTries())
        // PendingPurchaseListener also tries to consume its purchased item.
        PendingPurchaseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), mutableListOf(purchase("FS3", "pt3")))
        assertEquals(2, consumeTries())
        settle()
        assertTrue(server.orders.isEmpty())
        // The only server call is the calltopay event.
        assertEquals("calltopay", server.events.single().substringBefore(" "))
    }

    @Test
    fun otherPayOpensTheWebPageOfTheServersOrder() {
        WolfSdk.queryProductIdsFromServerForThirdPay()
        settle()
        pay(WolfSdk::otherPay)
        val order = server.orders.values.single()
        val page = Robolectric.buildActivity(PayWebViewActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // The web page gets the order number Base64-encoded with DEFAULT flags, together with the
        // stored user id.
        val orderNum = Base64.encodeToString(order.fsNumber.toByteArray(), Base64.DEFAULT)
        assertEquals("https://h5.example/#/androd_h5_pay?order_num=$orderNum&user_id=${WolfSdk.preferences.userId}",
            shadowOf(page.findViewById<WebView>(R.id.com_dordanor_oversea_pay_web_view)).lastLoadedUrl)
        // The title joins the product name and price with two spaces and adds role and server in
        // parentheses.
        assertEquals("60 gems  4.99  (Ann, s1)",
            page.findViewById<TextView>(R.id.com_dordanor_oversea_pay_web_view_title_tv)!!.text.toString())
        val event = server.events.single()
        // Web pay also sends a calltopay event that carries the Google product id.
        assertTrue(event, event.startsWith("calltopay ") && JSONObject(event.substringAfter(" ")).getString("product_id") == sku)
    }

    @Test
    fun roleAndPayEventsReachTheServerAndAppsFlyer() {
        AppsFlyerLib.getInstance().setDebugLog(true)
        // These four calls produce five server events, keyed by the word before the first space.
        WolfSdk.roleUpdate("Ann", "r1", "mage", "s1", "sid1", "10", "2", "guild", "99")
        WolfSdk.uploadGamePlayerInfo("Ann", "s1", "r1", "sid1")
        WolfSdk.calltoPayInternal("Ann", "s1", "sid1", "r1", "4.99", "60 gems", "gem60")
        WolfSdk.inAppPay("Ann", "s1", "sid1", "r1", "4.99", "60 gems", "gem60")
        settle()
        val events = server.events.associate { it.substringBefore(" ") to it.substringAfter(" ") }
        assertEquals(setOf("role_update", "level", "create", "calltopay", "inapppay"), events.keys)
        val role = JSONObject(events["role_update"]!!)
        assertEquals(listOf("7", SdkServer.SLUG, "r1", "sid1", "99"),
            listOf("game_id", "slug", "role_id", "server_id", "total_charge").map { role.getString(it) })
        assertTrue(events["level"]!!.contains("level=10"))
        assertTrue(events["create"]!!.contains("role_id=r1"))
        listOf("calltopay", "inapppay").forEach { assertEquals("4.99", JSONObject(events[it]!!).getString("fs_value")) }
        // The last server and role ids are cached on WolfSdk.
        assertEquals(listOf("sid1", "r1"), listOf(WolfSdk.serverIdCache, WolfSdk.roleIdCache))
        val sent = listOf("role_update", "af_level_achieved", "calltopay", "inapppay")
        // The tracking logs arrive later, so await polls until all four event names appear.
        await {
            val logs = ShadowLog.getLogs().map { it.msg }
            sent.all { name -> logs.any { it.endsWith("sendTrackingWithEvent: $name") } }
        }
    }

    @Test
    fun refusedOrdersAreToastedAndGoNoFurther() {
        // Google Play: a product the server does not sell; web pay: a token the server no longer knows.
        WolfSdk.productIdList = listOf(ProductIdBean().apply { game_product_id = "gem60"; google_product_id = "com.game.gem70" })
        SkuDetailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), listOf(skuDetails("com.game.gem70")))
        pay(WolfSdk::googlePay)
        assertEquals("unknown product", toast())
        assertTrue("no billing flow", WolfSdk.payEventValue.isEmpty())
        // A token the server does not know makes the web pay order fail.
        WolfSdk.preferences.token = "stale"
        pay(WolfSdk::otherPay)
        assertEquals("unknown token", toast())
        assertNull(shadowOf(game).nextStartedActivity)
        assertTrue(server.orders.isEmpty() && server.events.isEmpty())
    }

    @Test
    fun refusedValidationConsumesNothingAndRefusedDeliveryPaysNothing() {
        // The server does not know this order number, so validation is refused and toasted and no
        // consume is tried.
        PurchasesUpdateListener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase("FS404", "pt1")))
        settle()
        assertEquals("unknown order", toast())
        assertEquals(0, consumeTries())
        // A consume answer for the same unknown order posts order/state, is refused and pays
        // nothing.
        ConsumeCallback(ProductBean("gem60", sku, "FS404", "4.99", "USD", false), purchase("FS404", "pt1"))
            .onConsumeResponse(result(BillingResponseCode.OK), "pt1")
        settle()
        // Two toasts in all: the refused validation and the refused delivery.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("unknown order", toast())
        assertEquals(0, paid)
        // Only the two state requests are made: validation first, then delivery.
        assertEquals(listOf("POST /ghlctxzg/google/pay/state", "POST /ghlctxzg/google/order/state"), server.requests)
    }

    @Test
    fun billingErrorsAreToastedRetriedOrDropped() {
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE)
        // An ERROR result shows its debug message as a toast.
        PurchasesUpdateListener.onPurchasesUpdated(result(BillingResponseCode.ERROR, "no VPN?"), null)
        assertEquals("no VPN?", toast())
        // A disconnected service makes the client start setup again; the BillingClient tag is made
        // loggable so this can be seen.
        PurchasesUpdateListener.onPurchasesUpdated(result(BillingResponseCode.SERVICE_DISCONNECTED), null)
        idle()
        assertTrue("reconnects", ShadowLog.getLogsForTag("BillingClient").any { it.msg == "Starting in-app billing setup." })
        SkuDetailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_UNAVAILABLE, "no store"), null)
        // The toast joins the message with the response code, which is 2 for SERVICE_UNAVAILABLE,
        // and no SKU list is stored.
        assertEquals("no store:2", toast())
        assertNull(WolfSdk.skuDetailsList)
        // A BILLING_UNAVAILABLE setup queries no products, and ITEM_NOT_OWNED with a null bean
        // delivers nothing.
        BillingStateListener().onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE))
        ConsumeCallback(null, purchase("FS1", "pt1")).onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), "pt1")
        settle()
        assertTrue("no product query, no delivery", server.requests.isEmpty())
        assertEquals(0, paid)
    }
}
