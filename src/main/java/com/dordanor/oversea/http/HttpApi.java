/*
 * Sends the SDK's account, role, payment and Google Play purchase requests to fixed backend URLs
 * through OkGo, with one static method per endpoint. Each method builds its request when called
 * and hands the parsed bean to the caller's HttpCallback once OkGo's asynchronous execute
 * finishes. Most requests read the Authorization header from WolfSdk's stored token at call time,
 * so a login step that stores the token must run before they are sent. The shared state is that
 * token: logout clears it, and createPayOrder adds a signature over its sorted parameters.
 */
package com.dordanor.oversea.http;

import com.android.billingclient.api.Purchase;
import com.dordanor.oversea.WolfSdk;
import com.dordanor.oversea.http.bean.BindEmailDate;
import com.dordanor.oversea.http.bean.LoginResult;
import com.dordanor.oversea.http.bean.PayBottomMsgBean;
import com.dordanor.oversea.http.bean.PayOrderBean;
import com.dordanor.oversea.http.bean.ProductIdListBean;
import com.dordanor.oversea.http.bean.RegiestBackBean;
import com.dordanor.oversea.http.bean.ResponeBaseBean;
import com.dordanor.oversea.http.bean.SdkStatusBean;
import com.dordanor.oversea.http.bean.YKRegiestResult;
import com.dordanor.oversea.http.HttpCallback;
import com.dordanor.oversea.utils.DensityUtils;
import com.lzy.okgo.OkGo;

import java.util.TreeMap;

public class HttpApi {

    /**
     * No-op callback for callers that send a request and ignore the outcome; both errors and
     * responses are discarded.
     */
    public static final HttpCallback<ResponeBaseBean> EMPTY_CALLBACK = new HttpCallback<ResponeBaseBean>() {
        @Override
        public void onError(String msg, int statusCode) {
        }

        @Override
        public void onSuccess(ResponeBaseBean responeBaseBean) {
            // Do nothing
        }
    };


    //注册
    public static void createUser(String account, String password, String password_confirmation,
                                  HttpCallback<RegiestBackBean> callback) {
        // The tag is the URL itself, so OkGo can cancel pending registration requests by that same
        // tag.
        OkGo.<RegiestBackBean>post("https://api.sdkhost.example/ghlctxzg/user")
                .tag("https://api.sdkhost.example/ghlctxzg/user")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("account", account)
                .params("password", password)
                .params("password_confirmation", password_confirmation).execute(callback);
    }

    //创建角色
    public static void createRole(String role_name, String server, String role_id, String server_id,
                                  HttpCallback<ResponeBaseBean> callback) {
        // The token is read from preferences each time, so an empty or stale token is sent exactly
        // as stored.
        OkGo.<ResponeBaseBean>post("https://api.sdkhost.example/ghlctxzg/role/create")
                .tag("https://api.sdkhost.example/ghlctxzg/role/create")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("role_name", role_name)
                .params("server", server)
                .params("role_id", role_id)
                .params("server_id", server_id).execute(callback);
    }

    public static void createPayOrder(String game_cp_num,
                                      String fs_value,
                                      String currency_code,
                                      String role_name,
                                      String server,
                                      String props_name,
                                      String callback_url,
                                      String extend_data,
                                      String product_id,
                                      HttpCallback<PayOrderBean> callback) {
        // TreeMap keeps keys in ascending order, which gives the signature a fixed input order no
        // matter the order of the puts below. The game_cp_num argument is sent under the key
        // game_fs_num.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("game_fs_num", game_cp_num);
        params.put("fs_value", fs_value);
        params.put("role_name", role_name);
        params.put("server", server);
        params.put("props_name", props_name);
        params.put("callback_url", callback_url);
        params.put("extend_data", extend_data);
        // 货币代码仅在非空白时上传
        if (currency_code != null && !currency_code.isEmpty() && !currency_code.trim().isEmpty()) {
            // Null, empty and whitespace-only codes are all skipped; for example "  " trims to ""
            // and leaves price_currency_code out of both the signed data and the body.
            params.put("price_currency_code", currency_code);
        }
        // A null product id becomes "", so google_product_id is always present in the signed set.
        params.put("google_product_id", product_id == null ? "" : product_id);
        // 按键名排序后的参数签名
        String sign = DensityUtils.generateSign(params);
        // The sign is added only after signing, so it is not part of its own input; any parameter
        // added after this line would be sent but not signed.
        params.put("sign", sign);
        com.lzy.okgo.model.HttpParams body = new com.lzy.okgo.model.HttpParams();
        // Copies the sorted map, including sign, into OkGo's form parameters in key order.
        for (String key:params.keySet())
            body.put(key, params.get(key));

        // Sends the signed parameters with the user token; the PayOrderBean result arrives through
        // the callback.
        OkGo.<PayOrderBean>post("https://api.sdkhost.example/ghlctxzg/google/jzac")
                .tag("https://api.sdkhost.example/ghlctxzg/google/jzac")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params(body).execute(callback);
    }

    //账号登录
    public static void userLogin(String account, String password, HttpCallback<LoginResult> callback) {
        // Login sends no Authorization header and retries up to 10 times.
        OkGo.<LoginResult>post("https://api.sdkhost.example/ghlctxzg/user_login")
                .tag("https://api.sdkhost.example/ghlctxzg/user_login")
                .params("username", account)
                .params("password", password).retryCount(10).execute(callback);
    }

    //检查服务器
    public static void helloWorld(String param, HttpCallback<SdkStatusBean> callback) {
        // Sends a single free-form param with the current token; the server status comes back as
        // an SdkStatusBean.
        OkGo.<SdkStatusBean>post("https://api.sdkhost.example/ghlctxzg/hello/world")
                .tag("https://api.sdkhost.example/ghlctxzg/hello/world")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("param", param).execute(callback);
    }

    /**
     * 获取用户账户相关信息
     */
    public static void getUserAccount(HttpCallback<YKRegiestResult> callback) {
        // GET with only the token header; the user is identified by the token alone.
        OkGo.<YKRegiestResult>get("https://api.sdkhost.example/ghlctxzg/user/account")
                .tag("https://api.sdkhost.example/ghlctxzg/user/account")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .execute(callback);
    }

    /**
     * 获取用户信息
     */
    public static void getUserInfo(HttpCallback<LoginResult> callback) {
        // No tag is set here, so this request cannot be cancelled by tag like the others.
        OkGo.<LoginResult>get("https://api.sdkhost.example/ghlctxzg/info")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .execute(callback);
    }

    /**
     * 用户登出
     */
    public static void logout(HttpCallback<ResponeBaseBean> callback) {
        // The header value is captured while the request is built, so the request still carries
        // the old token even though it is cleared right after.
        OkGo.<ResponeBaseBean>get("https://api.sdkhost.example/ghlctxzg/logout")
                .tag("https://api.sdkhost.example/ghlctxzg/logout")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .execute(callback);
        // The local token is cleared as soon as the request is queued, whatever the server
        // answers, so later token-based calls send an empty header.
        WolfSdk.INSTANCE.getPreferences().setToken("");
    }

    /**
     * 绑定邮箱
     */
    public static void bindEmail(String value, HttpCallback<ResponeBaseBean> callback) {

        // Retries up to 5 times; the email is sent with the current token, so it binds to the
        // logged-in account.
        OkGo.<ResponeBaseBean>post("https://api.sdkhost.example/ghlctxzg/email/bind")
                .tag("https://api.sdkhost.example/ghlctxzg/email/bind")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("email", value)
                .retryCount(5)
                .execute(callback);
    }

    /**
     * 通过邮箱地址重置密码
     */
    public static void resetPassword(String value, HttpCallback<ResponeBaseBean> callback) {
        // Sends no token, so a reset can be requested without logging in.
        OkGo.<ResponeBaseBean>post("https://api.sdkhost.example/ghlctxzg/email/reset/password")
                .tag("https://api.sdkhost.example/ghlctxzg/email/reset/password")
                .params("email", value)
                .execute(callback);
    }

    /**
     * 检查游戏账号和邮箱地址是否正确
     */
    public static void checkEmailResetGid(String username, HttpCallback<BindEmailDate> callback) {
        // Uses a separate account host and sends the game id from preferences along with the
        // username.
        OkGo.<BindEmailDate>post("https://api.accounthost.example/yszs/reset/email_check_gid")
                .tag("https://api.accounthost.example/yszs/reset/email_check_gid")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("username", username)
                .params("game_id", WolfSdk.INSTANCE.getPreferences().getGameId())
                .execute(callback);
    }

    /**
     * 从服务器拉取用户充值设置信息
     */
    public static void getMoneySetInfo(String slug,HttpCallback<PayBottomMsgBean> callback) {
        // No tag is set; slug is sent as game_slug and the request retries up to 10 times.
        OkGo.<PayBottomMsgBean>get("https://api.sdkhost.example/ghlctxzg/get_user_money_set_info")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("game_slug",slug)
                .retryCount(10)
                .execute(callback);
    }


    /**
     * 获取谷歌支付商品ID列表
     */
    public static void getGoogleProducts(HttpCallback<ProductIdListBean> callback) {
        // No token is sent. The network is tried first and the cached response is used only if the
        // request fails; the cache lasts 1000 × 60 × 60 × 24 = 86,400,000 ms, or one day, and the
        // request retries up to 20 times.
        OkGo.<ProductIdListBean>get("https://api.sdkhost.example/ghlctxzg/google/product")
                .tag("https://api.sdkhost.example/ghlctxzg/google/product")
                .cacheMode(com.lzy.okgo.cache.CacheMode.REQUEST_FAILED_READ_CACHE)
                .cacheTime(1000L * 60 * 60 * 24)
                .retryCount(20)
                .execute(callback);
    }

    /**
     * 校验GooglePay状态
     */
    public static void verifyGooglePayState(Purchase purchase, String outTradeNo, HttpCallback<ResponeBaseBean> callback) {
        // Only the first SKU of the purchase is sent, so the purchase must list at least one SKU
        // or get(0) throws. The package name comes from the running app.
        OkGo.<ResponeBaseBean>post("https://api.sdkhost.example/ghlctxzg/google/pay/state")
                .tag("https://api.sdkhost.example/ghlctxzg/google/pay/state")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("package_name", WolfSdk.INSTANCE.getApp().getPackageName())
                .params("product_id", purchase.getSkus().get(0))
                .params("token", purchase.getPurchaseToken())
                .params("order_number", outTradeNo)
                .retryCount(10)
                .execute(callback);
    }


    /**
     * 校验GooglePay订单
     */
    public static void verifyGoogleOrderState(Purchase purchase, String outTradeNo, HttpCallback<ResponeBaseBean> callback) {
        // Sends the same fields as verifyGooglePayState but to the order-state endpoint, again
        // with only the first SKU and up to 10 retries.
        OkGo.<ResponeBaseBean>post("https://api.sdkhost.example/ghlctxzg/google/order/state")
                .tag("https://api.sdkhost.example/ghlctxzg/google/order/state")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("package_name", WolfSdk.INSTANCE.getApp().getPackageName())
                .params("product_id", purchase.getSkus().get(0))
                .params("token", purchase.getPurchaseToken())
                .params("order_number", outTradeNo)
                .retryCount(10)
                .execute(callback);
    }

    /**
     * 上报角色等级
     */
    public static void getRoleLevel(String role_name,
                                    String server,
                                    String level,
                                    HttpCallback<ResponeBaseBean> callback) {
        // Reports the level as a string together with role_name and server; the reply is a plain
        // base response.
        OkGo.<ResponeBaseBean>post("https://api.sdkhost.example/ghlctxzg/role/level")
                .tag("https://api.sdkhost.example/ghlctxzg/role/level")
                .headers("Authorization", WolfSdk.INSTANCE.getPreferences().getToken())
                .params("role_name", role_name)
                .params("server", server)
                .params("level", level)
                .execute(callback);
    }


}
