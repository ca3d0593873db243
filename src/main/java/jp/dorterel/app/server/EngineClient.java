package jp.dorterel.app.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.dorterel.app.model.ZonosBundle;
import jp.dorterel.app.synth.SpeechRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Minimal Java HTTP client for the local OpenAI-compatible Xross Core server. */
public final class EngineClient {
  // Speech timeouts only bound the connection and each read, not the total
  // synthesis length.
  public static final int HEALTH_TIMEOUT_MS = 1200;
  public static final int SPEECH_CONNECT_TIMEOUT_MS = 5000;
  public static final int SPEECH_READ_TIMEOUT_MS = 15 * 60_000;

  private final String baseUrl;
  private final int healthTimeoutMs;
  private final int connectTimeoutMs;
  private final int readTimeoutMs;
  private volatile HttpURLConnection active;

  public EngineClient(String baseUrl) {
    this(baseUrl, HEALTH_TIMEOUT_MS, SPEECH_CONNECT_TIMEOUT_MS, SPEECH_READ_TIMEOUT_MS);
  }

  EngineClient(String baseUrl, int healthTimeoutMs, int connectTimeoutMs, int readTimeoutMs) {
    this.baseUrl = baseUrl.endsWith("/")
        ? baseUrl.substring(0, baseUrl.length() - 1)
        : baseUrl;
    this.healthTimeoutMs = healthTimeoutMs;
    this.connectTimeoutMs = connectTimeoutMs;
    this.readTimeoutMs = readTimeoutMs;
  }

  /** Client for the loopback endpoint on the given port. */
  public static EngineClient local(int port) {
    return new EngineClient("http://127.0.0.1:" + port);
  }

  /**
   * Only creates the connection object. Timeouts set afterwards still apply, because nothing
   * connects until the response code or output stream is requested.
   */
  private HttpURLConnection open(String path) throws IOException {
    URL url = new URL(baseUrl + path);
    return (HttpURLConnection) url.openConnection();
  }

  /** Check whether the native engine is accepting requests. */
  public boolean health() {
    HttpURLConnection connection = null;
    try {
      connection = open("/health");
      // Only HTTP 200 counts as healthy.
      connection.setConnectTimeout(healthTimeoutMs);
      connection.setReadTimeout(healthTimeoutMs);
      // This call opens the connection. A refused connection, a timeout or any other exception is
      // reported as false.
      return connection.getResponseCode() == 200;
    } catch (Exception e) {
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /** Submit one speech request and return the engine's complete WAV body. */
  public byte[] speech(SpeechRequest request) throws IOException {
    return speech(request, () -> false);
  }

  /** Cancellable variant. Keeps UI callers from owning HTTP connections. */
  public byte[] speech(SpeechRequest request, BooleanSupplier cancelled)
      throws IOException {
    return speech(request, cancelled, null);
  }

  public byte[] speech(
      SpeechRequest request, BooleanSupplier cancelled, File modelFile) throws IOException {
    return speech(request, cancelled, modelFile, null);
  }

  /**
   * Submit one speech request. The response body is returned as is, unless a
   * ZONOS3-Mini model is used with an audio consumer; then the ``pcm + sse``
   * streaming mode is requested.
   */
  public byte[] speech(
      SpeechRequest request, BooleanSupplier cancelled, File modelFile, File referenceFile)
      throws IOException {
    return speech(request, cancelled, modelFile, referenceFile, null);
  }

  public byte[] speech(
      SpeechRequest request, BooleanSupplier cancelled, File modelFile, File referenceFile,
      Consumer<String> audioConsumer) throws IOException {
    // Streaming is used only for a backbone model with a consumer. Otherwise the whole response
    // body is returned unchanged.
    boolean backbone = ZonosBundle.isBackbone(modelFile);
    boolean streamRequested = backbone && audioConsumer != null;
    final byte[] body;
    try {
      JSONObject payload = SpeechRequestJson.toJson(
          request, backbone, referenceFile);
      if (streamRequested) {
        payload.put("response_format", "pcm").put("stream_format", "sse");
      }
      body = payload.toString().getBytes(StandardCharsets.UTF_8);
    } catch (JSONException e) {
      throw new IOException("リクエストを JSON にできません: " + e.getMessage(), e);
    }

    HttpURLConnection connection = open("/v1/audio/speech");
    // Published before the cancel check so disconnectActive on another thread can abort it. A
    // cancellation already flagged stops here before anything is sent.
    active = connection;
    try {
      if (cancelled.getAsBoolean()) {
        throw new IOException("中止されました");
      }
      connection.setConnectTimeout(connectTimeoutMs);
      connection.setReadTimeout(readTimeoutMs);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");

      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }

      // Blocks until the headers arrive. Each read then waits up to readTimeoutMs, but the whole
      // transfer has no overall limit.
      int status = connection.getResponseCode();
      if (status != 200) {
        // Do not dump the whole response stream into the UI/log. Keep the
        // message short.
        throw new IOException("HTTP " + status);
      }
      ByteArrayOutputStream audio = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        if (streamRequested) {
          // Returns a WAV built from the streamed PCM chunks, not the raw SSE text.
          return PcmSpeechStream.read(in, audioConsumer);
        }
        byte[] buffer = new byte[65536];
        int n;
        // The loop ends at -1, which means end of stream.
        while ((n = in.read(buffer)) > 0) {
          audio.write(buffer, 0, n);
        }
        return audio.toByteArray();
      }
    } finally {
      // Cleared before disconnecting so a later disconnectActive never touches a finished request.
      // This runs on success, error and cancel alike.
      active = null;
      connection.disconnect();
    }
  }

  /** Abort the in-flight speech request, if any. */
  public void disconnectActive() {
    // Reads the volatile field once so it cannot turn null between the check and the call.
    HttpURLConnection connection = active;
    if (connection != null) connection.disconnect();
  }
}
