/*
 * Hands startup to the launcher library before anything else runs, then brings up the game SDK
 * once the Application exists.
 */
package my.alvinex.example;

import android.app.Application;
import android.content.Context;

import com.dordanor.oversea.WolfSdk;

import my.alvinex.common.update.WZPatcherHelper;

/**
 * The example game's Application. The launcher library's bootstrap runs as the base context is
 * attached: CPU ABI, the update engines re-initialised with this context, the real Application
 * (here the plain one) created and attached. Then the game SDK is initialised with the game's id.
 */
public class ExampleApplication extends Application {
    public static final String GAME_ID = "1001";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs only after super.attachBaseContext, so the base context is already set when the
        // helper reads it.
        WZPatcherHelper.attachBaseContext(this, Application.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WZPatcherHelper.onCreate();
        // The helper's onCreate runs first; the SDK then gets this Application and GAME_ID.
        WolfSdk.sdkInitialize(this, GAME_ID);
    }
}
