/*
 * Turns a server-sent-event speech response into a finished WAV byte array while passing each
 * audio chunk on as it arrives. read scans lines for data: payloads and parses each one as JSON.
 * It appends decoded PCM after a 44-byte gap, and on the done event writes a RIFF header into that
 * gap and returns the whole buffer. Error events, malformed JSON or base64, and a stream that
 * stops before the done event all end in an IOException.
 */
package jp.dorterel.app.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads OpenAI-compatible SSE PCM events, passes each base64 chunk on, and
 * builds a PCM WAV once done.
 */
final class PcmSpeechStream {
  static byte[] read(InputStream body, Consumer<String> audioConsumer) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
    // The WAV header describes PCM16 mono / 44.1 kHz.
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    pcm.write(new byte[44]);  // header placeholder, filled once the length is known.
    try {
      for (String line; (line = reader.readLine()) != null; ) {
        if (!line.startsWith("data:")) continue;
        String data = line.substring("data:".length()).trim();
        if (data.equals("[DONE]")) break;
        JSONObject event = new JSONObject(data);
        switch (event.optString("type")) {
          case "speech.audio.delta":
            byte[] bytes = Base64.getDecoder().decode(event.getString("audio"));
            // An odd byte count would split a 16-bit sample, so the chunk is rejected.
            if ((bytes.length & 1) != 0) throw new IOException("PCMサンプルが不完全です");
            pcm.write(bytes);
            // The consumer gets the original base64 text, not the decoded bytes, and never gets
            // empty chunks.
            if (bytes.length > 0) audioConsumer.accept(event.getString("audio"));
            break;
          case "speech.audio.done":
            // A size of 44 means only the placeholder is present, so no delta carried samples.
            if (pcm.size() <= 44) throw new IOException("音声が空です");
            byte[] wav = pcm.toByteArray();
            ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size counts everything after its own 8 bytes: 1000 PCM bytes give a
            // 1044-byte array and 1036 here.
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(wav.length - 8);
            header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
            // Byte rate is 44100 samples × 2 bytes × 1 channel = 88200.
            header.putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200);
            header.putShort((short) 2).putShort((short) 16);
            header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(wav.length - 44);
            return wav;
          default:
            if (event.has("error") || "error".equals(event.optString("type"))) {
              throw new IOException("音声の生成に失敗しました: " + event.optString("error"));
            }
        }
      }
    } catch (JSONException | IllegalArgumentException e) {
      // Invalid base64 reaches here as IllegalArgumentException from the decoder.
      throw new IOException("PCM応答の形式が不正です", e);
    }
    // Reached when the stream ends, or [DONE] arrives, before speech.audio.done.
    throw new IOException("音声を受信中に接続が終了しました");
  }
}
