/*
 * Bridges the launcher's Unity-facing activity to the game SDK. initOnCreate must run first: it
 * starts the SDK with this activity and registers the listeners that turn SDK results into the
 * launcher's send*Callback calls. The other overrides then forward Unity's requests. They parse
 * the JSON strings Unity passes and read absent keys as empty strings.
 */
package my.alvinex.example;

import android.util.Log;

import com.dordanor.oversea.WolfSdk;
import com.dordanor.oversea.http.bean.LoginResult;
import com.dordanor.oversea.listener.LoginListener;

import org.json.JSONException;
import org.json.JSONObject;

import my.alvinex.common.MainActivityBase;
import my.alvinex.common.def.AndroidInfo;

/**
 * The example game's Unity activity. Its account, payment and role calls go to the game SDK
 * (WolfSdk); the SDK's login, logout and pay results go back to Unity through the launcher's
 * callbacks.
 * pay(payInfo): JSON with gamePrice, gamePriceCurrencyCode, gameProductId, gameOrderId, roleName,
 * server, productName, callbackUrl, extend.
 * submitExtendData(info): JSON with roleName, roleId, serverName, serverId and, for a role update,
 * roleVocation, roleLevel, vipLevel, groupName, totalRecharge; type "createRole" reports a new role.
 */
public class ExampleGameActivity extends MainActivityBase {
    private static final String TAG = "ExampleGame";

    @Override
    public void initOnCreate() {
        WolfSdk.onCreate(this);
        WolfSdk.setUserListener(new LoginListener() {
            @Override
            public void loginSuccess(LoginResult.DataBean data) {
                // If a put fails, the error is logged and the callback still goes out, holding
                // only the keys put before the failure.
                JSONObject login = new JSONObject();
                try {
                    login.put("userid", data.id).put("Token", data.token).put("account", data.account);
                } catch (JSONException e) {
                    Log.e(TAG, "login data", e);
                }
                sendLoginCallback(login.toString());
            }

            @Override
            public void loginFail(String message) {
                // A failed login sends nothing to Unity; it is only logged.
                Log.i(TAG, "login failed: " + message);
            }

            @Override
            public void logout() {
                // A logout from the SDK side reaches Unity with an empty payload.
                sendLogoutCallback("");
            }
        });
        // Every result this listener receives reaches Unity as "success"; the listener gets no
        // details to pass on.
        WolfSdk.setPayListener(() -> sendPayCallback("success"));
    }

    @Override
    public void login() {
        WolfSdk.login(this);
    }

    /**
     * The info string is not read; both overloads open the same SDK login.
     */
    @Override
    public void login(String info) {
        WolfSdk.login(this);
    }

    @Override
    public void pay(String payInfo) {
        try {
            // optString gives "" for a missing key, so only an unparsable payInfo lands in the
            // catch, and then no pay starts.
            JSONObject p = new JSONObject(payInfo);
            WolfSdk.pay(this, p.optString("gamePrice"), p.optString("gamePriceCurrencyCode"),
                    p.optString("gameProductId"), p.optString("gameOrderId"), p.optString("roleName"),
                    p.optString("server"), p.optString("productName"), p.optString("callbackUrl"),
                    p.optString("extend"));
        } catch (JSONException e) {
            Log.e(TAG, "pay " + payInfo, e);
        }
    }

    @Override
    public void submitExtendData(String info) {
        try {
            JSONObject r = new JSONObject(info);
            // type chooses the SDK call: "createRole" reports a new role with four fields, while
            // any other or absent type sends the full role update.
            if ("createRole".equals(r.optString("type"))) {
                WolfSdk.uploadGamePlayerInfo(r.optString("roleName"), r.optString("serverName"),
                        r.optString("roleId"), r.optString("serverId"));
            } else {
                WolfSdk.roleUpdate(r.optString("roleName"), r.optString("roleId"), r.optString("roleVocation"),
                        r.optString("serverName"), r.optString("serverId"), r.optString("roleLevel"),
                        r.optString("vipLevel"), r.optString("groupName"), r.optString("totalRecharge"));
            }
        } catch (JSONException e) {
            Log.e(TAG, "submitExtendData " + info, e);
        }
    }

    @Override
    public void changeAccount() {
        // The order ends the current account before a new login is asked for.
        WolfSdk.logout();
        WolfSdk.login(this);
    }

    @Override
    public void logoutAccount() {
        WolfSdk.logout();
    }

    @Override
    public void logout() {
        WolfSdk.logout();
    }

    @Override
    public int getApkChannelID() {
        // Both ids come from AndroidInfo's static fields.
        return AndroidInfo.ChannelID;
    }

    @Override
    public int getApkPlatformID() {
        return AndroidInfo.PlatformID;
    }
}
