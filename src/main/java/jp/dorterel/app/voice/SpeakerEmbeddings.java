/*
 * Produces a speaker embedding for a registered reference recording by running a native encoder
 * executable, and keeps the result with a key file under the files directory. prepare reuses the
 * saved .npy only when its key matches the version tag, the encoder hash, the reference hash and
 * the .npy's own hash. Otherwise it encodes into a temp file, checks the size, rechecks the
 * registration and hashes under the VoiceStore lock, and only then writes both files.
 * encoderDigest keeps the last encoder hash in instance fields so an unchanged encoder is not
 * rehashed. IO and runtime failures, a stop request or a changed registration all make prepare
 * return null.
 */
package jp.dorterel.app.voice;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.dorterel.app.io.AtomicFiles;
import jp.dorterel.app.model.ZonosBundle;

/**
 * 登録済み参照音声から Zonos の話者埋め込みを用意し、保存して再利用する。
 *
 * <p>登録表記と参照音声の SHA-256 は検証前後で再照合され、変更中は保存しない。
 * 保存キーはエンコーダの SHA-256 も含むため、バンドル更新で旧成果物は一致しなくなる。</p>
 */
public final class SpeakerEmbeddings {
    private static final String TAG = "SpeakerEmbeddings";
    /**
     * First field of every key. Changing it makes all saved keys differ, so each embedding is
     * encoded again on next use.
     */
    private static final String VERSION = "mect-b2-v1";
    private static final String ENCODER_NAME = "spk-encoder.gguf";

    private final Context app;
    private final VoiceStore voices;
    /**
     * Memo for encoderDigest: the encoder file and its attributes at the last hash, plus that
     * hash.
     */
    private File lastEncoder;
    private BasicFileAttributes lastStat;
    private String encoderHash;

    public SpeakerEmbeddings(Context app, VoiceStore voices) {
        this.app = app;
        this.voices = voices;
    }

    /** 埋め込みと保存キーのファイルに共通する基底パス。 */
    static String cacheBase(String registeredPath) {
        // The same base gets ".npy" for the embedding and ".key" for its key.
        return "zonos-voices/" + registeredPath;
    }

    /** 成功時だけ埋め込みを返し、それ以外は null を返して参照 WAV 経路へ任せる。 */
    public File prepare(File reference, File model, int threads, BooleanSupplier isStopped) {
        // Only Zonos backbone models use an embedding. Other models get null and keep the WAV
        // path.
        if (!ZonosBundle.isBackbone(model) || reference == null) {
            return null;
        }
        try {
            String registeredPath = voices.registeredReadingPath(reference);
            if (registeredPath == null || isStopped.getAsBoolean()) {
                return null;
            }

            File encoder = new File(model.getParentFile(), ENCODER_NAME);
            // Key layout is "<VERSION> <encoder hash> <reference hash>", each hash a Base64
            // SHA-256. The saved key appends the embedding's own hash as a fourth field.
            String identity = VERSION + " " + encoderDigest(encoder) + " " + digest(reference);
            File base = new File(app.getFilesDir(), cacheBase(registeredPath));
            File output = new File(base + ".npy");
            File meta = new File(base + ".key");
            // The size limits bound what is read. The final field rejects an .npy that no longer
            // matches the key it was saved with.
            if (output.isFile() && output.length() < 4096
                    && meta.isFile() && meta.length() < 512
                    && new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)
                    .equals(identity + " " + digest(output))) {
                Log.i(TAG, "Using saved embedding");
                return output;
            }

            // Encoding into a cache-dir temp file keeps a half-written result away from the saved
            // path. The finally block deletes the temp file in every case.
            File temp = File.createTempFile("speaker-", ".npy", app.getCacheDir());
            try {
                // false means the encoder was stopped or interrupted. A failure throws instead.
                if (!encode(encoder, reference, temp, threads, isStopped)) {
                    return null;
                }

                byte[] bytes = Files.readAllBytes(temp.toPath());
                // 想定外の大きさの出力は破損とみなす。
                if (bytes.length <= 768 || bytes.length > 4096) {
                    throw new IOException("Invalid speaker encoder output");
                }
                String updatedIdentity = identity + " " + digest(temp);
                // The recheck and both writes happen under the VoiceStore monitor. If the
                // registration, the encoder or the reference changed during encoding, the result
                // is dropped.
                synchronized (voices) {
                    if (isStopped.getAsBoolean()
                            || !registeredPath.equals(voices.registeredReadingPath(reference))
                            || !identity.equals(VERSION + " " + encoderDigest(encoder) + " "
                            + digest(reference))) {
                        return null;
                    }
                    // The embedding is written before its key. If the key write fails, the old
                    // key's last hash no longer matches the new .npy, so the next call encodes
                    // again.
                    AtomicFiles.write(output, stream -> stream.write(bytes));
                    AtomicFiles.write(meta,
                            stream -> stream.write(updatedIdentity.getBytes(StandardCharsets.UTF_8)));
                }
                Log.i(TAG, "Saved embedding");
                return output;
            } finally {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Embedding unavailable; using the reference WAV", e);
            return null;
        }
    }

    private boolean encode(File encoder, File reference, File output, int threads,
                           BooleanSupplier isStopped) throws IOException {
        String nativeDir = app.getApplicationInfo().nativeLibraryDir;
        // Runs the encoder from the app's native library directory, passing the encoder, input and
        // output paths and the thread count as arguments.
        ProcessBuilder builder = new ProcessBuilder(
                new File(nativeDir, "libkoeawase_speaker.so").getPath(),
                encoder.getPath(), reference.getPath(), output.getPath(),
                Integer.toString(threads));
        // Lets the executable find its shared libraries in the same directory.
        builder.environment().put("LD_LIBRARY_PATH", nativeDir);
        // Output is merged and discarded, so the child never blocks on a full pipe.
        builder.redirectErrorStream(true).redirectOutput(new File("/dev/null"));
        Process process = builder.start();
        try {
            // Polls every 200 ms so a stop request is seen without waiting for the encoder to
            // finish. Returning false leaves the kill to finally.
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (isStopped.getAsBoolean()) return false;
            }
            if (process.exitValue() != 0) {
                throw new IOException("Encoder exit " + process.exitValue());
            }
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag after catching the exception.
            Thread.currentThread().interrupt();
            return false;
        } finally {
            // Kills the child after a stop or an exception. After a normal exit, isAlive is false
            // and nothing happens.
            if (process.isAlive()) process.destroyForcibly();
        }
    }

    /** エンコーダのサイズ・更新時刻・fileKey が前回と同じならハッシュを再利用する。 */
    private String encoderDigest(File encoder) throws IOException {
        BasicFileAttributes stat = Files.readAttributes(encoder.toPath(), BasicFileAttributes.class);
        // On the first call lastEncoder is null, so the equals test fails first and lastStat is
        // never read while null.
        if (!encoder.equals(lastEncoder) || stat.size() != lastStat.size()
                || !stat.lastModifiedTime().equals(lastStat.lastModifiedTime())
                || !Objects.equals(stat.fileKey(), lastStat.fileKey())) {
            encoderHash = digest(encoder);
            lastEncoder = encoder;
            lastStat = stat;
        }
        return encoderHash;
    }

    private static String digest(File file) throws IOException {
        try (InputStream input = Files.newInputStream(file.toPath())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
            // NO_WRAP keeps the hash on one line so it can be a space-separated field of the key.
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this case is treated as impossible.
            throw new AssertionError(e);
        }
    }
}
