package my.alvinex.example;

import android.app.Application;
import android.content.Context;

import my.alvinex.common.update.WZPatcherHelper;

/**
 * The example game's Application. The launcher library's bootstrap runs as the base context is
 * attached: CPU ABI, the update engines re-initialised with this context, the real Application
 * (here the plain one) created and attached.
 */
public class ExampleApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        WZPatcherHelper.attachBaseContext(this, Application.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WZPatcherHelper.onCreate();
    }
}
