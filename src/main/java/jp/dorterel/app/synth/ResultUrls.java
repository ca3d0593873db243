/*
 * Maps WebView requests for result audio to WAV files and streams them with single byte-range
 * support. The URL prefix picks the source: voice previews, dialogues, reading chunks, or plain
 * synthesis jobs when no other prefix matches. Each source only has to resolve an id to a file.
 * The overloads pass null for the sources they omit, and a URL whose source is null gets a 404. A
 * null return means the URL belongs to none of these prefixes or does not end in .wav, so the
 * request is not handled here.
 */
package jp.dorterel.app.synth;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.dorterel.app.voice.VoicePreviews;

/**
 * Serves result WAV files to the WebView from the fixed host dorterel.result. The r/, d/, v/ and
 * c/ prefixes select jobs, dialogues, previews and reading results.
 */
public final class ResultUrls {
    public static final String BASE = "https://dorterel.result/r/";
    private ResultUrls() { }
    public static String urlFor(String id) { return BASE + id + ".wav"; }
    public static WebResourceResponse intercept(SynthesisJobs jobs, WebResourceRequest request) { return intercept(jobs, null, request); }
    public static WebResourceResponse intercept(SynthesisJobs jobs, DialogueQueue dialogues, WebResourceRequest request) { return intercept(jobs, dialogues, null, request); }
    public static WebResourceResponse intercept(SynthesisJobs jobs, DialogueQueue dialogues, VoicePreviews previews, WebResourceRequest request) { return intercept(jobs, dialogues, previews, null, request); }
    public static WebResourceResponse intercept(SynthesisJobs jobs, DialogueQueue dialogues, VoicePreviews previews, ReadingQueue reading, WebResourceRequest request) {
        // A missing URL becomes an empty string, which matches no prefix, so the method returns
        // null.
        String url = request.getUrl() == null ? "" : request.getUrl().toString();
        String base = BASE;
        boolean dialogue = url.startsWith(DialogueQueue.AUDIO_BASE);
        boolean preview = url.startsWith(VoicePreviews.AUDIO_BASE);
        boolean readingChunk = url.startsWith(ReadingQueue.AUDIO_BASE);
        // Precedence is preview, then dialogue, then reading, then the job BASE; if none matched,
        // base stays BASE and the next check rejects the URL.
        if (preview) base = VoicePreviews.AUDIO_BASE;
        else if (!dialogue) {
            if (readingChunk) base = ReadingQueue.AUDIO_BASE;
        } else base = DialogueQueue.AUDIO_BASE;
        if (!url.startsWith(base) || !url.endsWith(".wav")) return null;
        // Cuts the prefix and the four-character ".wav" suffix, so BASE + "abc.wav" gives the id
        // "abc".
        String id = url.substring(base.length(), url.length() - 4);
        // Only 1 to 64 letters, digits, underscores or hyphens pass, so slashes and dots never
        // reach resultFile.
        if (!id.matches("[A-Za-z0-9_-]{1,64}")) return notFound();
        // Jobs are consulted only when no other prefix matched, so jobs must be non-null for plain
        // result URLs.
        File wav = preview && previews != null ? previews.resultFile(id)
                : dialogue && dialogues != null ? dialogues.resultFile(id)
                : readingChunk && reading != null ? reading.resultFile(id)
                : !dialogue && !readingChunk && !preview ? jobs.resultFile(id) : null;
        if (wav == null) return notFound();
        // Defaults to the whole file; for an empty file end is -1.
        long length = wav.length(), start = 0, end = length - 1;
        String rangeHeader = request.getRequestHeaders() == null ? null : request.getRequestHeaders().get("Range");
        boolean partial = false;
        // Only the "bytes=" unit is parsed; any other Range header is ignored and the full file is
        // sent with 200.
        if (rangeHeader != null && rangeHeader.toLowerCase(Locale.US).startsWith("bytes=")) {
            try {
                // With limit 2, "100-200" splits into "100" and "200". A list such as "0-1,5-6"
                // fails to parse and falls back to the full file with partial left false.
                String[] bounds = rangeHeader.substring(6).split("-", 2);
                start = bounds[0].isEmpty() ? 0 : Long.parseLong(bounds[0].trim());
                // An open end such as "bytes=500-" keeps end at length - 1.
                end = bounds.length > 1 && !bounds[1].trim().isEmpty() ? Long.parseLong(bounds[1].trim()) : end;
                // Suffix range (bytes=-N): serve the last N bytes.
                if (bounds[0].isEmpty() && bounds.length > 1) {
                    // For a 1000-byte file, "bytes=-200" gives start 800 and end 999; a suffix
                    // longer than the file starts at 0.
                    start = Math.max(0, length - Long.parseLong(bounds[1].trim()));
                    end = length - 1;
                }
                partial = true;
            } catch (NumberFormatException invalid) { start = 0; end = length - 1; }
            // Even after a parse fallback, an empty file fails here because start 0 is not below
            // length 0.
            if (start < 0 || start >= length || end < start) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Range", "bytes */" + length);
                return new WebResourceResponse("audio/wav", null, 416, "Range Not Satisfiable", headers, empty());
            }
            // An end past the file is clamped: "bytes=0-5000" on 1000 bytes ends at 999.
            end = Math.min(end, length - 1);
        }
        // The range is inclusive, so 800..999 is 200 bytes.
        long bytes = end - start + 1;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        headers.put("Content-Length", String.valueOf(bytes));
        headers.put("Cache-Control", "no-store");
        if (partial) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        try {
            InputStream in = new FileInputStream(wav);
            long skipped = 0;
            // InputStream.skip may skip fewer bytes than asked, so it is repeated until start is
            // reached or skip stops advancing.
            while (skipped < start) { long n = in.skip(start - skipped); if (n <= 0) break; skipped += n; }
            // LimitedStream stops the body after exactly the bytes announced in Content-Length.
            return new WebResourceResponse("audio/wav", null, partial ? 206 : 200,
                    partial ? "Partial Content" : "OK", headers, new LimitedStream(in, bytes));
        } catch (IOException e) { return notFound(); }
    }
    /**
     * Used for bad ids, unknown files, null sources and open failures alike.
     */
    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", new HashMap<>(), empty());
    }
    private static InputStream empty() { return new ByteArrayInputStream(new byte[0]); }
    /**
     * Returns -1 once limit bytes have been read, whatever remains in the wrapped stream; close
     * passes through to it.
     */
    static final class LimitedStream extends InputStream {
        private final InputStream in; private long left;
        LimitedStream(InputStream input, long limit) { in = input; left = limit; }
        @Override public int read() throws IOException {
            if (left <= 0) return -1; int result = in.read(); if (result >= 0) left--; return result;
        }
        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            // The cast cannot overflow because the minimum is at most length, an int.
            if (left <= 0) return -1; int limit = (int) Math.min(length, left);
            int result = in.read(bytes, offset, limit); if (result > 0) left -= result; return result;
        }
        @Override public void close() throws IOException { in.close(); }
    }
}
