/*
 * Extracts a zip from a path or an open stream, entry by entry, into destDir on its own thread,
 * and reports to UnzipThreadCallback. The static extract and copy helpers are also used by
 * HttpUnzipThread and HttpLoadThread. copy is where all of them notice an interrupt: it returns
 * false and each caller returns without a callback. Progress here counts compressed bytes pulled
 * from the source, not bytes written out.
 */
package my.alvinex.common.utility.thread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a zip file, or a zip read from a stream (a resource packed in the APK), into destDir.
 * Entries whose file name is in the shield list are skipped. A null stream goes to inputEmpty, an
 * IO failure to error. An interrupt stops the unzip without a callback.
 */
public class UnzipThread extends Thread {
    private final String zipPath;
    /**
     * This field is not final because the path constructor leaves it null and run opens the file
     * into it, so that finally can close whichever source was used.
     */
    private InputStream inputStream;
    private final String destDir;
    private final UnzipThreadCallback callback;
    /**
     * Each name is matched against an entry's file name without its folders; the default empty
     * list skips nothing.
     */
    private List<String> shieldNameList = new ArrayList<>();

    public UnzipThread(String zipPath, String destDir, UnzipThreadCallback callback) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        this.callback = callback;
    }

    public UnzipThread(InputStream inputStream, String destDir, UnzipThreadCallback callback) {
        this.zipPath = null;
        this.inputStream = inputStream;
        this.destDir = destDir;
        this.callback = callback;
    }

    /**
     * The given list itself is kept, not a copy; set it before start, because run reads it on the
     * worker thread.
     */
    public void setShieldNameList(List<String> shieldNameList) {
        this.shieldNameList = shieldNameList;
    }

    @Override
    public void run() {
        ZipInputStream zip = null;
        try {
            if (zipPath != null) {
                // A missing file throws FileNotFoundException, an IOException, so it goes to
                // error, not inputEmpty.
                inputStream = new FileInputStream(zipPath);
            }
            if (inputStream == null) {
                callback.inputEmpty();
                return;
            }
            // A stream of a resource in the APK tells its remaining size through available()
            final long total = zipPath != null ? new File(zipPath).length() : inputStream.available();
            // A one-element array lets the anonymous stream below add to a count that run can
            // read.
            final long[] read = new long[1];
            // The counting stream sits under BufferedInputStream, so read[0] grows in buffer-sized
            // steps and can run ahead of what ZipInputStream has consumed.
            zip = new ZipInputStream(new BufferedInputStream(new FilterInputStream(inputStream) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        read[0] += n;
                    }
                    return n;
                }
            }));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // An entry "a/b/name.dat" is checked as "name.dat"; a skipped entry is never read,
                // and getNextEntry moves past its data.
                if (shieldNameList.contains(name.substring(name.lastIndexOf('/') + 1))) {
                    continue;
                }
                if (!extract(entry, zip, destDir)) {
                    return;
                }
                // Progress is sent once per extracted entry, and only when the size is known.
                // Math.min keeps current at or below total when available() under-reported the
                // stream: with total 500 and 800 bytes read, it reports 500 of 500.
                if (total > 0) {
                    callback.process((int) Math.min(read[0], total), (int) total);
                }
            }
            // An interrupt that arrives after the last entry's copy still suppresses success.
            if (isInterrupted()) {
                return;
            }
            callback.success();
        } catch (IOException e) {
            callback.error(e);
        } finally {
            try {
                // Closing the ZipInputStream also closes the wrapped source through the filter
                // chain; the else branch covers a failure before zip was built.
                if (zip != null) {
                    zip.close();
                } else if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** Told by copy after each write: the bytes copied so far and the total given to copy. */
    interface Progress {
        void process(long done, int total);
    }

    /** Makes entry's folder under destDir, or writes its file there from in; false as copy. */
    static boolean extract(ZipEntry entry, InputStream in, String destDir) throws IOException {
        File file = new File(destDir, entry.getName());
        if (entry.isDirectory()) {
            file.mkdirs();
            return true;
        }
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // The caller owns in and closes it; only out is closed here, even when copy throws.
            return copy(in, out);
        } finally {
            out.close();
        }
    }

    /** Copies in to out; false when the running thread was interrupted before the end. */
    static boolean copy(InputStream in, OutputStream out) throws IOException {
        // Passes a total of 0 and no progress listener.
        return copy(in, out, 0, null);
    }

    /** Copies in to out, telling progress (when not null) after each write; false as above. */
    static boolean copy(InputStream in, OutputStream out, int total, Progress progress) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            // The check runs after each read and before the write, so an interrupted copy leaves
            // out truncated, with the last chunk read never written.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }
            out.write(buffer, 0, len);
            done += len;
            if (progress != null) {
                progress.process(done, total);
            }
        }
        return true;
    }
}
