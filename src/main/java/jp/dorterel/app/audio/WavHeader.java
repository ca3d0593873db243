package jp.dorterel.app.audio;

import java.nio.charset.StandardCharsets;

/** Repairs size fields in RIFF WAV headers. */
public final class WavHeader {
    private WavHeader() {}

    public static final class Fixed {
        public final byte[] bytes;
        public final double seconds;
        public final int rate;
        public final int channels;
        public final int bits;
        public final boolean patched;

        Fixed(byte[] bytes, double seconds, int rate, int channels, int bits, boolean patched) {
            this.bytes = bytes;
            this.seconds = seconds;
            this.rate = rate;
            this.channels = channels;
            this.bits = bits;
            this.patched = patched;
        }
    }

    /**
     * Rewrites the data and RIFF size fields in place so the data chunk runs to the end of the
     * input, and estimates the duration from the format chunk.
     */
    public static Fixed fix(byte[] input) {
        // These defaults apply when no complete fmt chunk comes before the data chunk.
        int rate = 48000;
        int channels = 1;
        int bits = 16;
        int dataChunk = -1;
        long dataSize = 0;

        // The walk starts after the 12-byte RIFF/WAVE header, which is not checked.
        for (int pos = 12; pos + 8 <= input.length;) {
            String id = new String(input, pos, 4, StandardCharsets.US_ASCII);
            long size = readLe32(input, pos + 4);
            int data = pos + 8;
            if (id.equals("fmt ") && data + 16 <= input.length) {
                channels = readLe16(input, data + 2);
                rate = (int) readLe32(input, data + 4);
                bits = readLe16(input, data + 14);
            } else if (id.equals("data")) {
                // The data chunk's own size field is not trusted, so the walk stops here.
                dataChunk = data;
                break;
            }
            if (size <= 0 || size > input.length) {
                // An impossible chunk size means there is no reliable chunk list to walk.
                break;
            }
            pos = (int) (data + size + (size % 2));
        }

        // Integer division turns bits below 8 into zero, and a negative rate from the cast makes
        // the product negative. Both cases fall back to 96000 bytes/s.
        double bytesPerSecond = ((double) rate) * channels * (bits / 8);
        if (bytesPerSecond <= 0) {
            bytesPerSecond = 48000.0 * 2;
        }

        if (dataChunk < 0) {
            // No data chunk found: assume a 44-byte header and treat the rest as PCM.
            dataSize = Math.max(0, (long) input.length - 44);
            // Duration is at least 0.01 s, and the input is returned without changes.
            return new Fixed(input, Math.max(0.01, dataSize / bytesPerSecond), rate, channels, bits, false);
        }

        // A 1,000,044-byte input with data starting at 44 gets a data size of 1,000,000 and a RIFF
        // size of 1,000,036, about 10.4 s at the defaults.
        dataSize = input.length - dataChunk;
        boolean patched = false;
        long current = readLe32(input, dataChunk - 4);
        // The input array is changed in place and returned as Fixed.bytes. It is left as it is
        // when the size already matches.
        if (current != dataSize) {
            patched = true;
            putLe32(input, dataChunk - 4, dataSize);
            putLe32(input, 4, input.length - 8);
        }
        return new Fixed(input, dataSize / bytesPerSecond, rate, channels, bits, patched);
    }

    private static int readLe16(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    private static long readLe32(byte[] data, int offset) {
        return (readLe16(data, offset) | ((long) readLe16(data, offset + 2) << 16)) & 0xffffffffL;
    }

    private static void putLe32(byte[] data, int offset, long v) {
        data[offset] = (byte) v;
        data[offset + 1] = (byte) (v >>> 8);
        data[offset + 2] = (byte) (v >>> 16);
        data[offset + 3] = (byte) (v >>> 24);
    }
}
