/*
 * Checks that the host Application boots the launcher while its base context is attached, then
 * calls attachBaseContext again by hand with a new ABI folder. The call must take the ABI from the
 * native library folder, rebuild the dex, assets and library engines on the shell context, and
 * create a new real Application of the named class whose base context is the shell.
 */
package my.alvinex.common.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import my.alvinex.common.def.AndroidInfo;
import my.alvinex.common.update.manager.AssestEngine;
import my.alvinex.common.update.manager.DexEngine;
import my.alvinex.common.update.manager.LibSoEngine;
import my.alvinex.common.update.manager.base.HotEngine;
import my.alvinex.example.ExampleApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The host's Application boots the launcher as its base context is attached. */
@RunWith(RobolectricTestRunner.class)
public class WZPatcherHelperTest {
    @After
    public void restoreCpu() {
        // appCpu is static and the test changes it, so it is put back for later tests.
        AndroidInfo.appCpu = "arm";
    }

    @Test
    public void attachBaseContextSetsTheAbiReinitsTheEnginesAndAttachesTheRealApplication() {
        Application shell = RuntimeEnvironment.getApplication();
        assertTrue(shell instanceof ExampleApplication);
        // The real Application was already attached when Robolectric created the shell at startup.
        assertSame("attached as the app started", shell, WZPatcherHelper.getRealApplication().getBaseContext());

        // the ABI is the folder the APK's native libraries were installed to
        shell.getApplicationInfo().nativeLibraryDir = "/data/app/my.game-1/lib/arm64";
        DexEngine oldDex = HotEngine.getInstance(DexEngine.class);
        Application oldReal = WZPatcherHelper.getRealApplication();
        WZPatcherHelper.attachBaseContext(shell, Application.class.getName());

        assertEquals("arm64", AndroidInfo.appCpu);
        // attachBaseContext replaces the engine singletons instead of reusing them.
        assertNotSame("engines made anew", oldDex, HotEngine.getInstance(DexEngine.class));
        for (Class<? extends HotEngine> engine : java.util.Arrays.asList(DexEngine.class, AssestEngine.class, LibSoEngine.class)) {
            assertSame(shell, ReflectionHelpers.getField(HotEngine.getInstance(engine), "context"));
        }
        Application real = WZPatcherHelper.getRealApplication();
        // Each call builds a new real Application, here of the plain Application class named in
        // the call.
        assertNotSame(oldReal, real);
        assertSame(Application.class, real.getClass());
        assertSame(shell, real.getBaseContext());
    }
}
