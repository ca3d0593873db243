/*
 * Works out a generation profile for a model file: it walks a GGUF file's header and key-value
 * metadata, finds an embedded model_config.json, and returns the meanflow profile when that JSON's
 * flow_parameterization is "meanflow", otherwise the rf_velocity profile. forFile is the only
 * public entry point and holds the static one-entry cache under the class lock. readConfig first
 * records where four embedded-file arrays start, then seeks back to them through array. Every
 * length it reads goes through number, text, advance or skip, which check it against the bytes
 * left in the file.
 */
package jp.dorterel.app.model;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Reads only the small GGUF metadata tables and memoizes by path, size, and last-modified time so
// the same file is not parsed again.
public final class ModelGeneration {
    public static final class Profile {
        public final String flow; public final int defaultSteps;
        private Profile(String flow, int defaultSteps) { this.flow = flow; this.defaultSteps = defaultSteps; }
    }
    /**
     * Fallback for missing files, unreadable metadata and any flow other than meanflow; both
     * profiles currently use 8 default steps.
     */
    private static final Profile RF = new Profile("rf_velocity", 8);
    private static final Profile MF = new Profile("meanflow", 8);

    private ModelGeneration() { }
    /**
     * One-entry cache: looking up a different file replaces it, so alternating between two models
     * parses each time.
     */
    private static String cachedPath = "";
    private static long cachedLength = -1L, cachedModified = -1L;
    private static Profile cached = RF;

    public static synchronized Profile forFile(File file) {
        // Returns without reading or changing the cache.
        if (file == null || !file.isFile()) return RF;
        String path = file.getAbsolutePath();
        long length = file.length(), modified = file.lastModified();
        if (path.equals(cachedPath) && length == cachedLength && modified == cachedModified) return cached;
        Profile result = RF;
        // Any failure (I/O, bounds checks, malformed JSON) is swallowed and leaves RF, and that RF
        // result is cached like a successful one.
        try (RandomAccessFile gguf = new RandomAccessFile(file, "r")) {
            String config = readConfig(gguf);
            // optString yields an empty string for a missing key, which never matches, so such
            // configs stay RF.
            if (config != null && MF.flow.equals(new JSONObject(config).optString("flow_parameterization")))
                result = MF;
        } catch (Exception ignored) { }
        cachedPath = path; cachedLength = length; cachedModified = modified; cached = result;
        return result;
    }

    private static String readConfig(RandomAccessFile gguf) throws IOException {
        if (gguf.readInt() != 0x47475546) throw new IOException("not GGUF"); // GGUF magic
        // GGUF stores integers little-endian while RandomAccessFile reads big-endian, hence the
        // byte reversal here and in number.
        int version = Integer.reverseBytes(gguf.readInt());
        if (version != 2 && version != 3) throw new IOException("unsupported GGUF");
        gguf.readLong(); // tensor count: metadata ranges are validated independently
        long pairs = number(gguf); if (pairs > 1_000_000L) throw new IOException("too much metadata");
        // File offsets of the four arrays; -1 means the key was not seen.
        long names = -1, contents = -1, offsets = -1, data = -1;
        for (long i = 0; i < pairs; i++) {
            String key = string(gguf); int type = Integer.reverseBytes(gguf.readInt());
            // Points at the array's element-type field, which array re-reads after seeking here.
            long position = gguf.getFilePointer();
            if (type == 9) {
                if (key.equals("audiocpp.embedded_files.names")) names = position;
                if (key.equals("audiocpp.embedded_files.contents")) contents = position;
                if (key.equals("audiocpp.embedded_files.offsets")) offsets = position;
                if (key.equals("audiocpp.embedded_files.data")) data = position;
            }
            // Every value is skipped whatever its key, so the loop lands on the next key; a
            // repeated key overwrites the earlier position.
            skip(gguf, type, 0);
        }
        if (names < 0) return null;
        // Names must be a string array; if the name appears more than once the last index wins.
        long entries = array(gguf, names, 8), config = -1;
        for (long i = 0; i < entries; i++) if (string(gguf).equals("model_config.json")) config = i;
        if (config < 0) return null;
        // Offsets plus data take priority over the contents layout when both exist.
        if (offsets >= 0 && data >= 0) {
            if (array(gguf, offsets, 10) != entries + 1) throw new IOException("bad offsets");
            // Offsets are consecutive 8-byte values, so entry i spans offsets[i] to offsets[i+1];
            // for config = 2 this skips 16 bytes and reads offsets[2] and offsets[3].
            advance(gguf, config * 8L); long start = number(gguf), end = number(gguf);
            // Data must have element type 0, one byte wide, so its count is its byte length and
            // the pointer is left at its first byte.
            long dataLength = array(gguf, data, 0);
            if (start > end || end > dataLength) throw new IOException("bad config range");
            advance(gguf, start); return text(gguf, end - start);
        }
        if (contents >= 0) {
            if (array(gguf, contents, 8) != entries) throw new IOException("bad contents");
            // Each earlier string is skipped by its own length prefix; text then enforces the 1
            // MiB cap on the chosen one.
            for (long i = 0; i < config; i++) advance(gguf, number(gguf));
            return string(gguf);
        }
        return null;
    }

    /**
     * Leaves the pointer at the first element and returns the element count.
     */
    private static long array(RandomAccessFile gguf, long at, int type) throws IOException {
        gguf.seek(at); if (Integer.reverseBytes(gguf.readInt()) != type)
            throw new IOException("bad array type");
        return number(gguf);
    }
    private static long number(RandomAccessFile gguf) throws IOException {
        // A value with its top bit set would be read as a huge unsigned size; rejecting it as
        // negative keeps later arithmetic in range.
        long value = Long.reverseBytes(gguf.readLong()); if (value < 0) throw new IOException("negative size");
        return value;
    }
    private static String string(RandomAccessFile gguf) throws IOException {
        return text(gguf, number(gguf));
    }
    private static String text(RandomAccessFile gguf, long length) throws IOException {
        // The cap stops a damaged value from creating a giant array.
        if (length > 1L << 20 || length > gguf.length() - gguf.getFilePointer())
            throw new IOException("invalid string size");
        // The cast is exact because length is at most 2^20 bytes (1,048,576).
        byte[] raw = new byte[(int) length];
        gguf.readFully(raw);
        return new String(raw, StandardCharsets.UTF_8);
    }
    private static void advance(RandomAccessFile gguf, long length) throws IOException {
        if (length < 0 || length > gguf.length() - gguf.getFilePointer())
            throw new IOException("invalid metadata size");
        // The check above keeps the pointer within the file.
        gguf.seek(gguf.getFilePointer() + length);
    }
    // A count can also be damaged while its parent value fits the file. An array needs at least one
    // byte per element, so check with division instead of multiplying an arbitrary 64-bit value.
    private static void skip(RandomAccessFile gguf, int type, int depth) throws IOException {
        // Depth 0 is a top-level value, so arrays may nest four levels before this throws.
        if (depth > 4) throw new IOException("nested metadata");
        if (type == 8) { advance(gguf, number(gguf)); return; }
        if (type == 9) {
            int child = Integer.reverseBytes(gguf.readInt());
            long items = number(gguf);
            if (child == 8 || child == 9) {
                // String and array children have variable size and must be walked one at a time,
                // so their count is capped.
                if (items > 1_000_000L) throw new IOException("too many array entries");
                for (long i = 0; i < items; i++) skip(gguf, child, depth + 1);
            } else {
                int size = width(child); long remaining = gguf.length() - gguf.getFilePointer();
                // With 100 bytes left and 8-byte elements, at most 12 items fit; 13 throws.
                if (items > remaining / size) throw new IOException("invalid array size");
                advance(gguf, items * size);
            }
            return;
        }
        advance(gguf, width(type));
    }

    private static int width(int type) throws IOException {
        switch (type) {
            case 0: case 1: case 7: return 1;
            case 2: case 3: return 2;
            case 4: case 5: case 6: return 4;
            case 10: case 11: case 12: return 8;
            // An unknown type aborts the whole parse, so forFile falls back to RF.
            default: throw new IOException("invalid metadata type");
        }
    }
}
