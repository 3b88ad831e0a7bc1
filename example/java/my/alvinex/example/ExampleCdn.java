/*
 * Builds, from a fixed input folder, the files a local HTTP server hands to the launcher's update
 * check. write first copies plain files and zips each subfolder through zip. It then rewrites the
 * version config and encodes it last. The URL placeholder and the per-entry changes are applied to
 * the text and JSON in memory, so the input folder is only ever read.
 */
package my.alvinex.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.alvinex.common.utility.WZUtils;

/**
 * Writes the folder the stand-in update server serves, from the plain inputs in example/cdn: the
 * version config VersionConfig.json, with {cdn} written out as the server's URL, encoded as
 * Encrypt.DeCode reads it (Base64 of UTF-8) under the name WZUtils.getVersionURL asks for; each
 * folder zipped under its name plus ".zip"; the other files copied.
 */
public class ExampleCdn {
    /**
     * A relative path, so it resolves against the working directory the run starts in.
     */
    public static final File INPUT = new File("example/cdn");

    /** changes: keys put into every entry of the config's VersionList, e.g. another resList. */
    public static void write(File served, String cdnUrl, Map<String, String> changes) throws Exception {
        served.mkdirs();
        // VersionConfig.json is skipped here because it is written encoded below, under another
        // name.
        for (File file : INPUT.listFiles()) {
            if (file.isDirectory()) {
                zip(file.toPath(), new File(served, file.getName() + ".zip"));
            } else if (!file.getName().equals("VersionConfig.json")) {
                Files.copy(file.toPath(), new File(served, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        String text = new String(Files.readAllBytes(new File(INPUT, "VersionConfig.json").toPath()), UTF_8);
        // The placeholder is replaced in the raw text before parsing, so it can sit inside any
        // string value of the config.
        JSONObject config = new JSONObject(text.replace("{cdn}", cdnUrl));
        JSONArray versions = config.getJSONArray("VersionList");
        for (int i = 0; i < versions.length(); i++) {
            // Each change overwrites its key in every entry; an empty map leaves the config as
            // read. For example, resList set to ResourceListLarge.txt points every version at that
            // list.
            for (Map.Entry<String, String> change : changes.entrySet()) {
                versions.getJSONObject(i).put(change.getKey(), change.getValue());
            }
        }
        File encoded = new File(WZUtils.getVersionURL(served.getPath(), false));
        Files.write(encoded.toPath(), Base64.getEncoder().encode(config.toString().getBytes(UTF_8)));
    }

    static void zip(Path folder, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
             Stream<Path> files = Files.walk(folder)) {
            // Only regular files get entries, sorted so the archive has the same order on every
            // run; a folder with no files gives an empty zip.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                // Entry names are relative to the folder and use '/', e.g. res/ui/a.png in folder
                // res becomes ui/a.png.
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
    }
}
