/*
 * Swaps the AssetManager behind a context's Resources for one that reads a patched APK, using
 * hidden Android APIs reached by reflection. isResourceCanPatch only checks that addAssetPath
 * exists, so callers can test it before patching. monkeyPatchExistingResources builds and fills
 * the new AssetManager first, then puts it into whichever field the running Android keeps it in,
 * and finally refreshes the Resources. Any reflection failure other than the two handled lookups
 * leaves the method by exception.
 */
package my.alvinex.common.update.patcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ResourcePatcher {

    /** True when this Android has AssetManager.addAssetPath, which the patch goes through. */
    public static boolean isResourceCanPatch(Context context) {
        try {
            // getDeclaredMethod throws NoSuchMethodException when the method is absent, which is
            // the only case that gives false.
            AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Gives the context's Resources a new AssetManager that reads apkPath (the patched copy of the
     * APK) instead of the installed APK.
     */
    public static void monkeyPatchExistingResources(Context context, String apkPath) throws Exception {
        // The no-argument constructor is reached by reflection and gives an AssetManager with no
        // APK paths added yet.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        // addAssetPath returns a cookie for the added path, and 0 means the path could not be
        // added, so nothing is swapped in that case.
        if ((Integer) addAssetPath.invoke(assets, apkPath) == 0) {
            throw new IOException("addAssetPath failed: " + apkPath);
        }
        try {
            // Before Android 9 the string blocks are built on request
            Method ensureStringBlocks = AssetManager.class.getDeclaredMethod("ensureStringBlocks");
            ensureStringBlocks.setAccessible(true);
            ensureStringBlocks.invoke(assets);
        } catch (NoSuchMethodException ignored) {
        }
        Resources resources = context.getResources();
        try {
            // This field sits on Resources itself only before Android 7, so its absence sends the
            // code to the ResourcesImpl branch.
            Field assetsField = Resources.class.getDeclaredField("mAssets");
            assetsField.setAccessible(true);
            assetsField.set(resources, assets);
        } catch (NoSuchFieldException e) {
            // Android 7+ keeps the AssetManager in ResourcesImpl
            Field implField = Resources.class.getDeclaredField("mResourcesImpl");
            implField.setAccessible(true);
            Object impl = implField.get(resources);
            Field assetsField = impl.getClass().getDeclaredField("mAssets");
            assetsField.setAccessible(true);
            assetsField.set(impl, assets);
        }
        // Reapplying the unchanged configuration and display metrics makes the Resources set them
        // up again on the AssetManager now in place.
        resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
    }
}
