package jp.dorterel.app.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class AtomicFiles {
    public interface Writer { void write(OutputStream out) throws IOException; }
    public interface Validator { void validate(File temporaryFile) throws IOException; }

    private AtomicFiles() {
    }

    // The temporary file is created in the target directory so the commit is a same-volume rename:
    // a crash leaves the previous file intact and never leaves a partial destination file.
    public static void write(File target, Writer writer) throws IOException {
        write(target, writer, ignored -> { });
    }

    /**
     * The temporary file is synced and then validated before the move. If the writer or validator
     * throws, the finally block removes it and the target keeps its previous contents.
     */
    public static void write(File target, Writer writer, Validator validator) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("保存先を作れません");
        File temporary = File.createTempFile("_pending-", ".tmp", parent);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                writer.write(output);
                output.flush();
                // Syncing before the rename keeps the rename from exposing a file whose bytes have
                // not yet reached storage.
                output.getFD().sync();
            }
            validator.validate(temporary);
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(temporary.toPath());
        }
    }
}
