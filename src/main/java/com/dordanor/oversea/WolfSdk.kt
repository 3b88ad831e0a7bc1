/*
 * Acts as the single entry point through which a game drives this SDK: it sets up the HTTP client,
 * attribution and analytics, Google Play Billing, login and logout, payments and role event
 * reporting. sdkInitialize must run before anything that reads app, and onCreate before any
 * billing call, since app, billingClient and firebaseAnalytics are lateinit. Google payments rely
 * on shared state filled beforehand: productIdList maps game product ids to Play ids,
 * skuDetailsList caches Play product details, and weakActivity holds the activity that launches
 * the flow. googlePay checks both caches and then hands the order to PurchaseQueryListener through
 * queryPurchases.
 */
package com.dordanor.oversea

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.annotation.Keep

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import com.dordanor.oversea.http.HttpApi
import com.dordanor.oversea.http.FloatWindowPayStatusManager
import com.dordanor.oversea.http.HttpInterceptor
import com.dordanor.oversea.http.bean.ProductIdBean
import com.dordanor.oversea.http.bean.ProductIdListBean
import com.dordanor.oversea.http.bean.ResponeBaseBean
import com.dordanor.oversea.http.bean.SkuChild
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.listener.LoginListener
import com.dordanor.oversea.listener.PayListener
import com.dordanor.oversea.SdkPreferences
import com.dordanor.oversea.SdkPreferences.ServiceClient
import com.dordanor.oversea.ui.activity.WolfActivity
import com.dordanor.oversea.utils.ActivityStack
import com.dordanor.oversea.utils.AnalyticsTracker
import com.dordanor.oversea.utils.ConfigUtils
import com.dordanor.oversea.utils.DensityUtils
import com.dordanor.oversea.utils.DeviceUtils
import com.dordanor.oversea.utils.ProductReporter
import com.dordanor.oversea.utils.SessionStore
import com.dordanor.oversea.utils.ToastUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.lzy.okgo.OkGo
import com.lzy.okgo.cookie.CookieJarImpl
import com.lzy.okgo.cookie.store.SPCookieStore
import com.lzy.okgo.interceptor.HttpLoggingInterceptor
import com.lzy.okgo.model.HttpHeaders
import com.lzy.okgo.model.Response

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.logging.Level

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONObject

@Suppress("unused")
object WolfSdk {

    /**
     * Set by sdkInitialize; logout, roleUpdate and the other event methods read it, and reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    @Keep
    lateinit var app: Application

    /**
     * Built on first access through ServiceClientFactory.
     */
    val preferences: ServiceClient by lazy(ServiceClientFactory)

    /**
     * Created in onCreate; connectToPlayBillingService, queryPurchases, startPay, consumption,
     * actionQueryPurchases and querySkuDetailsAsync all throw if they run before that.
     */
    private lateinit var billingClient: BillingClient

    @Keep
    @Volatile
    var isLogin = false

    /**
     * Server mapping from game product id to Google product id, replaced as a whole by each fetch;
     * while it is null, googlePay and otherPay fail their lookup and end in a toast.
     */
    internal var productIdList: List<ProductIdBean>? = null

    /**
     * Returns the same list object as productIdList, not a copy.
     */
    val allProductIdList: List<ProductIdBean>?
        get() = productIdList

    /**
     * googlePay needs an entry here whose sku equals the mapped Google product id; while the list
     * is null, every googlePay call ends in the toast path.
     */
    internal var skuDetailsList: List<SkuDetails>? = null

    val sdkFloatWindiwPayStatusManager = FloatWindowPayStatusManager()

    /**
     * Overwritten by roleUpdate with its serverId; empty until the first roleUpdate.
     */
    var serverIdCache = ""

    /**
     * Overwritten by roleUpdate with its roleId; empty until the first roleUpdate.
     */
    var roleIdCache = ""

    /**
     * Only starts the request; ProductIdListCallback receives the reply, so nothing is stored by
     * this method itself.
     */
    internal fun queryProductIdsFromServer() {
        Log.d("LOG_ARCTIC_OVERSEA_SDK", "queryProductIdsFromServer")
        // 从后台获取商品ID
        HttpApi.getGoogleProducts(ProductIdListCallback())
    }

    // 从后台获取商品ID
    @JvmStatic
    @Keep
    fun queryProductIdsFromServerForThirdPay() {
        // Unlike queryProductIdsFromServer, the callback here only stores the list and does not
        // query Play for SKU details, which is all otherPay reads.
        Log.d("LOG_ARCTIC_OVERSEA_SDK", "queryProductIdsFromServer")
        // 从后台获取商品ID
        HttpApi.getGoogleProducts(object : HttpCallback<ProductIdListBean>() {
            /**
             * 请求成功
             * @param data 结果对象
             */
            override fun onSuccess(data: ProductIdListBean) {
                // Both success overloads store the same list, one from the parsed bean and one
                // from the raw response body; the previous list is replaced, not merged.
                productIdList = data.data
            }

            /**
             * 请求成功
             *
             * @param response 结果对象
             */
            override fun onSuccess(response: Response<ProductIdListBean>) {
                productIdList = response.body().data
            }

            /**
             * 请求失败
             *
             * @param msg  错误信息
             * @param code 错误码
             */
            override fun onError(msg: String?, code: Int) {
                // A failed fetch is only logged, and productIdList keeps its previous value.
                Log.d("LOG_ARCTIC_OVERSEA_SDK", "$msg # $code")
            }

        })
    }

    /**
     * Runs on an IO coroutine in GlobalScope, so the caller returns before productIdList is
     * assigned and before the SKU query starts.
     */
    internal fun querySkuDetailsAndQueryPurchaseByIdList(productIdList: List<ProductIdListBean.DataBean>) {
        // 查询 SkuDetails
        GlobalScope.launch(Dispatchers.IO) {
            // 保存商品ID, 并向 Play 商店查询对应的 SkuDetails
            this@WolfSdk.productIdList = productIdList
            // Example: entries with google_product_id a and b produce the INAPP query list [a, b];
            // the reply goes to SkuDetailsListener.
            querySkuDetailsAsync(productIdList.map { it.google_product_id })
        }
    }

    @Keep
    @JvmStatic
    fun onCreate(activity: Activity) {
        ConfigUtils.init()
        // Seeds the activity that startPay launches billing from; googlePay and otherPay overwrite
        // it on each call.
        weakActivity = WeakReference(activity)

        // Purchase results arrive at PurchasesUpdateListener; the Play Billing library requires
        // enablePendingPurchases before build. No connection is opened here, which is left to
        // connectToPlayBillingService.
        billingClient =
            BillingClient.newBuilder(activity).setListener(PurchasesUpdateListener)
                .enablePendingPurchases().build()

        // firebaseAnalytics is lateinit and assigned only here.
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
    }

    /**
     * The body is empty, so activity results passed in are not handled.
     */
    @Keep
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    @JvmStatic
    @Keep
    fun sdkInitialize(application: Application, game_Id: String) {
        // Stored before anything else so that later calls reading app find it set.
        app = application
        // ActivityStack receives lifecycle callbacks for every activity from here on; each call of
        // sdkInitialize registers it again.
        application.registerActivityLifecycleCallbacks(ActivityStack)

        // This may be the first access to preferences, which builds it through the lazy delegate.
        preferences.setGameId(game_Id)

        // 初始化 OkGo
        initOkGoConfig(application)

        // 初始化支付状态管理
        sdkFloatWindiwPayStatusManager.initialize()

        // 初始化 AppsFlyers
        initAppsFlyerConfig(application)
    }

    @Keep
    @JvmStatic
    fun login(context: Context) {
        // Only opens WolfActivity; isLogin is not changed here.
        WolfActivity.start(context)
    }

    @Keep
    @JvmStatic
    fun logout() {
        // Local login state is cleared before the server request, so the logout holds even if that
        // request fails.
        isLogin = false

        preferences.setLogin(false)
        // Clears auto-login too, so the login screen no longer logs straight back in.
        SdkPreferences.setAutoLogin(app, false)

        // The server reply is ignored through EMPTY_CALLBACK.
        HttpApi.logout(HttpApi.EMPTY_CALLBACK)

        // The game is notified last, and only if setUserListener stored a non-null listener.
        loginListener?.logout()
    }


    /**
     * Read from preferences on every access, not cached here.
     */
    val game_Id: String
        get() = preferences.getGameId()

    val slug: String
        get() = preferences.getSlug()

    /**
     * 打印时间
     */
    val simpleDateFormat = SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒")
    /**
     * Yields the formatted current date and time, a space, then the default zone's short
     * standard-time name, since the daylight flag is false.
     */
    val time: String
        get() {
            return simpleDateFormat.format(System.currentTimeMillis()) + " " + TimeZone.getDefault()
                .getDisplayName(false, TimeZone.SHORT)
        }

    /**
     * CP事件上传
     *
     * @param eventName   事件名称
     * @param eventParams 事件参数, 以 json 方式传参
     */
    internal fun cpEvent(eventName: String, eventParams: String) {
        // Fire-and-forget: the token is read from preferences at call time and the response goes
        // to EMPTY_CALLBACK. eventParams is already a JSON string and is sent as one form field;
        // the tag lets OkGo cancel pending requests by that key.
        OkGo.post<ResponeBaseBean>("https://api.game-sdk.example/api/cpEvent/event")
            .tag("https://api.game-sdk.example/api/cpEvent/event").headers(
                "Authorization", preferences.token
            ).params("event_name", eventName).params("event_params", eventParams)
            .execute(HttpApi.EMPTY_CALLBACK)
    }

    /**
     * Returns true when a connection attempt was started and false when the client was already
     * ready; the outcome arrives later at BillingStateListener, so true does not mean connected.
     */
    fun connectToPlayBillingService(): Boolean {
        return if (!billingClient.isReady) {
            billingClient.startConnection(BillingStateListener())
            true
        } else false
    }

    /**
     * Asks Play for INAPP purchases already owned before a new one is made; every order field plus
     * skuDetails is handed to PurchaseQueryListener.
     */
    private fun queryPurchases(gameOrderId: String, gameProductId: String, gamePrice: String,
        gamePriceCurrencyCode: String, roleName: String, server: String, productName: String,
        callbackUrl: String, extend: String, skuDetails: SkuDetails
    ) {
        // The activity is read now, so the listener receives null if it has already been
        // collected.
        val mainActivity = weakActivity?.get()
        // 查询是否有存货的订单
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
            PurchaseQueryListener(
                roleName, server, gamePrice, productName, gameProductId,
                gameOrderId, gamePriceCurrencyCode, callbackUrl, extend, skuDetails, mainActivity
            )
        )
    }

    @Keep
    @JvmStatic
    fun pay(
        activity: Activity, gamePrice: String, gamePriceCurrencyCode: String,
        gameProductId: String, gameOrderId: String, roleName: String, server: String,
        productName: String, callbackUrl: String, extend: String
    ) {

        // Only forwards every argument, in the same order, to WolfActivity.startPay; no check or
        // caching happens here.
        WolfActivity.startPay(
            activity, gamePrice, gamePriceCurrencyCode,
            gameProductId, gameOrderId, roleName, server, productName, callbackUrl, extend
        )
    }

    /**
     * @param gameProductId 游戏后台配置的商品ID, 与谷歌商店的产品ID对应
     */
    @Keep
    @JvmStatic
    fun googlePay(
        activity: Activity, gamePrice: String, gamePriceCurrencyCode: String,
        gameProductId: String, gameOrderId: String, roleName: String, server: String,
        productName: String, callbackUrl: String, extend: String
    ) {
        // isFastClick returns true on a repeated tap, and the call is then dropped with no toast
        // and no listener call.
        if (DensityUtils.isFastClick()) return
        try {
            // productIdList must already hold the server mapping. If it is null or has no matching
            // game_product_id, this throws and the catch below prints it and toasts its message.
            val productIdBean = productIdList?.firstOrNull { it.game_product_id == gameProductId }
                ?: throw Exception("game product ($gameProductId) id maybe invalid")

            // Needs a cached SkuDetails whose sku equals the mapped Google product id. Without it
            // the call ends here after printing the stack trace and toasting the message.
            val skuDetails =
                skuDetailsList?.firstOrNull { it.sku == productIdBean.google_product_id }
                    ?: throw Exception(
                        "skuDetails没有匹配到... (productIdBean:$productIdBean " +
                                "skuDetailsList:${skuDetailsList})"
                    )

            // The activity is stored only after both lookups succeed, so a failed call leaves the
            // earlier activity in place.
            weakActivity = WeakReference(activity)
            // Example: gameProductId g1 mapped to google_product_id p1, with a cached SkuDetails
            // whose sku is p1, reaches this call with that SkuDetails.
            createPayOrder(
                gameOrderId, gameProductId, gamePrice, gamePriceCurrencyCode, roleName, server,
                productName, callbackUrl, extend, skuDetails
            )
        } catch (e: Exception) {
            // Errors here never reach the PayListener; the user sees only the exception message.
            e.printStackTrace()
            ToastUtils.show(activity, e.message)
        }
    }

    var weakActivity: WeakReference<Activity>? = null

    /**
     * Passes every argument straight to queryPurchases; no server order is created at this step.
     */
    private fun createPayOrder(
        gameOrderId: String, gameProductId: String, gamePrice: String,
        gamePriceCurrencyCode: String, roleName: String, server: String, productName: String,
        callbackUrl: String, extend: String, skuDetails: SkuDetails
    ) {
        queryPurchases(
            gameOrderId, gameProductId, gamePrice, gamePriceCurrencyCode, roleName, server,
            productName, callbackUrl, extend, skuDetails
        )
    }

    /**
     * Does nothing when skuDetails is null or the stored activity is gone, with no toast or
     * listener call in either case. fsNumber is sent as both profile id and account id;
     * requestServerDeliverProduct later reads it back from the purchase's account identifiers.
     */
    internal fun startPay(skuDetails: SkuDetails?, fsNumber: String) {
        if (skuDetails != null) {
            val mainActivity = weakActivity?.get()
            if (mainActivity != null) {
                val flowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedProfileId(
                        fsNumber
                    ).setObfuscatedAccountId(fsNumber).build()

                // 支付
                billingClient.launchBillingFlow(mainActivity, flowParams)


                // payEventValue is filled once launchBillingFlow returns, not after a purchase
                // succeeds. Example: priceAmountMicros 4990000 gives af_revenue 4.99.
                val priceAmountMicros = skuDetails.priceAmountMicros
                payEventValue.apply {
                    this["af_revenue"] = priceAmountMicros.toFloat() / 1000000
                    AnalyticsTracker.debugLog("mapString: $this")
                    this["af_currency"] = skuDetails.priceCurrencyCode
                    this["af_quantity"] = 1
                    this["af_content_id"] = skuDetails.sku
                }
            }
        }
    }

    /**
     * Shared map overwritten by each startPay; this object never clears it, so its keys persist
     * between calls.
     */
    internal val payEventValue = HashMap<String, Any>()

    @Keep
    @JvmStatic
    fun otherPay(
        activity: Activity, gamePrice: String, gamePriceCurrencyCode: String,
        gameProductId: String, gameOrderId: String, roleName: String, server: String,
        productName: String, callbackUrl: String, extend: String
    ) {
        // Same fast-click guard as googlePay.
        if (DensityUtils.isFastClick()) return
        try {
            // Needs only the product mapping, not SkuDetails; the mapped Google product id goes
            // into a server order instead of a Play billing flow.
            val productIdBean = productIdList?.firstOrNull { it.game_product_id == gameProductId }
                ?: throw Exception("game product ($gameProductId) id maybe invalid")

            // As in googlePay, the activity is stored only when the lookup succeeds.
            weakActivity = WeakReference(activity)
            createOtherPayOrder(
                gameOrderId, gamePrice, gamePriceCurrencyCode, roleName, server, productName,
                callbackUrl, extend, productIdBean.google_product_id
            )
        } catch (e: Exception) {
            // As in googlePay, the only feedback on failure is the toasted message.
            e.printStackTrace()
            ToastUtils.show(activity, e.message)
        }
    }


    private fun createOtherPayOrder(
        gameOrderId: String, gamePrice: String, gamePriceCurrencyCode: String,
        roleName: String, server: String, productName: String,
        callbackUrl: String, extend: String, googleProductId: String
    ) {
        // Read before the request, so PayOrderCallback gets null if the activity is already gone.
        val mainActivity = weakActivity?.get()
        // The server creates the order from these fields; PayOrderCallback receives the activity,
        // the role fields and googleProductId to act on the reply.
        HttpApi.createPayOrder(
            gameOrderId, gamePrice, gamePriceCurrencyCode, roleName, server,
            productName, callbackUrl, extend,
            googleProductId,
            PayOrderCallback(
                mainActivity,
                server, roleName, productName, gamePrice, googleProductId
            )
        )
    }

    /**
     * Only the first sku of the purchase is looked up; first() throws NoSuchElementException if
     * the purchase has no skus.
     */
    internal fun handleConsumablePurchaseAsync(purchase: Purchase) {
        // 消耗一次性商品
        val productId = purchase.skus.first()
        // 查找对应的商品信息
        val productBean = ProductReporter.getProductBean(productId)
        val json = JSONObject()
        json.put("order_id", productBean?.orderId)
        json.put("price", productBean?.price)
        json.put("price_currency_code", productBean?.priceCurrencyCode)

        // Consuming by purchase token lets the same item be bought again; ConsumeCallback receives
        // the possibly null productBean and the purchase.
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
        billingClient.consumeAsync(
            consumeParams.build(),
            ConsumeCallback(productBean, purchase)
        )
    }

    /**
     * 游戏角色数据上传
     * @param roleName  角色名
     * @param roleId  角色id
     * @param roleVocation  角色职业
     * @param serverName  服务器名
     * @param serverId  服务器id
     * @param roleLevel  等级
     * @param vipLevel  VIP等级
     * @param groupName  帮派名
     * @param totalRecharge  总充值
     */
    @Keep
    @JvmStatic
    fun roleUpdate(
        roleName: String, roleId: String, roleVocation: String, serverName: String,
        serverId: String, roleLevel: String, vipLevel: String, groupName: String,
        totalRecharge: String
    ) {
        // game_id, slug and time are read afresh on each call; the same map goes to
        // AnalyticsTracker and, as JSON, to cpEvent.
        val eventParams: HashMap<String, String> = hashMapOf(
            "game_id" to game_Id,
            "slug" to slug,
            "time" to time,
            "role_name" to roleName,
            "role_level" to roleLevel,
            "vip_level" to vipLevel,
            "group_name" to groupName,
            "total_charge" to totalRecharge,
            "role_name" to roleName,
            "role_id" to roleId,
            "server_id" to serverId,
            "server_name" to serverName,
            "role_vocation" to roleVocation
        )

        AnalyticsTracker.logEvent(app, "role_update", eventParams)
        val cpEventJson: String = JSONObject(eventParams).toString()
        cpEvent("role_update", cpEventJson)

        // 缓存服务器ID和角色ID
        this.serverIdCache = serverId
        // These two caches are the only state roleUpdate changes; the level-up upload that follows
        // uses serverName as its server argument.
        this.roleIdCache = roleId

        // 上传用户角色升级数据
        uploadGamePlayerLevelUp(roleName, serverName, roleLevel)
    }

    /**
     * 游戏角色信息上传
     * @param roleName 角色名
     * @param server 服务器名
     * @param role_id 角色id
     * @param server_id 服务器id
     */
    @Keep
    @JvmStatic
    fun uploadGamePlayerInfo(
        roleName: String, server: String, role_id: String, server_id: String
    ) {
        // Server call only: no analytics event is logged and no cache is updated.
        HttpApi.createRole(roleName, server, role_id, server_id, HttpApi.EMPTY_CALLBACK)
    }

    /**
     * 游戏用户等级上升发送数据上传
     * @param roleName 角色名
     * @param server 服务器名
     * @param level 等级
     */
    @Keep
    @JvmStatic
    fun uploadGamePlayerLevelUp(roleName: String, server: String, level: String) {
        // Reports only level 1 and levels whose text ends in 0: 1, 10 and 20 are sent, while 11
        // and 25 are skipped. The test works on the string, so 100 is sent and 01 is not.
        if (level.endsWith("0") || level == "1") {
            HttpApi.getRoleLevel(roleName, server, level, HttpApi.EMPTY_CALLBACK)
            AnalyticsTracker.logEvent(
                context = app,
                name = "af_level_achieved",
                values = hashMapOf("af_level" to level)
            )
        }
    }

    /**
     * 拉单
     */
    internal fun actionQueryPurchases() {
        // 查询是否有存货的订单
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, PendingPurchaseListener)
    }

    @JvmStatic
    fun setUserListener(loginListener: LoginListener?) {
        // Replaces any earlier listener; passing null clears it, so logout then notifies nobody.
        this.loginListener = loginListener
    }

    private var loginListener: LoginListener? = null
    private var payListener: PayListener? = null
    lateinit var firebaseAnalytics: FirebaseAnalytics

    @JvmStatic
    fun setPayListener(payListener: PayListener?) {
        // Replaces any earlier listener; getPayListener returns whatever was last set, which may
        // be null.
        this.payListener = payListener
    }

    @JvmStatic
    internal fun getPayListener() = payListener

    @JvmStatic
    internal fun getUserListener() = loginListener

    /**
     * The reply is handled by PayBottomMsgCallback; nothing is stored here.
     */
    internal fun queryPayBottomMsg() {
        // The call takes the game slug (sent as game_slug), not the game id.
        HttpApi.getMoneySetInfo(slug, PayBottomMsgCallback())
    }

    /**
     * skuType defaults to INAPP; all skus go in one request, and the reply goes to
     * SkuDetailsListener.
     */
    internal fun querySkuDetailsAsync(
        skuList: List<String>,
        skuType: String = BillingClient.SkuType.INAPP
    ) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList)
            .setType(skuType).build()

        billingClient.querySkuDetailsAsync(params, SkuDetailsListener)
    }

    /**
     * @param roleName 角色名
     * @param serverName 服务器名
     * @param serverId 服务器Id
     * @param roleId 角色Id
     * @param price 价格
     * @param productName 产品名
     * @param productId 产品id
     */
    @JvmStatic
    fun calltoPayInternal(
        roleName: String, serverName: String, serverId: String,
        roleId: String, price: String, productName: String, productId: String
    ) {

        // Carries the same fields as inAppPay, with game_id, slug and time read at call time.
        val eventParams: HashMap<String, String> = hashMapOf(
            "game_id" to game_Id,
            "slug" to slug,
            "time" to time,
            "role_name" to roleName,
            "role_id" to roleId,
            "server_id" to serverId,
            "server_name" to serverName,
            "fs_value" to price,
            "props_name" to productName,
            "product_id" to productId
        )
        AnalyticsTracker.logEvent(app, "calltopay", eventParams)
        val cpEventJson: String = JSONObject(eventParams).toString()
        cpEvent("calltopay", cpEventJson)

        // Unlike inAppPay, this also keeps the role and product details in SessionStore.
        SessionStore.saveRoleInfo(
           roleName, serverName, serverId, roleId, price, productName, productId
        )
    }

    /**
     * @param roleName 角色名
     * @param serverName 服务器名
     * @param serverId 服务器Id
     * @param roleId 角色Id
     * @param price 价格
     * @param productName 产品名
     * @param productId 产品id
     */
    @Keep
    @JvmStatic
    fun inAppPay(
        roleName: String, serverName: String, serverId: String,
        roleId: String, price: String, productName: String, productId: String
    ) {
        val eventParams: HashMap<String, String> = hashMapOf(
            "game_id" to game_Id,
            "slug" to slug,
            "time" to time,
            "role_name" to roleName,
            "role_id" to roleId,
            "server_id" to serverId,
            "server_name" to serverName,
            "fs_value" to price,
            "props_name" to productName,
            "product_id" to productId
        )
        // inAppPay only reports; unlike calltoPayInternal it saves nothing.
        AnalyticsTracker.logEvent(app, "inapppay", eventParams)
        val cpEventJson: String = JSONObject(eventParams).toString()
        cpEvent("inapppay", cpEventJson)
    }

    /**
     * 请求服务器发货
     */
    internal fun requestServerDeliverProduct(purchase: Purchase) {
        Log.d("LOG_ARCTIC_OVERSEA_SDK", "requestServerDeliverProduct called")
        val activity = weakActivity?.get()
        // Falls back to an empty string when the purchase has no account identifiers, whereas
        // isPurchaseValid passes null in that case.
        val fsNumber = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
        // The activity may be null if it has been collected; DeliverCallback receives it as it is.
        HttpApi.verifyGoogleOrderState(purchase, fsNumber, DeliverCallback(activity))
    }

    internal fun isPurchaseValid(purchase: Purchase) {
        Log.d("LOG_ARCTIC_OVERSEA_SDK", "isPurchaseValid called")
        val activity = weakActivity?.get()
        // 验证谷歌支付状态
        val fsNumber = purchase.accountIdentifiers?.obfuscatedProfileId
        // The verification result goes to PurchaseValidationCallback together with the purchase
        // and the possibly null fsNumber.
        HttpApi.verifyGooglePayState(
            purchase,
            fsNumber,
            PurchaseValidationCallback(activity, purchase, fsNumber)
        )
    }

    /**
     * Java callers reach it through getSkuChildList; null until something assigns it.
     */
    internal var skuChildList: List<SkuChild>? = null

    @JvmStatic
    fun getSkuChildList(): List<SkuChild>? = skuChildList

    private fun initOkGoConfig(application: Application) {
        val builder = OkHttpClient.Builder()
        //log相关
        val loggingInterceptor = HttpLoggingInterceptor("HttpManagerOkGo")
        // OkHttp runs application interceptors in the order they are added, so HttpInterceptor
        // sees each request before the logging interceptor does.
        builder.addInterceptor(HttpInterceptor())
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BASIC)       //设置日志拦截等级
        loggingInterceptor.setColorLevel(Level.INFO)
        // cookie支持
        builder.cookieJar(CookieJarImpl(SPCookieStore(application)))
        builder.addInterceptor(loggingInterceptor)
        // Read, write and connect timeouts are each 20 seconds.
        builder.readTimeout(20000, TimeUnit.MILLISECONDS)
        builder.writeTimeout(20000, TimeUnit.MILLISECONDS)
        builder.connectTimeout(20000, TimeUnit.MILLISECONDS)

        //调用初始化方法, 并添加全局公共头
        OkGo.getInstance()
            .init(application)
            .setOkHttpClient(builder.build())
            .addCommonHeaders(HttpHeaders("Accept", "application/json"))
            .addCommonHeaders(
                HttpHeaders(
                    "Info",
                    DensityUtils.encode(
                        DeviceUtils.getDeviceInfoJson(application),
                        "UTF-8"
                    )
                )
            )
            .addCommonHeaders(HttpHeaders("Authorization", ""))
            .setRetryCount(0) //全局超时重试次数
    }

    private fun initAppsFlyerConfig(application: Application) {
        val conversionDataListener: AppsFlyerConversionListener =
            AppsFlyerListener()
        // key stays empty if reading afconf.ini fails; the exception is dropped and initialization
        // still goes ahead with that key.
        var key = ""

        try {
            key = ToastUtils.readConfig(application, "afconf.ini", "AF_DEV_KEY")
        } catch(e:Exception) {}

        // Logs only whether a key was found, not the key itself.
        Log.d("AF_Start", "dev key loaded: " + key.isNotEmpty())
        val afInstance = AppsFlyerLib.getInstance()

        //设置用户id
        if ((AppsFlyerProperties.getInstance().getString("AppUserId") ?: "").isEmpty()) {
            // A customer user id is set from the device only when none is stored under AppUserId,
            // so an existing id is kept.
            afInstance.setCustomerUserId(
                DeviceUtils.getUniqueId(
                    application
                )
            )
        }
        AppsFlyerLib.getInstance().setCollectIMEI(false)

        // init runs before start; AppsFlyerLaunchListener receives the result of start.
        afInstance.init(key, conversionDataListener, application)
        afInstance.start(application, key, AppsFlyerLaunchListener())
    }
}
