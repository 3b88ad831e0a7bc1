/*
 * Rebuilds a zip from a folder tree on its own thread. The files are collected and their sizes
 * summed up front, so progress can be reported against a fixed total after each file. The callback
 * receives progress after each file and then one of success or error, except when the thread was
 * interrupted.
 */
package my.alvinex.common.utility.thread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips every file under srcDir, named by its path below srcDir, into destZip (the patched APK is
 * rebuilt this way). With IsAvoidSoFile set, .so files are left out. An IO failure goes to error.
 * An interrupt stops the work, removes the partial zip and calls nothing.
 */
public class GenerateZipThread extends Thread {
    /**
     * Read by collect inside run, so it must be set before start.
     */
    public boolean IsAvoidSoFile = false;

    private final File srcDir;
    private final String destZip;
    private final GenerateZipThreadCallback callback;

    public GenerateZipThread(File srcDir, String destZip, GenerateZipThreadCallback callback) {
        this.srcDir = srcDir;
        this.destZip = destZip;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<File> files = new ArrayList<>();
        collect(srcDir, files);
        // Sizes are summed before zipping, so the total passed to process stays the same for the
        // whole run.
        long all = 0;
        for (File file : files) {
            all += file.length();
        }
        File zipFile = new File(destZip);
        zipFile.getParentFile().mkdirs();
        // The +1 skips the separator after srcDir. With srcDir "/x/apk", the file
        // "/x/apk/lib/a.so" becomes the entry "lib/a.so".
        int rootLength = srcDir.getAbsolutePath().length() + 1;
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
            try {
                long done = 0;
                for (File file : files) {
                    // Entry names use '/' whatever the platform separator is.
                    zip.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(rootLength).replace(File.separatorChar, '/')));
                    InputStream in = new FileInputStream(file);
                    try {
                        // When UnzipThread.copy returns false, the loop ends without closing the
                        // entry or reporting progress. The finally block still closes the zip
                        // before the interrupt check below.
                        if (!UnzipThread.copy(in, zip)) {
                            break;
                        }
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                    // Progress advances by whole files, so a large file shows no movement until it
                    // is done.
                    done += file.length();
                    callback.process(done, all);
                }
            } finally {
                zip.close();
            }
            if (isInterrupted()) {
                zipFile.delete();
                return;
            }
            callback.success();
        } catch (IOException e) {
            callback.error();
        }
    }

    private void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (!(IsAvoidSoFile && child.getName().endsWith(".so"))) {
                files.add(child);
            }
        }
    }
}
