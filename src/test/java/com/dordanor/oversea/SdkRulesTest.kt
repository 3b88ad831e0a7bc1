/*
 * Runs the SDK's HTTP, pay, billing and level-report jobs against an in-process HttpServer on a
 * free loopback port, which OkGo reaches through the okgo.baseUrl system property. The server
 * parses each request into a Received, keeps it in received, and answers according to answer().
 * The SDK's callbacks append their outcomes to ends. Requests complete on other threads, so each
 * test calls settle() to pump the main looper until OkHttp has no calls left, and only then
 * asserts on received, ends, toasts and started activities. setUp starts the server and sets the
 * property before initializing the SDK, and tearDown undoes both.
 */
package com.dordanor.oversea

import android.app.Activity
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dordanor.oversea.http.HttpApi
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.http.bean.LoginResult
import com.dordanor.oversea.http.bean.PayOrderBean
import com.dordanor.oversea.http.bean.ProductIdBean
import com.dordanor.oversea.ui.activity.LoadingActivity
import com.dordanor.oversea.ui.activity.PayWebViewActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.request.base.Request
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/** The rules the SDK's jobs rest on, with a local server in place of the SDK's API server. */
@RunWith(RobolectricTestRunner::class)
class SdkRulesTest {

    /** A request as the server got it: path, Authorization header, form and query fields in order. */
    class Received(val path: String, val auth: String?, val fields: Map<String, String>)

    /**
     * The server's handler thread appends to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private val received = CopyOnWriteArrayList<Received>()
    /**
     * Holds one line per callback outcome, such as "success u1" or "error 401 unauthenticated", in
     * the order the callbacks ran during settle().
     */
    private val ends = mutableListOf<String>()
    private lateinit var server: HttpServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val text = (exchange.requestURI.rawQuery ?: "") + "&" +
                    exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val fields = LinkedHashMap<String, String>()
            // limit = 2 keeps any further '=' inside the value. The LinkedHashMap keeps the fields
            // in arrival order, which the sorted-keys assertion depends on.
            text.split("&").filter { it.isNotEmpty() }.map { it.split("=", limit = 2) }
                .forEach { fields[URLDecoder.decode(it[0], "UTF-8")] = URLDecoder.decode(it[1], "UTF-8") }
            val request = Received(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), fields)
            received.add(request)
            // Every reply has HTTP status 200, so outcomes differ only by the JSON code field.
            val answer = answer(request).toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        // The property is read as the base URL, and it carries the port the system just assigned.
        System.setProperty("okgo.baseUrl", "http://127.0.0.1:${server.address.port}")

        WolfSdk.sdkInitialize(RuntimeEnvironment.getApplication(), "7")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        WolfSdk.onCreate(activity)
        // "tok" is the only Authorization value answer() accepts.
        WolfSdk.preferences.setToken("tok")
        // Only gem60 is mapped, so any other game product id, such as gem999, has no Google id.
        WolfSdk.productIdList = listOf(ProductIdBean().apply {
            game_product_id = "gem60"; google_product_id = "com.game.gem60"
        })
    }

    @After
    fun tearDown() {
        System.clearProperty("okgo.baseUrl")
        // stop(0) closes at once, without waiting for exchanges in progress.
        server.stop(0)
    }

    /** Sign rule: lower-case hex MD5 of "key=value" pairs in key order joined by "&", sign left out. */
    private fun sign(fields: Map<String, String>): String =
        MessageDigest.getInstance("MD5")
            .digest(fields.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** 401 without the token; a pay order whose sign does not match its fields is refused. */
    private fun answer(r: Received): String = when {
        // The token check comes first, so even a pay order without the token gets 401 rather than
        // a sign check.
        r.auth != "tok" -> """{"code":401,"msg":"unauthenticated"}"""
        // Every path other than the pay-order one gets the same user payload with id u1.
        r.path != "/ghlctxzg/google/jzac" -> """{"code":200,"msg":"ok","data":{"id":"u1"}}"""
        // The sign is recomputed over all fields except sign. On a match, fs_number is "FS-" plus
        // game_fs_num, so o1 gives "FS-o1".
        r.fields["sign"] == sign(r.fields - "sign") ->
            """{"code":200,"msg":"ok","data":{"fs_number":"FS-${r.fields["game_fs_num"]}"}}"""
        else -> """{"code":422,"msg":"bad sign"}"""
    }

    /** Runs the main looper until no request is queued or running and nothing is left to deliver. */
    private fun settle() {
        val dispatcher = OkGo.getInstance().okHttpClient.dispatcher()
        val looper = shadowOf(Looper.getMainLooper())
        // At most 1000 rounds of about 10 ms, roughly ten seconds of real time, before the test
        // fails.
        repeat(1000) {
            looper.idle()
            // Both conditions are needed. A call can finish on OkHttp's thread while its callback
            // is still posted to the looper, and idling can queue a new request.
            if (dispatcher.queuedCallsCount() + dispatcher.runningCallsCount() == 0 && looper.isIdle) return
            // Real sleep gives the OkHttp worker and the server thread time to move.
            Thread.sleep(10)
        }
        fail("requests still running")
    }

    /**
     * Each outcome adds exactly one line to ends.
     */
    private fun userInfo() = HttpApi.getUserInfo(object : HttpCallback<LoginResult>() {
        override fun onSuccess(data: LoginResult) { ends += "success ${data.data.id}" }
        override fun onError(msg: String?, code: Int) { ends += "error $code $msg" }
        override fun onFailure(request: Request<LoginResult, out Request<Any, Request<*, *>>>) { ends += "failure" }
    })

    @Test
    fun httpApiCallEndsInSuccessErrorOrFailure() {
        // The first call carries the token and gets "success u1". An empty token then gets the
        // server's 401 through onError. With the server stopped, the connection fails, and that
        // failure reaches both onFailure and then onError with code -1, which is why four lines
        // are expected.
        userInfo(); settle()
        WolfSdk.preferences.setToken("")
        userInfo(); settle()
        server.stop(0)
        userInfo(); settle()
        assertEquals(listOf("success u1", "error 401 unauthenticated", "failure"), ends.take(3))
        assertTrue(ends[3], ends.size == 4 && ends[3].startsWith("error -1 "))
    }

    /**
     * No onFailure override here, so a connection failure would leave no "FS-" line in ends.
     */
    private fun payOrder(orderId: String, currency: String) = HttpApi.createPayOrder(
        orderId, "4.99", currency, "Ann", "s1", "60 gems", "https://cb.example/pay", "x=1",
        "com.game.gem60", object : HttpCallback<PayOrderBean>() {
            override fun onSuccess(data: PayOrderBean) { ends += data.data.fs_number }
            override fun onError(msg: String?, code: Int) { ends += "error $code $msg" }
        })

    @Test
    fun payOrderFieldsAreSortedAndSignedAndABlankCurrencyIsLeftOut() {
        payOrder("o1", "USD"); settle()
        // A currency of a single space counts as blank and is not sent.
        payOrder("o2", " "); settle()
        assertEquals("the server accepted both signs", listOf("FS-o1", "FS-o2"), ends)
        // Exactly two requests are expected, one per payOrder, in call order.
        val (usd, blank) = received.map { it.fields }
        assertEquals(mapOf("callback_url" to "https://cb.example/pay", "extend_data" to "x=1",
            "fs_value" to "4.99", "game_fs_num" to "o1", "google_product_id" to "com.game.gem60",
            "price_currency_code" to "USD", "props_name" to "60 gems", "role_name" to "Ann",
            "server" to "s1"), usd - "sign")
        // Keys arrive already sorted, as the sign rule orders them.
        assertEquals(usd.keys.sorted(), usd.keys.toList())
        assertFalse(blank.containsKey("price_currency_code"))
    }

    private fun pay(call: (Activity, String, String, String, String, String, String, String, String, String) -> Unit,
                    from: Activity, gameProductId: String) {
        Thread.sleep(600) // past the fast-click window (real time)
        call(from, "4.99", "USD", gameProductId, "o1", "Ann", "s1", "60 gems", "https://cb.example/pay", "x=1")
        settle()
    }

    @Test
    fun unknownGameProductStopsEitherPayWithAToastAndAKnownOneIsOrderedUnderItsGoogleId() {
        // A second activity, distinct from the one passed to WolfSdk.onCreate, pays here. The
        // weakActivity check below shows that paying does not replace the SDK's activity.
        val payer = Robolectric.buildActivity(Activity::class.java).setup().get()
        pay(WolfSdk::googlePay, payer, "gem999")
        pay(WolfSdk::otherPay, payer, "gem999")
        // An unknown product stops both pay paths before any request is sent.
        assertTrue(received.isEmpty())
        // One toast comes from googlePay and one from otherPay.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("game product (gem999) id maybe invalid", ShadowToast.getTextOfLatestToast())
        assertSame(activity, WolfSdk.weakActivity?.get())

        // With a known id, otherPay creates the order under the Google id and then opens
        // PayWebViewActivity from the paying activity.
        pay(WolfSdk::otherPay, payer, "gem60")
        val order = received.single { it.path == "/ghlctxzg/google/jzac" }
        assertEquals("com.game.gem60", order.fields["google_product_id"])
        val page = shadowOf(payer).nextStartedActivity
        assertEquals(PayWebViewActivity::class.java.name, page?.component?.className)
        // Base64.DEFAULT ends the text with a line break, and the assertion expects the URL to
        // carry the value exactly so, right before the next '&'.
        val orderNum = Base64.encodeToString("FS-o1".toByteArray(), Base64.DEFAULT)
        assertTrue(page.getStringExtra("url")!!.contains("order_num=$orderNum&"))
    }

    private fun result(code: Int, message: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    @Test
    fun purchaseIsValidatedOnOkQueriedAgainWhenOwnedAndToastedOnlyWithAMessageOtherwise() {
        val purchase = Purchase("""{"orderId":"GPA.1","productId":"com.game.gem60","purchaseToken":"pt1",
            "purchaseState":1,"obfuscatedProfileId":"FS-o1"}""", "sig")
        // An OK result with a purchase sends one pay/state check and starts LoadingActivity from
        // the application context.
        PurchasesUpdateListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), listOf(purchase))
        settle()
        val check = received.single()
        assertEquals("/ghlctxzg/google/pay/state", check.path)
        assertEquals(mapOf("package_name" to activity.packageName, "product_id" to "com.game.gem60",
            "token" to "pt1", "order_number" to "FS-o1"), check.fields)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(LoadingActivity::class.java.name, app.nextStartedActivity.component!!.className)

        // ITEM_ALREADY_OWNED only leads to the logged purchase query here. The final count of one
        // request shows that it sends nothing to the server.
        PurchasesUpdateListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "owned"), null)
        assertTrue(ShadowLog.getLogsForTag("LOG_ARCTIC_OVERSEA_SDK").any { it.msg == "queryPurchases-orderNumber:0" })
        // A debug message of only a space counts as no message, so no toast is shown.
        PurchasesUpdateListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, " "), null)
        assertEquals(0, ShadowToast.shownToastCount())
        // A non-blank debug message becomes the toast text.
        PurchasesUpdateListener.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR, "bad sku"), null)
        assertEquals("bad sku", ShadowToast.getTextOfLatestToast())
        settle()
        // After owned, canceled and error results, the OK purchase is still the only request.
        assertEquals(1, received.size)
    }

    @Test
    fun onlyLevelOneAndLevelsEndingInZeroAreReported() {
        // Only 1, 10 and 150 qualify: 1 itself, and the others because they end in zero. 5, 11 and
        // 15 are never sent.
        listOf("1", "5", "10", "11", "15", "150").forEach { WolfSdk.uploadGamePlayerLevelUp("Ann", "s1", it) }
        settle()
        assertTrue(received.all { it.path == "/ghlctxzg/role/level" && it.fields["role_name"] == "Ann" })
        // Sorted because the three requests may reach the server in any order.
        assertEquals(listOf("1", "10", "150"), received.map { it.fields.getValue("level") }.sorted())
    }
}
