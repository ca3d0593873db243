/*
 * Copies a model stream into a directory under a caller-supplied name, writing through AtomicFiles
 * so the destination only appears once the copy has the expected size and starts with the GGUF
 * magic. A static flag rejects a second concurrent import instead of making it wait.
 */
package jp.dorterel.app.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.dorterel.app.io.AtomicFiles;

public final class ModelImport {
    private ModelImport() { }

    private static final AtomicBoolean importing = new AtomicBoolean();

    // Streams into a temporary file first, so an incomplete or non-GGUF source never replaces the
    // destination. Only one import may run at a time.
    public static File copy(File destinationDirectory, String displayName, InputStream input,
                            long expectedSize) throws IOException {
        // Thrown before the try, so a rejected call does not clear the running import's flag.
        if (!importing.compareAndSet(false, true)) throw new IOException("モデルを取り込み中です");
        try {
        if (input == null) throw new IOException("モデルを開けません");
        // Names with separators, colons or NUL are rejected; Locale.US keeps the ".gguf" suffix
        // check independent of the device locale.
        if (displayName == null || displayName.contains("/") || displayName.contains("\\")
                || displayName.contains(":") || displayName.indexOf('\0') >= 0
                || !displayName.toLowerCase(Locale.US).endsWith(".gguf"))
            throw new IOException("モデルのファイル名が不正です");
        File parent = destinationDirectory.getCanonicalFile();
        File destination = new File(parent, displayName).getCanonicalFile();
        // Canonical paths resolve links and dot segments, so the file must land directly in the
        // directory.
        if (!parent.equals(destination.getParentFile())) throw new IOException("保存先が models の外です");
        AtomicFiles.write(destination, output -> {
            byte[] buffer = new byte[1 << 20]; int read;
            // The input stream is not closed here; the caller keeps ownership.
            while ((read = input.read(buffer)) != -1) {
                // InputStream.read may return 0 without reaching the end of the stream; read a single
                // byte to make progress and append it.
                if (read == 0) {
                    int single = input.read();
                    if (single < 0) break;
                    output.write(single); continue;
                }
                output.write(buffer, 0, read);
            }
        }, temporary -> {
            // A negative expectedSize means unknown and skips the size check.
            if (expectedSize >= 0 && temporary.length() != expectedSize)
                throw new IOException("モデルのコピーが不完全です");
            try (RandomAccessFile gguf = new RandomAccessFile(temporary, "r")) {
                // 24 bytes is the fixed header readConfig reads: magic, version and two 8-byte
                // counts. A failure here prevents the move, and the temporary file is then
                // deleted.
                if (gguf.length() < 24 || gguf.readInt() != 0x47475546)
                    throw new IOException("GGUF ヘッダがありません");
            }
        });
        return destination;
        } finally {
            importing.set(false);
        }
    }
}
