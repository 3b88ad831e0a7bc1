/*
 * Drives UpdateApkManager under Robolectric from three starting points: HotUpdateMgr.isHotApk
 * seeing a newer server version, a direct checkUpdate call, and the game activity's onUpdateClick.
 * Each path ends in a DownloadManager request, which the test finds through ShadowDownloadManager.
 * The test then sets that request's status by hand to move the manager's polling along. setUp
 * builds the launcher and its loading layout before UpdateWndMgr and the engines are initialised
 * on it. The request field is shared with the After method, which fails any request still open.
 */
package my.alvinex.common.update.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.alvinex.common.LauncherState;
import my.alvinex.common.data.version.ApkVersionManager;
import my.alvinex.common.data.version.base.VersionConfig;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.Values;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.example.ExampleGameActivity;
import my.alvinex.example.ExampleLauncherActivity;
import my.alvinex.example.ExampleRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** A newer whole APK is downloaded through DownloadManager and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkManagerTest {
    private ActivityController<ExampleLauncherActivity> controller;
    private ExampleLauncherActivity launcher;
    private DownloadManager.Request request;

    @Before
    public void setUp() {
        LauncherState.reset();
        AndroidInfo.APKVersion = "1.0.0";
        // With apkSize 8 the finished progress label ends with 8.00MB/8.00MB, which the tests wait
        // for.
        AndroidInfo.apkSize = 8;
        // the launcher waits on its permission request, as it does while the update window is up
        controller = Robolectric.buildActivity(ExampleLauncherActivity.class).create().start().resume();
        launcher = controller.get();
        // The loading layout, found by name through Values, becomes the launcher's content view
        // before UpdateWndMgr.InitWnd gets the launcher; label() later reads the progress text
        // from UpdateWndMgr.
        launcher.setContentView(Values.getValue(launcher, "loadingwnd", Values.ValueType.layout));
        // The Handler is made on the test thread, which Robolectric runs on the main looper, so
        // its messages run when that looper is idled.
        UpdateWndMgr.getInstance().InitWnd(launcher, new Handler());
        HotEngine.getInstance(UpdateApkManager.class).init(launcher);
        HotUpdateMgr.getInstance().apkVersionManager = new ApkVersionManager(launcher);
        HotUpdateMgr.getInstance().apkVersionManager.localVersion = new VersionConfig();
        HotUpdateMgr.getInstance().apkVersionManager.localVersion.unzipcount = 2;
        HotEngine.getInstance(GameResManager.class).init(launcher);
    }

    @After
    public void endThePoll() {
        // UpdateApkManager's poll loop ends only on a final status
        if (request != null) shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
    }

    @Test
    public void newerApkIsDownloadedShownAndInstalledThroughTheFileProvider() throws Exception {
        HotUpdateMgr mgr = HotUpdateMgr.getInstance();
        mgr.apkVersionManager.serverVersion = new VersionConfig(new JSONObject()
                .put("newVersion", "1.1.0").put("resUrl", "http://127.0.0.1:9/cdn/").put("newApk", "game.apk"));
        // True here, and the APK download it starts is what enqueued() waits for.
        assertTrue(mgr.isHotApk());

        request = enqueued();
        File apk = new File(HotEngine.getInstance(UpdateApkManager.class).mSavePath, "game.apk");
        // The URL is resUrl and newApk joined; the destination is game.apk under
        // UpdateApkManager's mSavePath.
        assertEquals("http://127.0.0.1:9/cdn/game.apk", shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        // (Robolectric's download cursor answers getInt for the status only, so the running
        // percentage, read with getInt, is not seen here; the finished one is)
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(ExampleRun.idleUntil(() -> label().endsWith("8.00MB/8.00MB"), 5000));

        // Robolectric's DownloadManager fetches nothing, so the file is written here at the
        // request's destination: a zip holding one empty AndroidManifest.xml entry.
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        // Id 0 is the first request's id, as getRequest(0) in enqueued() shows; this broadcast is
        // what moves the manager on to installing.
        launcher.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
        // Robolectric starts with package installs not allowed, so the manager first opens the
        // unknown-sources settings screen.
        IntentForResult unknownSources = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.intent.getAction());
        assertEquals(100, unknownSources.requestCode);

        // Once installs are allowed and the result is RESULT_OK, the installer is started with a
        // content URI from the package's fileProvider authority, not a file URI.
        shadowOf(launcher.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(launcher).receiveResult(unknownSources.intent, Activity.RESULT_OK, null);
        IntentForResult install = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(101, install.requestCode);
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertEquals(launcher.getPackageName() + ".fileProvider", install.intent.getData().getAuthority());

        // back from the installer without the new version: the failure prompt, 2 s after resuming
        controller.pause();
        // The canceled result arrives between pause and resume, as when the user backs out of the
        // installer.
        shadowOf(launcher).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("\u66f4\u65b0\u5931\u8d25", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void failedDownloadIsEnqueuedAgainAndFollowedToItsEnd() throws Exception {
        UpdateApkManager manager = HotEngine.getInstance(UpdateApkManager.class);
        manager.checkUpdate("http://127.0.0.1:9/cdn/game.apk#1.1.0");
        // The failed status ends the first poll; the join waits up to 5 s for the manager's
        // mdownloadApkUrl thread, read by reflection, to finish before the request list is
        // touched.
        shadowOf(enqueued()).setStatus(DownloadManager.STATUS_FAILED);
        ((Thread) ReflectionHelpers.getField(manager, "mdownloadApkUrl")).join(5000);
        // Robolectric's query ignores the status filter: drop the failed one, as a query of running ones leaves it out
        downloads().remove(0);
        // The manager enqueues the download again, and ShadowDownloadManager gives it id 1, after
        // the removed request's 0.
        assertTrue(ExampleRun.idleUntil(() -> shadowOf(downloads()).getRequestCount() == 1, 5000));
        request = shadowOf(downloads()).getRequest(1);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(ExampleRun.idleUntil(() -> label().endsWith("8.00MB/8.00MB"), 5000));
    }

    @Test
    public void unityAsksForTheApkUpdateThroughTheGameActivity() throws Exception {
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        game.onUpdateClick("http://127.0.0.1:9/cdn/game.apk", "1.2.0");
        request = enqueued();
        assertEquals("http://127.0.0.1:9/cdn/game.apk", shadowOf(request).getUri().toString());
        // The version passed in becomes a folder: the APK is saved under apkFile/1.2.0/.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/apkFile/1.2.0/game.apk"));
    }

    /**
     * Waits up to 5000 ms for exactly one request and returns id 0, the first id given; a second
     * enqueue would push the count past 1 and fail the wait.
     */
    private DownloadManager.Request enqueued() throws InterruptedException {
        ShadowDownloadManager downloads = shadowOf(downloads());
        assertTrue(ExampleRun.idleUntil(() -> downloads.getRequestCount() == 1, 5000));
        return downloads.getRequest(0);
    }

    private DownloadManager downloads() {
        return (DownloadManager) launcher.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static String label() {
        return UpdateWndMgr.getInstance().mProcessLabel.getText().toString();
    }
}
