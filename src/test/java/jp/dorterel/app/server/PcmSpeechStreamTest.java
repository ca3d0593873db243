/*
 * Tests PcmSpeechStream.read, which turns a server-sent-events stream of base64 PCM deltas into
 * one WAV and hands each non-empty chunk to a callback. The first test checks the joined WAV's
 * size and header fields, and the second checks the message for each kind of broken stream.
 */
package jp.dorterel.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** J4 (ZONOS3-Mini): the SSE PCM stream becomes a WAV, chunk by chunk. */
public class PcmSpeechStreamTest {
    /**
     * Builds one speech.audio.delta event whose audio is the given number of zero bytes in base64.
     */
    private static String delta(int bytes) {
        return "data: {\"type\":\"speech.audio.delta\",\"audio\":\""
                + Base64.getEncoder().encodeToString(new byte[bytes]) + "\"}\n\n";
    }

    private static byte[] read(String sse, List<String> chunks) throws IOException {
        return PcmSpeechStream.read(new ByteArrayInputStream(sse.getBytes(StandardCharsets.UTF_8)), chunks::add);
    }

    private static String refusal(String sse) {
        try {
            read(sse, new ArrayList<>());
            fail();
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void deltasJoinIntoAWav() throws Exception {
        List<String> chunks = new ArrayList<>();
        // The comment line is skipped and the empty delta is not passed on, which leaves two
        // chunks; 100 + 100 PCM bytes plus a 44-byte header give 244 bytes, RIFF size 244 − 8 =
        // 236, data size 200, and 44100 Hz at offset 24.
        byte[] wav = read(": comment\n" + delta(100) + delta(0) + delta(50 * 2)
                + "data: {\"type\":\"speech.audio.done\"}\n\ndata: [DONE]\n\n", chunks);
        assertEquals(2, chunks.size());
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(244, wav.length);
        assertEquals(236, h.getInt(4));
        assertEquals(44100, h.getInt(24));
        assertEquals(200, h.getInt(40));
    }

    @Test
    public void brokenStreamsAreRefused() {
        // An odd byte count cannot form whole samples.
        assertEquals("PCMサンプルが不完全です", refusal(delta(3)));
        assertEquals("音声の生成に失敗しました: overload",
                refusal(delta(4) + "data: {\"type\":\"error\",\"error\":\"overload\"}\n\n"));
        // A stream that ends without speech.audio.done is treated as a dropped connection, even
        // when [DONE] is present.
        assertEquals("音声を受信中に接続が終了しました", refusal(delta(4)));
        assertEquals("音声を受信中に接続が終了しました", refusal(delta(4) + "data: [DONE]\n\n"));
        // A done event with no audio before it is refused as empty.
        assertEquals("音声が空です", refusal("data: {\"type\":\"speech.audio.done\"}\n\n"));
        assertEquals("PCM応答の形式が不正です", refusal("data: {not json\n\n"));
    }
}
