/*
 * Resets the launcher's static state between tests. It stops update threads and the splash thread,
 * clears the window manager, nulls the HotUpdateMgr and UpdateWndMgr singletons, and empties the
 * UnityPlayer message record.
 */
package my.alvinex.common;

import static org.robolectric.util.ReflectionHelpers.setStaticField;

import my.alvinex.common.game.UnityGame;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.thread.UpdateThreads;

import com.unity3d.player.UnityPlayer;

/** The launcher's singletons a previous test in this JVM may have left set, made fresh. */
public class LauncherState {
    public static void reset() {
        // Update threads are interrupted first, before the fields they use are cleared.
        UpdateThreads.interruptAllThreads();
        UpdateWndMgr.getInstance().StopUnitySplashThread();
        UpdateWndMgr.getInstance().Clear();
        // These are private static fields, so they are set through reflection.
        setStaticField(HotUpdateMgr.class, "instance", null);
        setStaticField(HotUpdateMgr.class, "mActivity", null);
        setStaticField(UpdateWndMgr.class, "instance", null);
        HotEngine.clear();
        HotUpdateMgr.relativeLayout = null;
        HotUpdateMgr.mHandler = null;
        UnityGame.OpenUntiy = false;
        UnityPlayer.sentMessages.clear();
    }
}
