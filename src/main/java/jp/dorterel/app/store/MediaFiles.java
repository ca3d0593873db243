/*
 * Writes audio into shared storage through MediaStore. create() inserts a row carrying display
 * name, MIME type and relative path, and returns its uri or null. saveWav() creates a WAV row
 * under DIR_ROOT, copies the source file's bytes into it through the resolver's output stream, and
 * returns the relative path it built from DIR_ROOT and the display name.
 */
package jp.dorterel.app.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MediaStore 経由での外部ストレージへの書き出し。
 */
public final class MediaFiles {

    public static final String DIR_VOICES = "Music/Dorterel/voices"; // ボイスの保存先
    public static final String MIME_WAV = "audio/wav";

    private MediaFiles() {
    }

    /**
     * MediaStore に音声ファイル行を作って uri を返す。作れなければ null。
     *
     * @param relativePath 保存先の相対パス (例 "Music/Dorterel/voices")
     */
    public static Uri create(ContentResolver resolver, String name, String mime, String relativePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath);
        // insert can return null; saveWav turns that into an IOException.
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * ファイルを Music/Dorterel に WAV として保存し、保存先の相対パスを返す。
     */
    public static String saveWav(Context ctx, File source, String displayName) throws IOException {
        ContentResolver resolver = ctx.getContentResolver();
        // Saves under DIR_ROOT, not DIR_VOICES.
        Uri uri = create(resolver, displayName, MIME_WAV, DIR_ROOT);
        if (uri == null) {
            throw new IOException("保存先を作れません");
        }
        // Both streams are closed on every exit, including the null-stream throw.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("保存先を開けません");
            }
            byte[] buf = new byte[65536];
            int n;
            // Copies in 64 KiB chunks until read reports end of file.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        // Built from the requested name, not read back from the inserted row.
        return DIR_ROOT + "/" + displayName;
    }

    public static final String DIR_ROOT = "Music/Dorterel"; // 保存ルート
}
