/*
 * Uploads one audio file with a caption to a gallery ingestion service and returns the created
 * entry as JSON. `post` first checks the caption, token and file locally. It then sends a GET to
 * "ping" to learn the server's size limit, and streams a multipart POST to "entries" with the file
 * copied straight from disk between a prefix of form fields and a closing boundary. `open` gives
 * both requests the same bearer token and connection settings. `read` turns each reply into JSON
 * or into a `Failure` whose code comes from the HTTP status or the JSON "code" field.
 */
package jp.dorterel.app.event;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts one generated WAV to the exhibition gallery ingestion endpoint. */
public final class EventUploadClient {
    public static final String TOKEN_FILE = "event-upload.token";
    /**
     * 25 MiB, i.e. 26,214,400 bytes; this is also the ceiling on whatever limit the server
     * reports.
     */
    public static final long MAX_BYTES = 25L * 1024L * 1024L;
    public static final int MAX_CAPTION = 500;

    /**
     * Replies longer than 65,536 bytes are rejected rather than buffered.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    private final URL endpoint;

    public EventUploadClient() { this(productionEndpoint()); }

    /**
     * Lets a caller supply a different base URL, which `open` resolves the "ping" and "entries"
     * paths against.
     */
    EventUploadClient(URL endpoint) { this.endpoint = endpoint; }

    private static URL productionEndpoint() {
        // The system property dorterel.eventEndpoint points runs away from the production host.
        try { return new URL(System.getProperty("dorterel.eventEndpoint",
                "https://gallery.example/api/event/app/")); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    /**
     * Extends IOException so callers catch it with ordinary I/O errors; `code` is a fixed
     * machine-readable tag, and the message is user-facing Japanese text.
     */
    public static final class Failure extends IOException {
        public final String code;
        public Failure(String code, String message) { super(message); this.code = code; }
    }

    public JSONObject post(File audio, String caption, String speakerName,
                           double durationSec, boolean published, String token) throws IOException {
        // Counting code points lets a 500-emoji caption pass even though its UTF-16 length is
        // 1000; a caption that is only whitespace is rejected.
        if (caption == null || caption.trim().isEmpty() || caption.codePointCount(0, caption.length()) > MAX_CAPTION) {
            throw new Failure("INVALID_CAPTION", "キャプションは1\u301c500文字で入力してください。");
        }
        // Allows only 1 to 4096 printable ASCII characters with no space, which also keeps CR and
        // LF out of the Authorization header.
        if (token == null || !token.matches("[\\x21-\\x7E]{1,4096}")) {
            throw new Failure("TOKEN_REQUIRED", "展示会の投稿トークンが設定されていません。");
        }
        if (audio == null || !audio.isFile()) {
            throw new Failure("FILE_MISSING", "生成した音声が見つかりません。");
        }
        // The length is read once and reused for both size checks and the declared request length,
        // so the file must not change until the upload ends.
        long audioBytes = audio.length();
        if (audioBytes == 0) {
            throw new Failure("INVALID_AUDIO_TYPE", "投稿できる音声データがありません。");
        }
        if (audioBytes > MAX_BYTES) throw tooLarge();

        // Opening the file before any network call means an unreadable file fails without
        // contacting the server.
        try (FileInputStream audioStream = new FileInputStream(audio)) {
            HttpURLConnection ping = open("ping", "GET", token);
            final JSONObject limits;
            try { limits = read(ping, HttpURLConnection.HTTP_OK); } finally { ping.disconnect(); }
            // The server can lower the limit but not raise it: a reported 10 MiB rejects a 12 MiB
            // file, while a reported 50 MiB still caps at 25 MiB; a missing key leaves 25 MiB.
            long accepted = Math.min(MAX_BYTES, limits.optLong("max_file_bytes", MAX_BYTES));
            if (audioBytes > accepted) throw tooLarge();

            // A random boundary is unlikely to occur inside the caption or the audio bytes.
            String boundary = "Dorterel" + UUID.randomUUID().toString().replace("-", "");
            StringBuilder body = new StringBuilder();
            field(body, boundary, "caption", caption);
            // A blank speaker name, or one over 80 code points, is silently left out rather than
            // failing the upload.
            if (speakerName != null && !speakerName.trim().isEmpty()
                    && speakerName.codePointCount(0, speakerName.length()) <= 80) {
                field(body, boundary, "speaker_name", speakerName);
            }
            field(body, boundary, "published", published ? "1" : "0");
            // NaN, infinite, zero or negative durations are omitted.
            if (Double.isFinite(durationSec) && durationSec > 0) {
                field(body, boundary, "duration_sec", Double.toString(durationSec));
            }
            body.append("--").append(boundary)
                    .append("\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"voice.wav\"")
                    .append("\r\nContent-Type: audio/wav\r\n\r\n");
            // The prefix is measured in UTF-8 bytes, not characters, so a Japanese caption is
            // counted correctly in the fixed length.
            byte[] prefix = body.toString().getBytes(StandardCharsets.UTF_8);
            byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII);

            HttpURLConnection upload = open("entries", "POST", token);
            try {
                upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                upload.setDoOutput(true);
                // Declared length is prefix bytes plus file bytes plus suffix bytes; the stream
                // must write exactly this many.
                upload.setFixedLengthStreamingMode(prefix.length + audioBytes + suffix.length);
                try (OutputStream out = upload.getOutputStream()) {
                    out.write(prefix);
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = audioStream.read(buffer)) != -1; ) out.write(buffer, 0, read);
                    out.write(suffix);
                }
                JSONObject response = read(upload, HttpURLConnection.HTTP_CREATED);
                JSONObject entry = response.optJSONObject("entry");
                // The entry must have a non-empty id and echo the requested published flag, so a
                // server that ignores the flag counts as a failure.
                if (entry == null || entry.optString("id", "").isEmpty()
                        || entry.optInt("published", -1) != (published ? 1 : 0)) {
                    throw new Failure("UNEXPECTED_RESPONSE", "投稿結果を確認できません。スタッフに確認してください。");
                }
                return entry;
            } finally {
                upload.disconnect();
            }
        }
    }

    private HttpURLConnection open(String suffix, String method, String token) throws IOException {
        // Resolving relative to the base keeps its last path segment only if the base ends in a
        // slash.
        HttpURLConnection connection =
                (HttpURLConnection) new URL(endpoint, suffix).openConnection();
        // A 3xx reply is not followed; `read` turns it into an HTTP_3xx failure, and the token is
        // never sent to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(25_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "Dorterel-Exhibition/1.0");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    private static void field(StringBuilder body, String boundary, String name, String value) {
        body.append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n");
    }

    private static JSONObject read(HttpURLConnection connection, int success) throws IOException {
        int code = connection.getResponseCode();
        JSONObject json;
        // For 4xx and 5xx replies the error stream may be null; the loop then reads nothing and
        // the body becomes an empty object.
        try (InputStream source = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; source != null && (read = source.read(buffer)) != -1; ) {
                if (bytes.size() + read > MAX_RESPONSE_BYTES) {
                    throw new Failure("UNEXPECTED_RESPONSE", "投稿サイトからの応答を確認できません。");
                }
                bytes.write(buffer, 0, read);
            }
            // An unparseable body becomes an empty object, so `ok` reads as false and the status
            // code still selects the error.
            try { json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)); }
            catch (JSONException e) { json = new JSONObject(); }
        }
        // Success needs both the expected status, 200 for ping and 201 for upload, and "ok": true
        // in the body.
        if (code != success || !json.optBoolean("ok")) {
            String errorCode = json.optString("code");
            if (code == 401 || "UNAUTHORIZED".equals(errorCode)) {
                throw new Failure("UNAUTHORIZED", "投稿トークンが認証されませんでした。スタッフにお知らせください。");
            }
            if (code == 413 || "FILE_TOO_LARGE".equals(errorCode)) throw tooLarge();
            if (code == 415 || "INVALID_AUDIO_TYPE".equals(errorCode)) {
                throw new Failure("INVALID_AUDIO_TYPE", "投稿サイトが音声形式を受け付けませんでした。");
            }
            if (code == 503 || "INGEST_DISABLED".equals(errorCode)) {
                throw new Failure("INGEST_DISABLED", "現在、展示会ギャラリーの投稿受付は停止しています。");
            }
            if ("INVALID_CAPTION".equals(errorCode)) {
                throw new Failure(errorCode, "投稿サイトがキャプションを受け付けませんでした。");
            }
            // Any other failure keeps its status, e.g. HTTP_500, or HTTP_200 when a ping reply
            // lacks "ok".
            throw new Failure("HTTP_" + code, "投稿結果を確認できません。スタッフに確認してください。");
        }
        return json;
    }

    private static Failure tooLarge() {
        return new Failure("FILE_TOO_LARGE", "音声が投稿サイトのサイズ上限を超えています。");
    }
}
