/*
 * Defines where the web UI is loaded from: resolveUrl ignores its context and returns the bundled
 * asset page. The class also holds a list of UI file names, an external directory path, and small
 * helpers for reading and copying files.
 */
package jp.dorterel.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 開発用 UI の置き場の定義。現在の読み込み先は常に asset の UI。
 */
final class DevUi {

    private static final String TAG = "DevUi";

    static final String DIR = "/storage/emulated/0/Koeawase/ui";

    /** 既定 UI。 */
    static final String ASSET_URL = "file:///android_asset/ui/index.html";

    private static final String[] FILES = {
            "index.html", "app.css", "app.js", "tabs.css", "tabs.js", "workflow.js",
            "voice-library.js", "dialogue-model.js", "dialogue-sample.js",
            "generation-settings.js", "reading-stream.js", "guide.js", "licenses.html",
    };

    private DevUi() {
    }

    /** 先頭の 4096 バイトまでを UTF-8 として読む。 */
    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int n = in.read(buffer);
            // Only one read call is made, so the text may stop short of 4096 bytes even for a
            // longer file, and an empty file gives "".
            return n <= 0 ? "" : new String(buffer, 0, n, "UTF-8");
        }
    }

    /** 常に asset の UI を返す。 */
    static String resolveUrl(Context context) {
        return ASSET_URL;
    }

    private static void copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        // The target's parent directory is created on demand, and failure to create it is raised
        // as an IOException before any file is opened.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("UI の保存先を作れません");
        }
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

}
