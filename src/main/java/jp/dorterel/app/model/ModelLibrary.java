/*
 * Builds the model list from two roots: a shared folder, read only with all-files access, and the
 * app's private import directory. Both roots are searched recursively, with each directory's
 * entries in name order. Zonos companion files are hidden, and each listed file is marked valid
 * when it begins with the GGUF magic or, for a Zonos backbone, when its bundle is complete.
 * Deletion works only inside the import directory, and a Zonos bundle is renamed away before its
 * files are deleted.
 */
package jp.dorterel.app.model;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ModelLibrary {
    public static class Entry {
        public final File file;
        public final boolean imported;  // stored in the app's own import directory
        public final boolean valid;
        Entry(File file, boolean imported, boolean valid) {
            this.file = file; this.imported = imported; this.valid = valid;
        }
    }

    public static final String CONVENTION_DIR = "/storage/emulated/0/Koeawase/models";

    public static boolean hasAllFilesAccess() {
        // isExternalStorageManager exists only from API 30, so the version test must short-circuit
        // first.
        return Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager();
    }

    // App-private directory that holds imported models.
    public static File importDir(Context context) {
        return new File(context.getFilesDir(), "models");
    }

    public static List<Entry> scan(Context context) {
        List<Entry> result = new ArrayList<>();
        // Convention models come before imported ones in the result.
        if (hasAllFilesAccess()) collect(new File(CONVENTION_DIR), false, result);
        collect(importDir(context), true, result);
        return result;
    }

    private static void collect(File dir, boolean imported, List<Entry> result) {
        File[] children = dir.listFiles();
        // listFiles gives null for a missing or unreadable directory; that root just contributes
        // nothing.
        if (children == null) return;
        // Case-sensitive name order, so uppercase names sort before lowercase; directories are
        // expanded in place.
        Arrays.sort(children, (left, right) -> left.getName().compareTo(right.getName()));
        for (File child : children) {
            if (child.isDirectory()) collect(child, imported, result);
            else if (isModelName(child.getName()) && !ZonosBundle.isCompanion(child.getName()))
                result.add(new Entry(child, imported, ZonosBundle.isBackbone(child)
                        ? ZonosBundle.complete(child) : looksLikeGguf(child)));
        }
    }

    public static boolean isModelName(String name) {
        // Case-insensitive suffix test; the file contents are not read.
        return name.toLowerCase().endsWith(".gguf");
    }

    /** GGUF identification, without parsing the whole file. */
    public static boolean looksLikeGguf(File file) {
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] magic = new byte[4];
            // A short read (file under 4 bytes) counts as not GGUF.
            return stream.read(magic) == 4 && magic[0] == 'G' && magic[1] == 'G'
                    && magic[2] == 'U' && magic[3] == 'F';
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes only an imported model inside the app's own model store; never a convention file. */
    public static boolean deleteImported(Context context, File file) {
        File root = importDir(context);
        try {
            // Appending the separator stops a sibling such as "models2", and the root itself, from
            // passing.
            boolean insideRoot = file.getCanonicalPath().startsWith(root.getCanonicalPath()
                    + File.separator);
            if (!insideRoot) return false;
            // Only a backbone directly inside the import root's bundle folder takes the bundle
            // path; other backbones are deleted as single files.
            if (ZonosBundle.isBackbone(file) && file.getParentFile().equals(new File(root,
                    ZonosBundle.DIRECTORY))) {
                // Move the bundle out of the discoverable folder first so an interrupted delete
                // cannot leave a bare backbone that is again valid by itself.
                File staging = new File(context.getCacheDir(), "zonos-delete-" + UUID.randomUUID());
                // If the rename fails, nothing is deleted and false is returned.
                if (!file.getParentFile().renameTo(staging)) return false;
                // Only the listed members are deleted; the directory delete result is not checked,
                // so true means the rename succeeded.
                for (String member : ZonosBundle.FILES) new File(staging, member).delete();
                staging.delete();
                return true;
            }
            return file.delete();
        } catch (IOException e) {
            return false;
        }
    }
}
