/*
 * Serves a Base64-encoded JSON map of file names to md5 sums from a local CdnServer and has
 * MD5Manager load it. Files in the app's files directory are then checked against that map. setUp
 * clears MD5Manager's singleton and the ismd5FileLoaded flag, so each test loads anew. It also
 * sets HotUpdateMgr's handler, and load waits for that flag to turn true.
 */
package my.alvinex.common.utility;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import my.alvinex.common.LauncherState;
import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.encrypt.Encrypt;
import my.alvinex.common.update.HotUpdateMgr;
import my.alvinex.common.utility.file.FileUtils;
import my.alvinex.example.ExampleRun;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.CdnServer;

/** The md5 map comes encoded from the update server; downloaded files are checked against it. */
@RunWith(RobolectricTestRunner.class)
public class MD5ManagerTest {
    private CdnServer cdn;
    private File good, bad;

    @Before
    public void setUp() throws Exception {
        LauncherState.reset();
        // Nulling the private static instance makes getInstance build a fresh MD5Manager, so a map
        // loaded in the other test does not carry over.
        ReflectionHelpers.setStaticField(MD5Manager.class, "instance", null);
        AndroidInfo.splashFinished = AndroidInfo.ismd5FileLoaded = false;
        HotUpdateMgr.getInstance().SetHandler();
        Encrypt.Init();
        File served = Files.createTempDirectory("cdn").toFile(), downloads = RuntimeEnvironment.getApplication().getFilesDir();
        good = write(new File(downloads, "First.zip"), "first");
        bad = write(new File(downloads, "Second.zip"), "changed on the way");
        // First.zip's entry is the md5 of its own content, so it matches; Second.zip gets a fixed
        // sum that its content does not have, so it fails.
        String map = new JSONObject().put("First.zip", FileUtils.fileToMD5(good.getPath()))
                .put("Second.zip", "00112233445566778899aabbccddeeff").toString();
        Files.write(new File(served, "md5.txt").toPath(), Base64.getEncoder().encode(map.getBytes(UTF_8)));
        cdn = new CdnServer(served, 0);
    }

    @After
    public void tearDown() {
        cdn.stop();
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private void load(String name) throws Exception {
        MD5Manager.getInstance().init(RuntimeEnvironment.getApplication(), cdn.url() + name);
        MD5Manager.getInstance().LoadFile();
        assertTrue("message 28 reached HotUpdateMgr", ExampleRun.idleUntil(() -> AndroidInfo.ismd5FileLoaded, 5000));
    }

    @Test
    public void downloadedFilesAreCheckedAgainstTheServersMap() throws Exception {
        load("md5.txt");
        assertTrue(MD5Manager.getInstance().compareMD5(good));
        // The path form with a null second argument answers as the File form does.
        assertTrue(MD5Manager.getInstance().compareMD5(good.getPath(), null));
        assertFalse(MD5Manager.getInstance().compareMD5(bad));
        assertFalse("the map holds an md5, not a size", MD5Manager.getInstance().compareSize(good.getPath(), 5));
        assertFalse("not in the map", MD5Manager.getInstance().compareMD5(write(new File(good.getParent(), "x.zip"), "first")));
    }

    @Test
    public void aMapThatFailsToLoadEndsTheWaitButPassesNoFile() throws Exception {
        // The missing file still ends load's wait, but the map stays empty, so even the good file
        // fails.
        load("missing.txt");
        assertFalse(MD5Manager.getInstance().compareMD5(good));
    }
}
