/*
 * Patches the running app class loader in place. It opens the dex file with a DexClassLoader,
 * takes the dexElements arrays from both loaders' pathList by reflection, and writes back one
 * array with the patch elements first. Class lookup scans that array in order, so a class present
 * in both is taken from the patch, while classes already loaded stay as they are.
 */
package my.alvinex.common.update.patcher;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import my.alvinex.common.utility.WZDebug;

public class DexPatcher {

    /**
     * Puts the dex elements of the patch file ahead of the app's own in the app class loader, so
     * classes of the patch win. A failure is logged and leaves the class loader as it was.
     */
    public static void loadDex(Context context, File dexFile) {
        try {
            ClassLoader appLoader = context.getClassLoader();
            // A private app folder named odex receives the optimized dex output.
            File optimizedDir = context.getDir("odex", Context.MODE_PRIVATE);
            DexClassLoader patchLoader = new DexClassLoader(dexFile.getAbsolutePath(), optimizedDir.getAbsolutePath(), null, appLoader);
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object appPathList = pathListField.get(appLoader);
            Field elementsField = appPathList.getClass().getDeclaredField("dexElements");
            elementsField.setAccessible(true);
            Object appElements = elementsField.get(appPathList);
            Object patchElements = elementsField.get(pathListField.get(patchLoader));
            int patchCount = Array.getLength(patchElements);
            int appCount = Array.getLength(appElements);
            // For example, 1 patch element and 2 app elements give a new array of 3, with the
            // patch at index 0 and the app elements at 1 and 2.
            Object elements = Array.newInstance(appElements.getClass().getComponentType(), patchCount + appCount);
            System.arraycopy(patchElements, 0, elements, 0, patchCount);
            System.arraycopy(appElements, 0, elements, patchCount, appCount);
            elementsField.set(appPathList, elements);
        } catch (Throwable e) {
            WZDebug.LogError("加载dex补丁失败 " + dexFile, e);
        }
    }
}
