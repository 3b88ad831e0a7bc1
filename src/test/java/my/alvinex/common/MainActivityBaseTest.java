/*
 * Tests ExampleGameActivity, the bridge that Unity calls into, set up as the launcher would leave
 * things: its loading overlay in HotUpdateMgr.relativeLayout, a local version config, and
 * GameResManager initialized. Calls into Unity are recorded in UnityPlayer.sentMessages as arrays
 * of target, method and payload, and lastMessage() reads the newest one. The tests cover overlay
 * removal, device queries, Excute dispatch by name, voice permission callbacks and asynchronous
 * file copy.
 */
package my.alvinex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import my.alvinex.common.base.UnityUpdate;
import my.alvinex.common.data.version.ApkVersionManager;
import my.alvinex.common.data.version.VBVersionManager;
import my.alvinex.common.data.version.base.VersionConfig;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.Values;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.update.manager.AssestEngine;
import my.alvinex.common.update.manager.GameResManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.example.ExampleGameActivity;
import my.alvinex.example.ExampleLauncherActivity;
import my.alvinex.example.ExampleRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** The Unity activity, the bridge Unity calls into, under the launcher's loading overlay. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBaseTest {
    private Application app;
    private ApkVersionManager versions;
    private ExampleGameActivity game;
    private View overlay;

    @Before
    public void setUp() {
        LauncherState.reset();
        // what the launcher leaves behind: its loading layout, the version config, First/Second unzipped
        app = RuntimeEnvironment.getApplication();
        // The layout is found by name through Values. Storing it in HotUpdateMgr.relativeLayout is
        // how the game activity finds the overlay it puts on top of UnityPlayer.
        overlay = HotUpdateMgr.relativeLayout = (RelativeLayout) LayoutInflater.from(app)
                .inflate(Values.getValue(app, "loadingwnd", Values.ValueType.layout), null);
        // The game activity is built only after the version manager, the config and the resource
        // manager are in place.
        versions = HotUpdateMgr.getInstance().apkVersionManager = new ApkVersionManager(app);
        versions.localVersion = new VersionConfig();
        versions.localVersion.unzipcount = 2;
        HotEngine.getInstance(GameResManager.class).init(app);
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
    }

    private static String[] lastMessage() {
        // The newest message comes last in sentMessages.
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }

    @Test
    public void bridgeAnswersUnityUnderTheOverlayUntilBothSidesFinish() throws Exception {
        assertTrue(overlay.getParent() instanceof UnityPlayer);
        // The back key shows the quit window instead of leaving.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, UpdateWndMgr.getInstance().quitGameWnd.getVisibility());
        // Unity's side reporting done is not enough to remove the overlay on its own.
        game.EnterUnity(0);
        assertNotNull("Unity is done, Android not yet", overlay.getParent());
        UnityUpdate.mHandler.sendEmptyMessage(93); // the end of the Android side's splash sweep
        ShadowLooper.idleMainLooper();
        assertNull(overlay.getParent());

        // The battery level is taken as sent, so level 40 of scale 100 gives 40. All three extras
        // are forwarded to Unity as JSON.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100).putExtra("temperature", 315));
        ShadowLooper.idleMainLooper();
        assertEquals(40, game.getBattery());
        assertArrayEquals(new String[]{"(Android_Callback)", "ACTION_BATTERY_CHANGED", "{\"intLevel\":40,\"intScale\":100,\"temperature\":315}"}, lastMessage());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The residue is availMem minus threshold: 3 GiB minus 1 GiB gives 2 GiB.
        memory.availMem = 3L << 30;
        memory.threshold = 1L << 30;
        ConfigurationInfo gl = new ConfigurationInfo();
        // The value is returned unchanged by GetDeviceConfigurationInfo.
        gl.reqGlEsVersion = 0x30002;
        // CheckProgress returns the pid of the running process with that name, here 4242.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other.game", 4242, null);
        shadowOf(game.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        shadowOf(game.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        shadowOf(game.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
        shadowOf(game.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(2L << 30, game.getMemoryLimitResidue());
        assertTrue(game.GetSystemeMemoryTotalSize() > 0);
        assertEquals(0x30002, game.GetDeviceConfigurationInfo());
        assertEquals(4242, game.CheckProgress("com.other.game"));
        // A connected Wi-Fi network gives 1.
        assertEquals(1, game.isWifiConnect());
        assertTrue(game.getStatusBarHeight() > 0);
        assertFalse(game.DisplayCutout());
        // The id is 32 upper-case hex digits.
        assertTrue(game.getAndroidID().matches("[0-9A-F]{32}"));
        assertEquals(Build.MODEL + Build.BRAND + Locale.getDefault().getLanguage(),
                game.getSystemModel() + game.getDeviceBrand() + game.getSystemLanguage());

        game.copyToClipBoard("code-42");
        assertEquals("code-42", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // The restart schedules an alarm whose PendingIntent relaunches the launcher, then kills
        // the app's own process.
        game.restartApplication();
        AlarmManager alarms = game.getSystemService(AlarmManager.class);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ExampleLauncherActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void excuteCallsAreDispatchedByName() throws Exception {
        // GetUseFrame reads this static directly.
        AndroidInfo.UnityUseFrame = 2;
        assertEquals(2, game.ExcuteInt("GetUseFrame"));
        // Unknown names give the type's default: 0 for int and an empty string for String.
        assertEquals(0, game.ExcuteInt("Unknown"));
        assertEquals(game.getAndroidID(), game.ExcuteString("getAndroidID"));
        assertEquals("", game.ExcuteString("Unknown"));
        // The login payload sent to Unity is also kept as the last login data.
        game.sendCallback("OnAndroidLoginSuccess", "{\"userid\":\"7\"}");
        assertEquals("{\"userid\":\"7\"}", game.ExcuteString("GetLastLoginData"));
        game.ExcuteVoid("ClearLastLoginData");
        assertEquals("", game.ExcuteString("GetLastLoginData"));
        // An empty command name is ignored without throwing.
        game.ExcuteVoid("");
        // Forcing the loading panel removes the overlay at once.
        game.ExcuteVoid("ForceAndroidLoadingPanel");
        assertNull(overlay.getParent());

        // an older local patch than the version Unity names: that version's assets are fetched in the background
        WZPatcherHelper.vbVersionManager = new VBVersionManager(app);
        // The asset URL comes from the server version's patchAssest_url, read from this JSON.
        versions.serverVersion = new VersionConfig(new JSONObject().put("resUrl", "http://127.0.0.1:9/").put("patchAssest_url", "assets.zip"));
        // The part after '#' is the version Unity names, and it becomes
        // AndroidInfo.WriteAssestVersion.
        game.ExcuteVoid("RunningIL2CPPBackdown#9.9");
        assertEquals("9.9", AndroidInfo.WriteAssestVersion);
        assertEquals(versions.serverVersion.patchAssest_url, HotEngine.getInstance(AssestEngine.class).httpUrl);
    }

    @Test
    public void permissionResultsGoToUnity() {
        // With false, the permission is only checked and never requested.
        assertFalse(game.checkVoicePermission(false));
        assertNull(shadowOf(game).getLastRequestedPermission());
        assertFalse(game.checkVoicePermission(true));
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Empty results count as a denial and send "-1".
        game.onRequestPermissionsResult(321, request.requestedPermissions, new int[0]); // interrupted: no results
        assertArrayEquals(new String[]{"(Android_Callback)", "OnVoicePermesionSuc", "-1"}, lastMessage());
        game.onRequestPermissionsResult(321, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{"(Android_Callback)", "OnVoicePermesionSuc", "-1"}, lastMessage());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(game.checkVoicePermission(true));
        // checkSHSelfPermission reports the actual grant state for each permission.
        assertEquals(PackageManager.PERMISSION_GRANTED, game.checkSHSelfPermission(Manifest.permission.RECORD_AUDIO));
        assertEquals(PackageManager.PERMISSION_DENIED, game.checkSHSelfPermission(Manifest.permission.READ_PHONE_STATE));

        // granted, but Android 10 and later refuse the phone id to the app: the id is made without it
        String id = game.getAndroidID();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The telephony manager refuses the phone id although the permission is granted, and the
        // id must stay the same.
        shadowOf(game.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals(id, game.getAndroidID());
    }

    @Test
    public void copyFileCopiesAGameAssetAndReportsItsSize() throws Exception {
        // Any directories missing from the target path are made by the copy, since its length is
        // checked afterwards.
        File target = new File(app.getFilesDir(), "copied/first.txt");
        game.copyFile(new JSONObject().put("SourcePath", "First/Data/first.txt").put("TargetPath", target.getPath()).toString());
        // The copy finishes off the main thread. idleUntil pumps the looper for up to 5000 ms
        // until the completion message is sent.
        assertTrue(ExampleRun.idleUntil(() -> UnityPlayer.sentMessages.size() == 1, 5000));
        assertTrue(target.length() > 0);
        assertArrayEquals(new String[]{"(Android_Callback)", "CopyFileComplete", String.valueOf(target.length())}, lastMessage());

        // A source asset that does not exist still sends CopyFileComplete, with a size of "0".
        game.copyFile(new JSONObject().put("SourcePath", "none.txt").put("TargetPath", target.getPath() + "2").toString());
        assertTrue(ExampleRun.idleUntil(() -> UnityPlayer.sentMessages.size() == 2, 5000));
        assertEquals("0", lastMessage()[2]);
    }
}
