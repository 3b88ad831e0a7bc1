package my.alvinex.example;

import android.util.Log;

import my.alvinex.common.MainActivityBase;
import my.alvinex.common.def.AndroidInfo;

/**
 * The example game's Unity activity. The account and payment calls belong to the game SDK
 * (WolfSdk); the SDK issue wires them, until then they only log.
 */
public class ExampleGameActivity extends MainActivityBase {
    private static final String TAG = "ExampleGame";

    @Override
    public void initOnCreate() {
        Log.i(TAG, "initOnCreate");
    }

    @Override
    public void login() {
        Log.i(TAG, "login");
    }

    @Override
    public void login(String info) {
        Log.i(TAG, "login " + info);
    }

    @Override
    public void pay(String payInfo) {
        Log.i(TAG, "pay " + payInfo);
    }

    @Override
    public void submitExtendData(String info) {
        Log.i(TAG, "submitExtendData " + info);
    }

    @Override
    public void changeAccount() {
        Log.i(TAG, "changeAccount");
    }

    @Override
    public void logoutAccount() {
        Log.i(TAG, "logoutAccount");
    }

    @Override
    public void logout() {
        Log.i(TAG, "logout");
    }

    @Override
    public int getApkChannelID() {
        return AndroidInfo.ChannelID;
    }

    @Override
    public int getApkPlatformID() {
        return AndroidInfo.PlatformID;
    }
}
