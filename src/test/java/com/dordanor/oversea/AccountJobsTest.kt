/*
 * Drives the SDK's account flows through Robolectric the way a game does. The example game
 * activity starts WolfActivity screens, the test types into them and taps, and settle pumps the
 * main looper until OkGo's requests are done. Results are read from three places: the messages
 * UnityPlayer recorded, the ExampleGame and FirebaseAnalytics log tags, and the requests, mails
 * and events the local SdkServer kept. setUp first resets shared WolfSdk state, because the SDK's
 * singletons and preferences outlive each test.
 */
package com.dordanor.oversea

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import com.dordanor.oversea.dialog.LoadingDialog
import com.dordanor.oversea.ui.activity.WolfActivity
import com.dordanor.oversea.utils.UserUtils
import com.lzy.okgo.OkGo
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayer
import my.alvinex.common.game.UnityGame
import my.alvinex.common.update.HotUpdateMgr
import my.alvinex.common.update.manager.GameResManager
import my.alvinex.common.update.manager.base.HotEngine
import my.alvinex.example.ExampleApplication
import my.alvinex.example.ExampleGameActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration

/** The SDK's account jobs as a game runs them, against the stand-in SDK server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    private lateinit var server: SdkServer
    private lateinit var game: ExampleGameActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Port 0 lets the server pick a free port; the map is the one game product, with its
        // Google id, that product-id queries return.
        server = SdkServer(0, mapOf("gem60" to "com.example.gem60"))
        // player1 has no email and mailed has one, which decides how change-password behaves for
        // each.
        server.addAccount("player1", "secret1", "")
        server.addAccount("mailed", "pw2", "m@x.example")
        // Every SDK request goes to okgo.baseUrl, so it points at the local server before any call
        // is made.
        System.setProperty("okgo.baseUrl", server.url())
        // The session outlives a test in WolfSdk (built once on the first app): start empty but for the game id.
        (SdkPreferences.ServiceClient::class.java.getDeclaredField("preferences").apply { isAccessible = true }
            .get(WolfSdk.preferences) as SharedPreferences).edit().clear().putString("game_id", WolfSdk.game_Id).commit()
        // isLogin and productIdList are static and would otherwise carry over a previous test's
        // login and product list.
        WolfSdk.isLogin = false
        WolfSdk.productIdList = null
        // sentMessages is shared as well; clearing it makes logins and logouts count only this
        // test's messages.
        UnityPlayer.sentMessages.clear()
        // The game opens after the launcher's update flow (UpdateFlowTest) has checked its resources; no overlay left.
        HotEngine.getInstance(GameResManager::class.java).IsChecked = true
        HotUpdateMgr.relativeLayout = null
        // setup runs create, start and resume; login and logout are called on this activity.
        game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
    }

    /** The logins Unity heard (userid, Token, account), and the failures and logouts the game got. */
    private fun logins() = unity(UnityGame.CALLBACK_LOGIN).map { JSONObject(it) }
    private fun logouts() = unity(UnityGame.CALLBACK_LOGOUT).size
    /**
     * Failures are counted from ExampleGame log lines that start with "login failed".
     */
    private fun fails() = ShadowLog.getLogsForTag("ExampleGame").map { it.msg }.filter { it.startsWith("login failed") }
    /**
     * Element 1 of each recorded message is compared with the callback name, and element 2 is
     * returned.
     */
    private fun unity(method: String) = UnityPlayer.sentMessages.filter { it[1] == method }.map { it[2] }

    @After
    fun tearDown() {
        // Clearing the property undoes the capture test's redirect; stop frees the server's port.
        System.clearProperty("okgo.baseUrl")
        server.stop()
    }

    /** Runs the main looper (and its clock) until no request is queued or running. */
    private fun settle() {
        val dispatcher = OkGo.getInstance().okHttpClient.dispatcher()
        // OkHttp runs calls on its own threads and OkGo posts results to the main looper. Each
        // round therefore idles 50 ms of looper time and sleeps 10 ms of real time, for up to 500
        // rounds. If requests are still pending after that, settle returns anyway and a later
        // assertion fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (dispatcher.queuedCallsCount() + dispatcher.runningCallsCount() == 0) {
                // The extra 300 ms of looper time lets work that the last response posted with a
                // delay run before the assertions.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); return
            }
            Thread.sleep(10)
        }
    }

    /** The SDK screen the activity started last, created and shown. */
    private fun next(from: Activity = game): WolfActivity {
        // nextStartedActivity removes the intent it returns, so each call sees only the activity
        // started since the previous call.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(WolfActivity::class.java.name, intent.component!!.className)
        // The screen is built from the recorded intent and then settled, so requests started while
        // it is created, such as an automatic login, finish first.
        return Robolectric.buildActivity(WolfActivity::class.java, intent).setup().get().also { settle() }
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun openLogin(): WolfActivity { game.login(); return next() }

    private fun type(screen: Activity, account: String, password: String, agree: Boolean = true) {
        screen.v<EditText>(R.id.com_dordanor_oversea_login_login_name_et).setText(account)
        screen.v<EditText>(R.id.com_dordanor_oversea_login_login_pwd_et).setText(password)
        val box = screen.v<CheckBox>(R.id.com_dordanor_oversea_login_protocol_cb)
        // performClick toggles the box, so clicking only when the state differs leaves it equal to
        // agree either way.
        if (box.isChecked != agree) box.performClick()
    }

    private fun tap(screen: Activity, id: Int) { screen.v<View>(id).performClick(); settle() }

    private fun signIn(account: String, password: String): WolfActivity =
        openLogin().also { type(it, account, password); tap(it, R.id.com_dordanor_oversea_login_iv) }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun nameOf(screen: Activity) = screen.v<EditText>(R.id.com_dordanor_oversea_login_login_name_et).text.toString()

    private fun shown(screen: Activity, id: Int) = screen.v<View>(id).isShown

    @Test
    fun initSetsTheGameIdTheRequestHeadersAndTheBillingClient() {
        // a request that sets no token of its own, to a server that only records its headers
        val capture = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var headers: Headers? = null
        // Every request gets a 500 with no body; the call fails, but its headers have already been
        // captured.
        capture.createContext("/") { headers = it.requestHeaders; it.sendResponseHeaders(500, -1); it.close() }
        capture.start()
        // This overrides setUp's base URL for this test only; tearDown clears it.
        System.setProperty("okgo.baseUrl", "http://127.0.0.1:${capture.address.port}")
        // Set before the request, so the Authorization header has to carry it.
        WolfSdk.preferences.token = "t1"
        WolfSdk.queryProductIdsFromServerForThirdPay()
        settle()
        capture.stop(0)
        assertEquals(ExampleApplication.GAME_ID, WolfSdk.preferences.gameId)
        assertEquals("application/json", headers!!.getFirst("Accept"))
        assertEquals("t1", headers!!.getFirst("Authorization"))
        // Info holds URL-encoded JSON about the device; its model must match Robolectric's
        // Build.MODEL.
        val info = JSONObject(URLDecoder.decode(headers!!.getFirst("Info"), "UTF-8"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertTrue("a billing connection starts", WolfSdk.connectToPlayBillingService())
    }

    @Test
    fun accountLoginChecksStopWithTheirToastAndSendNothing() {
        val screen = openLogin()
        // Each triple is account, password and agreed. The expected toast is the first check that
        // fails: the protocol box first, then an account of only a space, then an empty password.
        listOf(Triple("", "", false) to R.string.com_dordanor_oversea_protocol_must_be_agree,
            Triple(" ", "secret1", true) to R.string.com_dordanor_oversea_account_cannot_blank,
            Triple("player1", "", true) to R.string.com_dordanor_oversea_pwd_cannot_blank).forEach { (typed, message) ->
            type(screen, typed.first, typed.second, typed.third)
            tap(screen, R.id.com_dordanor_oversea_login_iv)
            assertEquals(app.getString(message), toast())
        }
        // None of the three checks reached the network, so no request was recorded.
        assertTrue(server.requests.isEmpty())
        assertTrue(logins().isEmpty() && fails().isEmpty())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun accountLoginStoresTheSessionOrToastsAndCallsLoginFail() {
        // A wrong password brings the server's message both as a toast and as a login failure
        // reported to the game.
        val screen = signIn("player1", "wrong")
        assertEquals("wrong password", toast())
        assertEquals(listOf("login failed: wrong password"), fails())
        assertFalse(screen.isFinishing)

        // On the same screen the right password gives exactly one login to Unity, carrying the
        // token that is now stored.
        type(screen, "player1", "secret1")
        tap(screen, R.id.com_dordanor_oversea_login_iv)
        val token = WolfSdk.preferences.token
        assertEquals("player1 $token", logins().single().let { "${it["account"]} ${it["Token"]}" })
        assertTrue(token.isNotEmpty() && WolfSdk.isLogin && screen.isFinishing)
        // the pay bottom message asks with the stored token and slug
        assertTrue(WolfSdk.preferences.payBottomMsg.startsWith("Items of example-game"))
        // Analytics logs a login and no sign-up, because the account already existed.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("login name=player1") })
        assertFalse("no sign-up", ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("sign_up") })
    }

    @Test
    fun rememberedAccountsFillTheScreenAndOnlyALoginNotLoggedOutSignsInByItself() {
        signIn("player1", "secret1")
        // The remembered session logs in again as soon as the screen opens, so Unity hears a
        // second login.
        assertTrue("signed in by itself", openLogin().isFinishing)
        assertEquals(2, logins().size)

        // After logout the screen stays open and only fills in the last account.
        game.logout(); settle()
        val again = openLogin()
        assertFalse(again.isFinishing)
        assertEquals("player1", nameOf(again))
        // Signing in as mailed makes it the most recently used remembered account.
        type(again, "mailed", "pw2")
        tap(again, R.id.com_dordanor_oversea_login_iv)
        game.logout(); settle()

        val list = openLogin()
        tap(list, R.id.com_dordanor_oversea_login_drop_down_list_iv)
        val accounts = list.v<ListView>(R.id.com_dordanor_oversea_login_account_lv)
        // The list shows the most recent account first.
        assertEquals(listOf("mailed", "player1"), (0 until accounts.count).map { accounts.adapter.getItem(it) })
        // Picking an item fills both fields with that account's stored password and hides the
        // list.
        shadowOf(accounts).performItemClick(1)
        assertEquals("player1", nameOf(list))
        assertEquals("secret1", list.v<EditText>(R.id.com_dordanor_oversea_login_login_pwd_et).text.toString())
        assertFalse(accounts.isShown)
        // The three user_login requests are player1, the automatic login, and mailed; choosing
        // from the list sends none.
        assertEquals(3, server.requests.count { it.endsWith("user_login") })
    }

    @Test
    fun guestLoginRegistersAGuestAccountAndSignsIn() {
        val screen = openLogin()
        // Both fields are empty and the box is ticked, because guest login needs no account or
        // password.
        type(screen, "", "")
        tap(screen, R.id.com_dordanor_oversea_fast_login_tv)
        // The guest flow asks for an account name, registers it, then logs in with it, in that
        // order.
        assertEquals(listOf("GET /ghlctxzg/user/account", "POST /ghlctxzg/user", "POST /ghlctxzg/user_login"),
            server.requests.take(3))
        val guest = UserUtils.getCurrentUser().account
        assertTrue(guest.startsWith("guest"))
        assertEquals(WolfSdk.preferences.token, logins().single { it["account"] == guest }["Token"])
        // The guest login ends with its own toast, and the screen closes.
        assertEquals(app.getString(R.string.com_dordanor_oversea_msg_to_image_toast_msg), toast())
        assertTrue(screen.isFinishing)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("sign_up account=$guest") })
    }

    @Test
    fun changePasswordMailsABoundEmailOrSignsInAndOpensTheBindScreen() {
        val screen = openLogin()
        // An account with a bound email gets a mail and a toast instead of a login, even with an
        // empty password.
        type(screen, "mailed", "")
        tap(screen, R.id.com_dordanor_oversea_change_pas_tv)
        assertEquals(listOf("m@x.example"), server.mails)
        assertEquals(app.getString(R.string.com_dordanor_oversea_email_has_been_send), toast())
        // LoadingDialog is looked for among each fragment's child fragments, so a spinner left
        // open would fail this check.
        assertTrue("no spinner left", screen.supportFragmentManager.fragments.none { it.childFragmentManager.fragments.any { d -> d is LoadingDialog } })

        // An account without an email is logged in with the typed password, and the bind screen is
        // started from the login screen.
        type(screen, "player1", "secret1")
        tap(screen, R.id.com_dordanor_oversea_change_pas_tv)
        assertEquals("player1", logins().single()["account"])
        val bind = next(screen)
        assertTrue(shown(bind, R.id.com_dordanor_oversea_email_bind_email_et))
    }

    @Test
    fun protocolPageShowsProgressAndFailureReloadsAndGoesBackToLogin() {
        val screen = openLogin()
        tap(screen, R.id.com_dordanor_oversea_login_protocol_tv)
        val page = screen.v<WebView>(R.id.com_dordanor_oversea_user_protocol_dialog_web_view)
        // The protocol page replaces the login form inside the same activity.
        assertTrue(page.isShown && !shown(screen, R.id.com_dordanor_oversea_login_iv))
        assertEquals(PrivacyPolicy.privacyUrl, shadowOf(page).lastLoadedUrl)
        val bar = R.id.com_dordanor_oversea_user_protocol_dialog_progress_bar
        val failed = R.id.com_dordanor_oversea_user_protocol_dialog_load_fail_layout
        // Below 100 the progress bar shows and the failure layout stays hidden.
        shadowOf(page).webChromeClient.onProgressChanged(page, 40)
        assertTrue(shown(screen, bar) && !shown(screen, failed))
        // a part of the page fails (a request Robolectric can't make: a proxy answering false)
        val subresource = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false }
        // Every method of the proxy returns false, so the request does not report itself as the
        // main frame; the failure layout still appears once progress reaches 100.
        shadowOf(page).webViewClient.onReceivedError(page, subresource as WebResourceRequest, null)
        shadowOf(page).webChromeClient.onProgressChanged(page, 100)
        assertTrue(!shown(screen, bar) && shown(screen, failed))
        // Reload calls WebView.reload once, and new progress below 100 hides the failure layout
        // again.
        tap(screen, R.id.com_dordanor_oversea_user_protocol_dialog_reload_btn)
        assertEquals(1, shadowOf(page).reloadInvocations)
        shadowOf(page).webChromeClient.onProgressChanged(page, 10)
        assertFalse(shown(screen, failed))

        // Back hides the page and brings the login form back.
        tap(screen, R.id.com_dordanor_oversea_user_protocol_dialog_back_iv)
        assertTrue(!page.isShown && shown(screen, R.id.com_dordanor_oversea_login_iv))
    }

    @Test
    fun aRecreatedLoginScreenComesBackOnceAndStillGoesToTheProtocolAndBack() {
        game.login()
        // The controller is kept so the same activity can be recreated, as on a configuration
        // change.
        val controller = Robolectric.buildActivity(WolfActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        tap(controller.get(), R.id.com_dordanor_oversea_login_protocol_tv)
        tap(controller.get(), R.id.com_dordanor_oversea_user_protocol_dialog_back_iv)
        // recreate restores fragments from saved state; exactly one LoginFragment and one
        // UserProtocolFragment must come back, with no duplicates.
        val screen = controller.recreate().get()
        assertEquals(listOf("LoginFragment", "UserProtocolFragment"),
            screen.supportFragmentManager.fragments.map { it.javaClass.simpleName })
        // The restored protocol fragment still opens and hides the login form.
        tap(screen, R.id.com_dordanor_oversea_login_protocol_tv)
        assertTrue(shown(screen, R.id.com_dordanor_oversea_user_protocol_dialog_web_view) && !shown(screen, R.id.com_dordanor_oversea_login_iv))
    }

    private fun openBind(): WolfActivity {
        // intent_arg 3 opens WolfActivity on the email bind screen, whose views the test below
        // uses.
        game.startActivity(Intent(game, WolfActivity::class.java).putExtra("intent_arg", 3))
        return next()
    }

    @Test
    fun emailBindChecksTheAddressBindsItAndCloses() {
        signIn("player1", "secret1")
        val screen = openBind()
        val email = screen.v<EditText>(R.id.com_dordanor_oversea_email_bind_email_et)
        // A blank address and one without a full domain each get their own toast, and neither
        // sends a bind request.
        listOf(" " to "邮箱地址不能为空", "p1@x" to "邮箱地址格式不正确").forEach { (typed, message) ->
            email.setText(typed)
            tap(screen, R.id.com_dordanor_oversea_email_bind_send_bt)
            assertEquals(message, toast())
        }
        assertFalse(server.requests.any { it.endsWith("bind") })
        email.setText("p1@x.example")
        tap(screen, R.id.com_dordanor_oversea_email_bind_send_bt)
        // A valid address is bound, a success toast is shown and the screen closes.
        assertEquals("邮件发送成功，请注意查收", toast())
        assertTrue(screen.isFinishing)

        // A second bind screen closes at once, because an address is now stored.
        assertTrue("already bound closes", openBind().isFinishing)
        assertEquals(app.getString(R.string.com_dordanor_oversea_already_bind_email), toast())
        assertEquals("p1@x.example", WolfSdk.preferences.email)
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndTellsTheGame() {
        signIn("player1", "secret1")
        val token = WolfSdk.preferences.token
        game.logout(); settle()
        assertEquals(1, logouts())
        // Logout clears the stored token and the login flag and sends one logout to Unity.
        assertTrue(!WolfSdk.isLogin && WolfSdk.preferences.token.isEmpty())
        // The old token is put back by hand: role/create still goes out, but the server records no
        // event for it.
        WolfSdk.preferences.token = token
        WolfSdk.uploadGamePlayerInfo("Ann", "s1", "r1", "1"); settle()
        assertTrue("the server refuses the old token",
            server.requests.last() == "POST /ghlctxzg/role/create" && server.events.isEmpty())
    }

    @Test
    fun thirdPayProductIdsComeFromTheServerAndAClearedListenerHearsNothing() {
        WolfSdk.queryProductIdsFromServerForThirdPay(); settle()
        // The ids come from the map given to SdkServer in setUp.
        assertEquals(listOf("gem60" to "com.example.gem60"),
            WolfSdk.allProductIdList!!.map { it.game_product_id to it.google_product_id })
        // With a null user listener, login and logout still run, but nothing reaches Unity.
        WolfSdk.setUserListener(null)
        signIn("player1", "secret1")
        game.logout(); settle()
        assertTrue(logins().isEmpty() && logouts() == 0)
    }
}
