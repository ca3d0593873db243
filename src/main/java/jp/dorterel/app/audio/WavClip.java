/*
 * Reads a RIFF WAV file's chunk list to find its format and data chunks, then checks that the
 * format is integer PCM or 32-bit float PCM with consistent frame sizes. inspect returns an Info
 * that keeps the raw format bytes and the data location, and the copy methods rely on it.
 * copyRange and join reopen the source files and write a rebuilt header plus raw sample bytes
 * through AtomicFiles.write. Sources should not change between inspect and the copy, since the
 * stored offsets are reused without a second check.
 */
package jp.dorterel.app.audio;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.dorterel.app.io.AtomicFiles;

/** Inspects and rewrites PCM WAV clips without decoding samples. */
public final class WavClip {
    public static final double MAX_REFERENCE_SECONDS = 10.0;
    /**
     * Upper limit used by trimGeneratedReference; a shorter clip is copied whole.
     */
    public static final double MAX_GENERATED_REFERENCE_SECONDS = 15.0;
    public static final double DEFAULT_REFERENCE_SECONDS = 5.0;

    private WavClip() {}

    /**
     * Holds what inspect learned: the fmt chunk bytes verbatim, where the data payload starts, its
     * length in bytes, the sample rate, and the frame size in bytes.
     */
    public static final class Info {
        public final double seconds;
        final byte[] format;
        final long offset;
        final long bytes;
        final int rate;
        final int align;

        Info(byte[] format, long offset, long bytes, int rate, int align) {
            this.format = format;
            this.offset = offset;
            this.bytes = bytes;
            this.rate = rate;
            this.align = align;
            // Counts whole frames only. For example, 96000 bytes with align 4 at 48000 Hz gives
            // 24000 frames, which is 0.5 seconds.
            seconds = (double) (bytes / align) / rate;
        }
    }

    public static Info inspect(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < 44 || !readTag(in).equals("RIFF")) {
                throw new IOException("WAV 形式ではありません");
            }
            // Skips the declared RIFF size; the chunk walk below relies on the real file length
            // instead.
            in.skipBytes(4);
            if (!readTag(in).equals("WAVE")) {
                throw new IOException("WAV 形式ではありません");
            }
            byte[] fmt = null;
            long dataOffset = -1;
            long dataBytes = 0;
            // Continues only while a complete 8-byte chunk header (id plus size) still fits in the
            // file.
            while (in.getFilePointer() + 8 <= in.length()) {
                String id = readTag(in);
                // Chunk sizes are little-endian and unsigned, so they are widened to long to keep
                // values above 2^31 positive.
                long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                long dataStart = in.getFilePointer();
                // Rejects a chunk that claims to extend past the end of the file, so the later
                // seek and copy stay inside the file.
                if (size > in.length() - dataStart) {
                    throw new IOException("WAV が途中で終わっています");
                }
                if (id.equals("fmt ")) {
                    // At least 16 bytes are needed for the fields read at offsets 0 to 15 below.
                    // The 4096 cap limits the allocation.
                    if (size < 16 || size > 4096) {
                        throw new IOException("WAV の形式情報が不正です");
                    }
                    fmt = new byte[(int) size];
                    in.readFully(fmt);
                } else if (id.equals("data")) {
                    dataOffset = dataStart;
                    dataBytes = size;
                }
                // RIFF pads odd-sized chunks to an even length, so one extra byte is skipped when
                // size is odd.
                in.seek(dataStart + size + (size & 1));
            }
            if (fmt == null || dataOffset < 0) {
                throw new IOException("WAV に音声がありません");
            }
            int codec = readU16(fmt, 0);
            int channels = readU16(fmt, 2);
            int rate = readI32(fmt, 4);
            int align = readU16(fmt, 12);
            int bits = readU16(fmt, 14);
            // Codec 1 is integer PCM and codec 3 is IEEE float, which must be 32-bit. The frame
            // size must equal channels times bytes per sample; for example, stereo 16-bit gives 4.
            // readI32 can return a negative rate, and the range check rejects it.
            boolean supported = (codec == 1 || codec == 3)
                    && channels >= 1 && channels <= 8
                    && rate >= 8000 && rate <= 192000
                    && bits >= 8 && bits <= 32
                    && bits % 8 == 0
                    && align == channels * (bits / 8)
                    && (codec != 3 || bits == 32);
            // The payload must hold at least one frame and no partial trailing frame.
            if (!supported || dataBytes < align || dataBytes % align != 0) {
                throw new IOException("対応していない WAV 形式です");
            }
            return new Info(fmt, dataOffset, dataBytes, rate, align);
        }
    }

    /** Writes the exact sample range of the source into a new file. */
    public static double trim(File source, File destination, double startSeconds, double endSeconds)
            throws IOException {
        // Checked before inspect, with a 1 ms allowance for rounding in the caller's times.
        if (endSeconds - startSeconds > 10.001) {
            throw new IOException("声に使う区間を短く選び直してください");
        }
        return copyRange(source, destination, inspect(source), startSeconds, endSeconds);
    }

    public static double trimGeneratedReference(File source, File destination) throws IOException {
        Info info = inspect(source);
        return copyRange(source, destination, info, 0,
                Math.min(info.seconds, MAX_GENERATED_REFERENCE_SECONDS));
    }

    private static double copyRange(File source, File destination, Info info,
            double startSeconds, double endSeconds) throws IOException {
        if (!Double.isFinite(startSeconds) || !Double.isFinite(endSeconds)
                || startSeconds < 0 || endSeconds <= startSeconds
                || endSeconds > info.seconds + 0.001) {
            throw new IOException("声に使う区間を短く選び直してください");
        }
        // Canonical paths catch aliases such as relative paths, which stops the method from
        // replacing the file it is still reading.
        if (source.getCanonicalFile().equals(destination.getCanonicalFile())) {
            throw new IOException("原本へは上書きできません");
        }
        // Times are rounded to frame indices. For example, 1.25 s at 48000 Hz gives frame 60000,
        // and the end is clamped to the frame count.
        long start = Math.round(startSeconds * info.rate);
        long end = Math.min(info.bytes / info.align, Math.round(endSeconds * info.rate));
        long bytes = (end - start) * info.align;
        // Catches ranges that round to zero frames, or negative ones when start rounds past the
        // clamped end.
        if (bytes < info.align) {
            throw new IOException("選んだ区間に音声がありません");
        }
        AtomicFiles.write(destination, output -> {
            long remaining = bytes;
            output.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // The RIFF size covers "WAVE" (4) plus the fmt header (8), which gives the 12. It also
            // covers the fmt body and its pad, the data header (8), and the data and its pad. With
            // a 16-byte fmt and 96000 data bytes this is 96036, in a 96044-byte file.
            writeLittleEndian32(output, 12 + info.format.length + (info.format.length & 1) + 8 + remaining + (remaining & 1));
            output.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            writeLittleEndian32(output, info.format.length);
            output.write(info.format);
            if ((info.format.length & 1) != 0) {
                output.write(0);
            }
            output.write("data".getBytes(StandardCharsets.US_ASCII));
            writeLittleEndian32(output, remaining);
            try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
                in.seek(info.offset + start * info.align);
                byte[] buffer = new byte[65536];
                while (remaining > 0) {
                    // A read may return fewer bytes than asked for, so the loop runs until
                    // remaining reaches zero. A -1 means the source is now shorter than inspect
                    // saw.
                    int count = in.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                    if (count < 0) {
                        throw new IOException("原本を読み切れません");
                    }
                    output.write(buffer, 0, count);
                    remaining -= count;
                }
            }
            if ((bytes & 1) != 0) {
                output.write(0);
            }
        });
        // Reports the length actually written, which can differ slightly from the requested times
        // because of rounding and clamping.
        return (double) (bytes / info.align) / info.rate;
    }

    /** Joins clips verbatim, separated by silent gaps of the given length. */
    public static double join(List<File> files, int gapMilliseconds, File destination)
            throws IOException {
        if (files == null || files.isEmpty()) {
            throw new IOException("連結する音声がありません");
        }
        if (gapMilliseconds < 0) {
            throw new IOException("間の長さが不正です");
        }
        List<Info> infos = new ArrayList<>();
        for (File file : files) {
            Info info = inspect(file);
            if (!infos.isEmpty()) {
                Info first = infos.get(0);
                // Every clip must match the first one's fmt bytes exactly, so the payloads can be
                // concatenated under a single header.
                if (info.rate != first.rate || info.align != first.align
                        || !Arrays.equals(info.format, first.format)) {
                    throw new IOException("音声の形式が揃っていません");
                }
            }
            infos.add(info);
        }
        Info first = infos.get(0);
        // For example, 250 ms at 44100 Hz gives 11025 frames; with align 4 that is 44100 gap
        // bytes.
        long gapFrames = Math.round(gapMilliseconds / 1000.0 * first.rate);
        long gapBytes = gapFrames * first.align;
        long total = 0;
        // Gaps go only between clips, so n files get n-1 gaps.
        for (int i = 0; i < infos.size(); i++) {
            total += infos.get(i).bytes;
            if (i + 1 < infos.size()) {
                total += gapBytes;
            }
        }
        long dataBytes = total;
        AtomicFiles.write(destination, output -> {
            output.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            writeLittleEndian32(output, 12 + first.format.length + (first.format.length & 1) + 8 + dataBytes + (dataBytes & 1));
            output.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            writeLittleEndian32(output, first.format.length);
            output.write(first.format);
            if ((first.format.length & 1) != 0) {
                output.write(0);
            }
            output.write("data".getBytes(StandardCharsets.US_ASCII));
            writeLittleEndian32(output, dataBytes);
            byte[] buffer = new byte[65536];
            // A zero-filled buffer, capped at 64 KiB, is written repeatedly until each gap is
            // filled.
            byte[] silence = new byte[(int) Math.min(gapBytes, buffer.length)];
            for (int i = 0; i < files.size(); i++) {
                Info info = infos.get(i);
                try (RandomAccessFile in = new RandomAccessFile(files.get(i), "r")) {
                    in.seek(info.offset);
                    long remaining = info.bytes;
                    while (remaining > 0) {
                        int count = in.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                        if (count < 0) {
                            throw new IOException("音声を読み切れません");
                        }
                        output.write(buffer, 0, count);
                        remaining -= count;
                    }
                }
                if (i + 1 < files.size()) {
                    for (long remaining = gapBytes; remaining > 0;) {
                        int count = (int) Math.min(remaining, silence.length);
                        output.write(silence, 0, count);
                        remaining -= count;
                    }
                }
            }
            if ((dataBytes & 1) != 0) {
                output.write(0);
            }
        });
        // Duration of the whole output, gaps included, in whole frames.
        return (double) (total / first.align) / first.rate;
    }

    /**
     * readFully throws EOFException if fewer than four bytes remain.
     */
    private static String readTag(RandomAccessFile in) throws IOException {
        byte[] tag = new byte[4];
        in.readFully(tag);
        return new String(tag, StandardCharsets.US_ASCII);
    }

    private static int readU16(byte[] bytes, int offset) {
        return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8);
    }

    /**
     * The high half is shifted into the sign bit, so values of 2^31 or more come back negative.
     */
    private static int readI32(byte[] bytes, int offset) {
        return readU16(bytes, offset) | (readU16(bytes, offset + 2) << 16);
    }

    /**
     * Writes the low 32 bits of value, least significant byte first, as RIFF size fields require.
     */
    private static void writeLittleEndian32(OutputStream output, long value) throws IOException {
        for (int i = 0; i < 4; i++) {
            output.write((int) (value >>> (8 * i)) & 255);
        }
    }
}
