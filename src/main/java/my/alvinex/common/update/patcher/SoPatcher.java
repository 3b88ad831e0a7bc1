/*
 * Makes the app class loader find native libraries in a given folder before the APK's own ones, by
 * editing the hidden fields of BaseDexClassLoader's pathList. Before the search path is touched,
 * files matching the avoid names are deleted from the folder. On Android 5 only the directory
 * array is replaced. On Android 6 and later, the directory list is replaced and the element array
 * that is actually searched is rebuilt from the app and system folders.
 */
package my.alvinex.common.update.patcher;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalvik.system.BaseDexClassLoader;

public class SoPatcher {

    /**
     * Puts soDir first in the native library search path of the app class loader, so its .so
     * files are loaded instead of the APK's. Files whose name contains an entry of avoid (the
     * server's AvoidSo list, or the other scripting backend's library) are removed from soDir
     * first, so the APK's own copy of them is used.
     */
    @SuppressWarnings("unchecked")
    public static void load(Context context, String soDir, List<String> avoid) throws Exception {
        File dir = new File(soDir);
        File[] files = dir.listFiles();
        if (files != null) {
            // Each file is checked against every avoid name, and any name contained in the file
            // name deletes it. For example, avoid ["lua"] removes both liblua.so and libluajit.so.
            for (File file : files) {
                for (String name : avoid) {
                    if (file.getName().contains(name)) {
                        file.delete();
                    }
                }
            }
        }
        Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        // This only works when the context's class loader is a BaseDexClassLoader; otherwise
        // Field.get throws and the method fails.
        Object pathList = pathListField.get(context.getClassLoader());
        Class<?> pathListClass = pathList.getClass();
        Field dirsField = pathListClass.getDeclaredField("nativeLibraryDirectories");
        dirsField.setAccessible(true);
        Object dirs = dirsField.get(pathList);
        if (dirs instanceof File[]) {
            // Android 5.x keeps a plain array and searches it directly
            List<File> list = new ArrayList<>(Arrays.asList((File[]) dirs));
            // Removing soDir before inserting it at index 0 means a second call keeps a single
            // entry, still first. File.equals compares paths.
            list.remove(dir);
            list.add(0, dir);
            dirsField.set(pathList, list.toArray(new File[0]));
            return;
        }
        // The stored list is copied and the copy is set back, so the field ends up holding a new
        // list rather than an edited one.
        List<File> list = new ArrayList<>((List<File>) dirs);
        list.remove(dir);
        list.add(0, dir);
        dirsField.set(pathList, list);
        // Android 6+ searches nativeLibraryPathElements, built from the app and system folders
        Field systemDirsField = pathListClass.getDeclaredField("systemNativeLibraryDirectories");
        systemDirsField.setAccessible(true);
        // Order here is search order: the app folders with soDir first, then the system folders.
        List<File> all = new ArrayList<>(list);
        all.addAll((List<File>) systemDirsField.get(pathList));
        Object elements;
        // makePathElements takes one list from API 26. On API 23 to 25 it also takes an optimized
        // folder, passed as null, and a list that collects suppressed IOExceptions.
        if (Build.VERSION.SDK_INT >= 26) {
            Method make = pathListClass.getDeclaredMethod("makePathElements", List.class);
            make.setAccessible(true);
            elements = make.invoke(null, all);
        } else {
            Method make = pathListClass.getDeclaredMethod("makePathElements", List.class, File.class, List.class);
            make.setAccessible(true);
            elements = make.invoke(null, all, null, new ArrayList<IOException>());
        }
        Field elementsField = pathListClass.getDeclaredField("nativeLibraryPathElements");
        elementsField.setAccessible(true);
        // Changing nativeLibraryDirectories alone does not change lookups on Android 6+, so the
        // rebuilt elements must replace the old ones.
        elementsField.set(pathList, elements);
    }
}
