/*
 * Drives the launcher's whole startup update under Robolectric against a local update server whose
 * files each test rewrites or breaks, then checks windows, error codes, files on disk and the
 * activity started next. All flow state lives in statics and singletons, so newProcess resets them
 * before and after every test and again mid-test to model a restart, while files on disk stay as a
 * real restart would leave them. Helpers wait by idling the main looper until a condition holds or
 * a timeout passes, and read or tap views by their resource names.
 */
package my.alvinex.common.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.def.ErrorCode;
import my.alvinex.common.def.Paths;
import my.alvinex.common.define.CSUpdateState;
import my.alvinex.common.game.UnityGame;
import my.alvinex.common.ui.ProgressType;
import my.alvinex.common.ui.ProgressValueManager;
import my.alvinex.common.ui.UpdateWndMgr;
import my.alvinex.common.update.manager.GameResManager;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.common.utility.WZUtils;
import my.alvinex.common.utility.thread.UpdateThreads;
import my.alvinex.example.ExampleCdn;
import my.alvinex.example.ExampleGameActivity;
import my.alvinex.example.ExampleLauncherActivity;
import my.alvinex.example.ExampleRun;
import standin.CdnServer;

/** The startup update flow and its errors, run by the example host against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * The folder the server serves; tests rename, overwrite or corrupt files here to provoke each
     * error.
     */
    private File served;
    private CdnServer cdn;
    private ActivityController<ExampleLauncherActivity> launcher;

    @Before
    public void setUp() throws Exception {
        // Reset first, because statics left by an earlier test or a still-running update thread
        // would leak into this one.
        newProcess();
        served = Files.createTempDirectory("cdn").toFile();
        cdn = new CdnServer(served, 0);
        // The launcher reads its config URL from this system property, so it must be set before
        // start.
        System.setProperty(ExampleLauncherActivity.CDN_URL, cdn.url());
        ExampleRun.grantRequestedPermissions();
    }

    /** The flow's state is static: fresh values of what it reads, as in a new process. */
    private void newProcess() {
        // Threads are stopped before any field is reset, so no running stage writes old values
        // back after the reset.
        UpdateThreads.interruptAllThreads();
        UpdateWndMgr.getInstance().StopUnitySplashThread();
        UpdateWndMgr.getInstance().Clear();
        AndroidInfo.mUpdateState = null;
        AndroidInfo.splashFinished = AndroidInfo.versionLoaded = AndroidInfo.necessaryResourceLoaded = false;
        AndroidInfo.unityResourceDataLoaded = AndroidInfo.realSourceDirUnzip = AndroidInfo.IsExitUpdate = false;
        AndroidInfo.isSoUpdated = AndroidInfo.isAndroidAssetUpdated = AndroidInfo.isDexUpdated = AndroidInfo.needRestart = false;
        AndroidInfo.firstGame = AndroidInfo.CoverInstallation = false;
        // Set to true so the flow does not wait on the bundled-pack unzip unless a test's config
        // asks for it.
        AndroidInfo.FirstAndSecondUnzipFinish = true;
        AndroidInfo.restartAfterUpdate = 0;
        AndroidInfo.showUpdateWndSize = 5;
        ProgressValueManager.UnityResSize = ProgressValueManager.SoResSize = ProgressValueManager.DexResSize = 0;
        ProgressValueManager.AssestResSize = ProgressValueManager.NecessaryResSize = 0;
        ErrorCode.Download_RspErrorCode = 0;
        UnityGame.OpenUntiy = false;
        UnityPlayer.sentMessages.clear();
        // Clearing these singletons through reflection makes the next getInstance build fresh
        // managers tied to the new activity.
        ReflectionHelpers.setStaticField(HotUpdateMgr.class, "instance", null);
        ReflectionHelpers.setStaticField(HotUpdateMgr.class, "mActivity", null);
        ReflectionHelpers.setStaticField(UpdateWndMgr.class, "instance", null);
        // The game-resource engine keeps this flag across runs; clearing it makes the next start
        // check resources again.
        HotEngine.getInstance(GameResManager.class).IsChecked = false;
    }

    @After
    public void tearDown() {
        cdn.stop();
        newProcess();
    }

    private void serve(Map<String, String> changes) throws Exception {
        // Writes the default served files into the folder, with the map's entries overriding
        // values in the served config.
        ExampleCdn.write(served, cdn.url(), changes);
    }

    private void start() {
        // setup runs create, start and resume, which begins the update flow.
        launcher = Robolectric.buildActivity(ExampleLauncherActivity.class).setup();
    }

    private boolean shows(String window, long timeoutMs) throws InterruptedException {
        return ExampleRun.idleUntil(() -> ExampleRun.shown(launcher.get(), window), timeoutMs);
    }

    private String text(String view) {
        return ((TextView) launcher.get().findViewById(ExampleRun.id(launcher.get(), view))).getText().toString();
    }

    private void tap(String button) {
        launcher.get().findViewById(ExampleRun.id(launcher.get(), button)).performClick();
    }

    private Intent started(long timeoutMs) throws InterruptedException {
        // Peeking while waiting leaves the intent queued; getNextStartedActivity then takes it.
        ExampleRun.idleUntil(() -> shadowOf(launcher.get()).peekNextStartedActivity() != null, timeoutMs);
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    @Test
    public void startupUpdateRunsFromInitToTheUnityActivity() throws Exception {
        serve(Collections.singletonMap("restartAfterUpdate", "1"));
        start();
        // restartAfterUpdate set to 1 makes the flow stop at the restart tip once the dex patch is
        // in.
        assertTrue("the dex patch asks for a restart", shows("restartTipWnd", 20000));

        Context app = RuntimeEnvironment.getApplication();
        // By the time the restart tip shows, every stage has run: library, dex, rebuilt APK and
        // necessary resources are on disk and recorded at 1.0.1.
        assertTrue(new File(Paths.getSoVersionSavePath(app, AndroidInfo.appCpu), "libgame.so").exists());
        assertTrue(new File(Paths.getDexLocalPath(app), "patch.dex").exists());
        assertTrue("APK rebuilt with the assets patch", new File(Paths.getNewVersionApkLocalCache(app)).exists());
        assertEquals("necessary resources 1.0.1\n", new String(Files.readAllBytes(
                new File(WZUtils.getExternalFileFolder(app), "Necessary/res.txt").toPath()), UTF_8));
        assertEquals("1.0.1", WZPatcherHelper.vbVersionManager.LibSoVersionInfo.localVersion);
        assertEquals("1.0.1", WZPatcherHelper.vbVersionManager.AssetsVersionInfo.localVersion);
        assertEquals("1.0.1", WZPatcherHelper.vbVersionManager.DexVersionInfo.localVersion);
        assertEquals("1.0.1", HotUpdateMgr.getInstance().apkVersionManager.localVersion.unityNecessaryResVersion);
        // Unity's list: a changed and a new pre-update file, 350000 bytes
        assertEquals(0.33f, AndroidInfo.UpdateTargetSize, 0.005f);
        assertTrue(text("downProgressLabel"), text("downProgressLabel").contains("MB/0.33MB"));
        assertTrue(ExampleRun.shown(launcher.get(), "btnrestart"));
        // Only the immediate restart button is offered; the later option stays hidden.
        assertFalse(ExampleRun.shown(launcher.get(), "btnrestartlater"));

        // restarted, the game finds the update done and goes on to Unity
        newProcess();
        start();
        Intent unity = started(20000);
        assertEquals(ExampleGameActivity.class.getName(), unity.getComponent().getClassName());
        assertTrue("the dex patch reached DexPatcher.loadDex before Unity started (this JVM loader is no BaseDexClassLoader, so it logs a failure)",
                ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("加载dex补丁失败") && log.msg.endsWith("patch.dex")));
        assertTrue("patched APK moved in place", new File(Paths.getNewVersionApkLocal(app)).exists());

        // the Unity activity unzips the first bundled pack and tells Unity
        Robolectric.buildActivity(ExampleGameActivity.class, unity).setup();
        File first = new File(WZUtils.getExternalFileFolder(app), "Data/first.txt");
        assertTrue(ExampleRun.idleUntil(first::exists, 5000));
        assertTrue(ExampleRun.idleUntil(() -> UnityPlayer.sentMessages.size() == 1, 5000));
        // Exactly one message reaches Unity once the first pack is unzipped, carrying "1" in its
        // third slot.
        assertEquals("1", UnityPlayer.sentMessages.get(0)[2]);
    }

    @Test
    public void theCurrentTaskKeepsTheBarWhenAQueuedTaskFinishesFirst() throws Exception {
        start();
        UpdateWndMgr wnd = UpdateWndMgr.getInstance();
        // The library task arrives first and holds the bar; the unzip task only waits in the
        // queue.
        wnd.AddShowProgressTask(ProgressType.DownAndUnzipLibSo, 0, "so");
        wnd.AddShowProgressTask(ProgressType.UnzipOriginalAPK, 0, "unzip");
        wnd.AddShowProgressTask(ProgressType.UnzipOriginalAPK, 10000, "unzipped");
        wnd.AddShowProgressTask(ProgressType.DownAndUnzipLibSo, 5000, "so half");
        // The unzip task reaching 10000 does not take the bar, so the library task's later update
        // at 5000 is what the label shows.
        assertTrue(text("downProgressLabel"), text("downProgressLabel").startsWith("so half"));
    }

    @Test
    public void hotApkUpdateUnzipsBothBundledPacksFirst() throws Exception {
        serve(Collections.singletonMap("hotapk_version", "1.0.1"));
        start();
        File files = new File(WZUtils.getExternalFileFolder(RuntimeEnvironment.getApplication()));
        // Both conditions are needed: second.txt appears before the flag is set, and the flag
        // alone starts out true.
        assertTrue(ExampleRun.idleUntil(() -> new File(files, "Data/second.txt").exists() && AndroidInfo.FirstAndSecondUnzipFinish, 20000));
        assertTrue(new File(files, "Data/first.txt").exists());
        // unzipcount records how many bundled packs have been unzipped.
        assertEquals(2, HotUpdateMgr.getInstance().apkVersionManager.localVersion.unzipcount);
    }

    @Test
    public void launcherOpenedAgainInTheSameProcessGoesOnToUnityItself() throws Exception {
        serve(Collections.<String, String>emptyMap());
        start();
        assertEquals(ExampleGameActivity.class.getName(), started(20000).getComponent().getClassName());
        // GoToUnity already finished the first launcher; running the rest of its lifecycle frees
        // it before a second one starts in the same process.
        launcher.pause().stop().destroy(); // GoToUnity finished it
        start();
        // The statics still show a finished update, so the new launcher skips the flow, starts
        // Unity and finishes itself.
        assertEquals(ExampleGameActivity.class.getName(), started(5000).getComponent().getClassName());
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void bundledPackThatFailsToUnzipIsReportedOnceAndRetryUnzipsIt() throws Exception {
        serve(Collections.singletonMap("hotapk_version", "1.0.1"));
        File data = new File(WZUtils.getExternalFileFolder(RuntimeEnvironment.getApplication()), "Data");
        data.getParentFile().mkdirs();
        // A plain file named Data blocks creating the pack's folder, so every unzip write fails.
        assertTrue("a file where the pack's folder goes: each write fails", data.createNewFile());
        start();
        assertTrue(shows("errorTipWnd", 20000));
        assertEquals("Error code (8001)", text("errorTip_code"));
        // The condition never holds, so this just idles a second, letting any further retries run
        // before the failure count is read.
        ExampleRun.idleUntil(() -> false, 1000);
        assertEquals(3, (int) ReflectionHelpers.getField(HotEngine.getInstance(GameResManager.class), "FaileCount"));

        // With the blocker gone, the retry can create the folder and unzip both packs.
        assertTrue(data.delete());
        tap("errorTip_btn");
        // both packs, then the required resources, as on a first start
        assertTrue(ExampleRun.idleUntil(() -> AndroidInfo.mUpdateState == CSUpdateState.UpdateState.NecessaryRes_Load_Success, 20000));
        assertTrue(new File(data, "second.txt").exists());
    }

    @Test
    public void assetsPatchOfTheApkThatIsRefusedShowsItsCodeAndRetryLoadsIt() throws Exception {
        serve(Collections.singletonMap("ApkAssest", "true"));
        File assets = new File(served, "assets.zip"), away = new File(served, "assets.away");
        // Moving the assets patch away makes the server refuse it with HTTP 404.
        assertTrue(assets.renameTo(away));
        start();
        assertTrue(shows("errorTipWnd", 20000));
        // The code ends in the HTTP status, like 5001404 and 1001404 below.
        assertEquals("Error code (3001404)", text("errorTip_code"));

        assertTrue(away.renameTo(assets));
        tap("errorTip_btn");
        assertEquals(ExampleGameActivity.class.getName(), started(20000).getComponent().getClassName());
    }

    @Test
    public void updateErrorShowsItsCodeAndTextAndRetryRunsTheFailedStageAgain() throws Exception {
        serve(Collections.<String, String>emptyMap());
        File so = new File(served, "hotLib.zip"), away = new File(served, "hotLib.away");
        // With the library zip gone the download is refused, and the error names both the stage
        // and the status.
        assertTrue(so.renameTo(away));
        start();
        assertTrue(shows("errorTipWnd", 20000));
        assertEquals("Error code (5001404)", text("errorTip_code"));
        assertEquals("The library update download was refused (HTTP 404)", text("errorTip_txt"));
        // The button carries the retry label, since this error can be retried.
        assertEquals("重   试", text("errorTip_btn"));

        assertTrue(away.renameTo(so));
        tap("errorTip_btn");
        assertEquals(ExampleGameActivity.class.getName(), started(20000).getComponent().getClassName());
        assertEquals("1.0.1", WZPatcherHelper.vbVersionManager.LibSoVersionInfo.localVersion);
    }

    @Test
    public void configThatFailsToDownloadIsReportedAfterTheSplashAndRetryLoadsItAgain() throws Exception {
        start();
        // Nothing is served yet, so the config download fails with 404 while the splash is still
        // up.
        assertTrue(ExampleRun.idleUntil(() -> ErrorCode.Download_RspErrorCode == 404, 5000));
        // The error window waits until the splash has finished.
        assertFalse("held back while the splash shows", ExampleRun.shown(launcher.get(), "errorTipWnd"));
        assertTrue(shows("errorTipWnd", 10000));
        assertTrue(AndroidInfo.splashFinished);
        assertEquals("Error code (1001404)", text("errorTip_code"));

        // Serving the files now lets the retried config load succeed.
        serve(Collections.<String, String>emptyMap());
        tap("errorTip_btn");
        assertEquals(ExampleGameActivity.class.getName(), started(20000).getComponent().getClassName());
    }

    @Test
    public void configThatFailsToParseShowsCode1002() throws Exception {
        serve(Collections.<String, String>emptyMap());
        // Valid Base64 around valid JSON whose VersionList is a number, so decoding works and only
        // parsing fails.
        Files.write(new File(served, "VersionConfig.txt").toPath(), Base64.getEncoder().encode("{\"VersionList\": 1}".getBytes(UTF_8)));
        start();
        assertTrue(shows("errorTipWnd", 10000));
        assertEquals("Error code (1002)", text("errorTip_code"));
        assertEquals("The version configuration is not valid", text("errorTip_txt"));
    }

    @Test
    public void configThatDoesNotDecodeShowsCode1002() throws Exception {
        serve(Collections.<String, String>emptyMap());
        File config = new File(served, "VersionConfig.txt");
        byte[] encoded = Files.readAllBytes(config.toPath());
        // cut short to 4n + 1 characters, which Base64 cannot decode
        Files.write(config.toPath(), Arrays.copyOf(encoded, encoded.length / 4 * 4 - 3));
        start();
        assertTrue(shows("errorTipWnd", 10000));
        assertEquals("Error code (1002)", text("errorTip_code"));
    }

    @Test
    public void patchThatFailsToUnzipShowsCode5003() throws Exception {
        serve(Collections.<String, String>emptyMap());
        // the zip's directory stays readable, its first entry's deflated data is broken
        try (RandomAccessFile zip = new RandomAccessFile(new File(served, "hotLib.zip"), "rw")) {
            // In a zip local file header, offset 26 holds the file name length and 28 the extra
            // field length, both two-byte little-endian.
            zip.seek(26);
            int nameLength = zip.read() | zip.read() << 8, extraLength = zip.read() | zip.read() << 8;
            // The entry's compressed data begins right after the 30-byte header, the name and the
            // extra field.
            zip.seek(30 + nameLength + extraLength);
            // 0xFF as the first deflate byte sets block type 3, which is reserved, so inflating
            // fails while the central directory still lists the entry.
            zip.write(0xFF);
        }
        start();
        assertTrue(shows("errorTipWnd", 20000));
        assertEquals("Error code (5003)", text("errorTip_code"));
        assertEquals("The library update could not be unpacked", text("errorTip_txt"));
    }

    @Test
    public void permissionErrorsOpenTheAppSettingsAndAFailedInstallQuits() throws Exception {
        serve(Collections.<String, String>emptyMap());
        start();
        // Raising the permission error directly skips waiting for a real denial.
        WZUtils.onExceptionCaugt(ErrorCode.InfoPermission_Denied, null);
        assertTrue(shows("errorTipWnd", 5000));
        // Permission errors swap the retry label for one that leads to settings.
        assertEquals("立即开启", text("errorTip_btn"));
        tap("errorTip_btn");
        Intent settings = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names the app's own package, so the settings screen opens on this app.
        assertEquals("package:com.dordanor.oversea", settings.getDataString());

        // A failed install returns 1 from judgeRetryOrQuit, and the button switches to the quit
        // label.
        assertEquals(1, UpdateWndMgr.getInstance().judgeRetryOrQuit(ErrorCode.NewApk_InsFileFaile));
        assertEquals("退   出", text("errorTip_btn"));
    }
}
