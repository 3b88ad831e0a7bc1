/*
 * Starts the launcher's update flow once the base activity lets the game in, pointing it at the
 * server a system property names.
 */
package my.alvinex.example;

import my.alvinex.common.FirstActivityBase;
import my.alvinex.common.update.HotUpdateMgr;

/**
 * The example game's first activity: once the permission gate passes, the startup update runs
 * against the update server (CDN) and hands over to {@link ExampleGameActivity}.
 */
public class ExampleLauncherActivity extends FirstActivityBase {

    /** System property holding the folder URL of the update server, e.g. http://127.0.0.1:PORT/ */
    public static final String CDN_URL = "example.cdn.url";

    @Override
    public void EnterGame() {
        // System.getProperty returns null when the property is unset, and Init receives that null;
        // ExampleRun sets the property before building this activity.
        HotUpdateMgr.getInstance().Init(this, ExampleGameActivity.class, System.getProperty(CDN_URL));
    }
}
