package my.alvinex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import my.alvinex.common.data.version.ApkVersionManager;
import my.alvinex.common.data.version.VBVersionManager;
import my.alvinex.common.data.version.base.VersionConfig;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.update.WZPatcherHelper;
import my.alvinex.common.utility.WZUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The version rules the startup update flow rests on. */
@RunWith(RobolectricTestRunner.class)
public class VersionRulesTest {

    private Context context;
    private ApkVersionManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A four-part version whose first three parts, "1.2.3", are what the short-version
        // comparisons below use.
        AndroidInfo.APKVersion = "1.2.3.4";
        AndroidInfo.CoverInstallation = false;
        manager = new ApkVersionManager(context);
        // The field is static and other code reads it, so it is rebuilt after APKVersion is set to
        // drop state left by an earlier test.
        WZPatcherHelper.vbVersionManager = new VBVersionManager(context);
    }

    private static JSONObject entry(String version, String newVersion) throws Exception {
        return new JSONObject().put("version", version).put("newVersion", newVersion);
    }

    @Test
    public void serverEntryIsPickedExactThenShortThenDefault() throws Exception {
        // "default" comes first in the list, so the expected picks show the choice goes by match
        // quality and not by position.
        JSONArray list = new JSONArray().put(entry("default", "d")).put(entry("1.2.3", "s")).put(entry("1.2.3.4", "e"));
        assertEquals("e", manager.getDesignatedVersionData("1.2.3.4", list).getString("newVersion"));
        assertEquals("s", manager.getDesignatedVersionData("1.2.3.9", list).getString("newVersion"));
        assertEquals("d", manager.getDesignatedVersionData("2.0.0.1", list).getString("newVersion"));
        // With neither a matching entry nor a "default" one, the lookup yields null.
        assertNull(manager.getDesignatedVersionData("2.0.0.1", new JSONArray().put(entry("1.0.0", "x"))));
    }

    @Test
    public void apkUpdateComparesTheShortApkVersionWithTheServersNewVersion() throws Exception {
        manager.serverVersion = new VersionConfig(new JSONObject().put("newVersion", "1.2.4"));
        assertTrue(manager.isNeedUpdateAPK());
        manager.serverVersion = new VersionConfig(new JSONObject().put("newVersion", "1.2.3"));
        assertFalse("the fourth part is dropped before comparing", manager.isNeedUpdateAPK());
    }

    @Test
    public void hotApkUpdateFollowsTheHotApkVersionOrAnEnabledDexUpdate() throws Exception {
        manager.serverVersion = new VersionConfig(new JSONObject().put("hotapk_version", "1.2.5"));
        assertTrue(manager.isNeedUpdateHotApk());
        // The hot APK version equals the installed short version, so only the dex_version entry
        // could trigger an update.
        manager.serverVersion = new VersionConfig(new JSONObject().put("hotapk_version", "1.2.3").put("dex_version", "9"));
        assertFalse("dex updates stay off below dexLimitApiLevel", manager.isNeedUpdateHotApk());
        int limit = AndroidInfo.dexLimitApiLevel;
        // dexLimitApiLevel is static; lowering it to 1 lets the running API level qualify, and the
        // finally block restores it for later tests.
        AndroidInfo.dexLimitApiLevel = 1;
        try {
            assertTrue(manager.isNeedUpdateHotApk());
        } finally {
            AndroidInfo.dexLimitApiLevel = limit;
        }
    }

    @Test
    public void newerInstalledApkIsACoverInstallAndResetsTheLocalConfig() {
        manager.localVersion = new VersionConfig();
        manager.localVersion.apkVersion = "1.2.3.4";
        manager.localVersion.patchAssest_version = "1.5";
        // The stored apkVersion matches the installed one, so this is no cover install and the
        // stored patch version is kept.
        manager.checkCoverInstallation();
        assertFalse(AndroidInfo.CoverInstallation);
        assertEquals("1.5", manager.localVersion.patchAssest_version);

        manager.localVersion.apkVersion = "1.2.3.1";
        manager.checkCoverInstallation();
        assertTrue(AndroidInfo.CoverInstallation);
        assertEquals("1.2.3.4", manager.localVersion.patchAssest_version);
        assertEquals("0", manager.localVersion.unityNecessaryResVersion);
    }

    @Test
    public void assetsOlderThanTheServerPatchTakeANewerDmPackageFromItsOwnUrl() throws Exception {
        WZPatcherHelper.vbVersionManager.AssetsVersionInfo.newVersion = "1.0";
        VersionConfig config = new VersionConfig(new JSONObject().put("resUrl", "r/").put("patchAssest_version", "1.1").put("dmVersion", "1.2"));
        // Local assets at 1.0 are behind the server patch 1.1, and the dm package at 1.2 is newer
        // still, so Check takes the dm version and builds its URL from resUrl plus "dm.zip".
        config.Check(new VersionConfig());
        assertEquals("1.2", config.patchAssest_version);
        assertEquals("r/dm.zip", config.patchAssest_url);
    }

    private void versionFile(String name, String text) throws Exception {
        Files.write(new File(WZUtils.getExternalVersionFolder(context), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void storedVersionFilesThatDoNotReadAreStartedAfresh() throws Exception {
        // "two" is no number, so the stored file cannot be read; loading then starts afresh, flags
        // a cover install and takes apkVersion from AndroidInfo.
        versionFile("VersionFile.json", "{\"unzipcount\":\"two\"}");
        manager.LoadClientVersion();
        assertTrue(AndroidInfo.CoverInstallation);
        assertEquals("1.2.3.4", manager.localVersion.apkVersion);

        // An empty module version file leaves the library version to fall back to the app's own
        // version name.
        versionFile("WBVersion.txt", "");
        VBVersionManager modules = new VBVersionManager(context);
        assertEquals(WZUtils.getVersionName(context), modules.LibSoVersionInfo.localVersion);
    }

    @Test
    public void moduleUpdateIsFinishedOnceTheLocalVersionReachesTheNewOne() {
        // Parts are compared as numbers: 10 beats 9 in the third part, although "1.0.10" sorts
        // before "1.0.9" as text.
        VersionInfo info = new VersionInfo("{\"localVersion\":\"1.0.9\",\"newVersion\":\"1.0.10\"}");
        assertFalse(info.hasUpdateFinished());
        info.localVersion = "1.0.10";
        assertTrue(info.hasUpdateFinished());
        // A local version above the new one also counts as finished.
        info.localVersion = "1.1";
        assertTrue(info.hasUpdateFinished());
    }

    private static InputStream lines(String... lines) {
        return new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void updateSizeCountsPreUpdateFilesThatAreMissingOrChanged() {
        UnityUpdateResourceData data = new UnityUpdateResourceData();
        // Fields are split on "#"; by the assertions, the fifth field and the path decide whether
        // a file is pre-update and the last field is compared to spot changes.
        data.InitLocalResList(lines(
                "Android/same.ab#1048576#x#x#-1#aaa",
                "Android/changed.ab#1048576#x#x#-1#bbb"));
        data.InitServerResList(lines(
                "Android/same.ab#1048576#x#x#-1#aaa",
                "Android/changed.ab#2097152#x#x#-1#ccc",
                "Android/new.ab#1048576#x#x#1#ddd",
                "Other/skipped.ab#1048576#x#x#0#eee",
                "Other/bypath.ab#1048576#x#x#-1#fff"));
        // size is in MB: changed.ab (2 MB, hash differs) plus new.ab (1 MB, missing locally) gives
        // 3; same.ab has an equal hash, skipped.ab has flag 0, and bypath.ab has flag -1 outside
        // Android/, so none of them count.
        assertEquals(3.0f, data.size, 0.001f);
        // allSize is in bytes over every pre-update file, changed or not: same, changed and new
        // give 1 + 2 + 1 = 4 MB.
        assertEquals(4L * 1048576, data.allSize);
    }
}
