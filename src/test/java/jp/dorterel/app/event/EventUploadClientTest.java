/*
 * Tests EventUploadClient against a local HttpServer that plays the gallery on /api/ping and
 * /api/entries. Each reply is a status and a body held in a field that the test swaps between
 * calls. The code helper turns each post into a single string, either the entry id or the failure
 * code. The first test covers refusals made before any upload, and the second covers how the
 * server's answers map to codes.
 */
package jp.dorterel.app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J12: the upload client's checks and how it maps the gallery's answers. */
public class EventUploadClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private EventUploadClient client;
    /**
     * Replies are written as "status body", for example "200 {...}"; the fields are volatile
     * because the server's handler thread reads them while the test thread changes them.
     */
    private volatile String ping = "200 {\"ok\":true}";
    private volatile String entries = "201 {\"ok\":true,\"entry\":{\"id\":\"e1\",\"published\":1}}";
    /**
     * Counts requests that reach /api/entries, so a test can show that a refusal happened before
     * any upload.
     */
    private final AtomicInteger uploads = new AtomicInteger();
    private File wav;

    /**
     * Takes the first three characters as the status and the rest after the space as the body;
     * "302 " gives status 302 and an empty body, sent with length -1 (no body) and a Location
     * pointing at a port where nothing listens.
     */
    private static void answer(HttpExchange ex, String reply) throws IOException {
        int status = Integer.parseInt(reply.substring(0, 3));
        if (status == 302) ex.getResponseHeaders().add("Location", "http://127.0.0.1:1/elsewhere");
        byte[] body = reply.substring(4).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    @Before
    public void gallery() throws Exception {
        // Port 0 lets the system choose a free port; the client's base URL is then built from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/ping", ex -> answer(ex, ping));
        server.createContext("/api/entries", ex -> {
            uploads.incrementAndGet();
            // The upload body is read in full before the reply is sent.
            ex.getRequestBody().readAllBytes();
            answer(ex, entries);
        });
        server.start();
        client = new EventUploadClient(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/api/"));
        wav = tmp.newFile("a.wav");
        Files.write(wav.toPath(), new byte[100]);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Returns the entry id on success or the Failure's code, so each check compares one string;
     * any other exception fails the test.
     */
    private String code(File audio, String caption, String token) {
        try {
            return client.post(audio, caption, "話者", 1.5, true, token).getString("id");
        } catch (EventUploadClient.Failure e) {
            return e.code;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void localChecks() throws Exception {
        assertEquals("INVALID_CAPTION", code(wav, "  ", "t"));
        // 501 emoji are refused but 500 are accepted, although each emoji is two UTF-16 chars, so
        // the caption limit counts each emoji as one character.
        assertEquals("INVALID_CAPTION", code(wav, "😀".repeat(501), "t"));
        assertEquals("e1", code(wav, "😀".repeat(500), "t"));
        assertEquals("TOKEN_REQUIRED", code(wav, "c", "has space"));
        assertEquals("TOKEN_REQUIRED", code(wav, "c", null));
        assertEquals("FILE_MISSING", code(new File(tmp.getRoot(), "none.wav"), "c", "t"));
        // A file that exists but holds no bytes is expected to be refused as INVALID_AUDIO_TYPE.
        assertEquals("INVALID_AUDIO_TYPE", code(tmp.newFile("empty.wav"), "c", "t"));
        // Of all the calls above, only the valid 500-emoji one reaches the upload endpoint.
        assertEquals(1, uploads.get());
    }

    @Test
    public void galleryAnswers() {
        ping = "200 {\"ok\":true,\"max_file_bytes\":99}";
        // When ping lowers max_file_bytes to 99, below the 100-byte file, the upload is refused
        // before it is sent.
        assertEquals("a lowered cap", "FILE_TOO_LARGE", code(wav, "c", "t"));
        assertEquals(0, uploads.get());
        ping = "200 {\"ok\":true,\"max_file_bytes\":999999999999}";
        entries = "401 {\"ok\":false,\"code\":\"FILE_TOO_LARGE\"}";
        // A 401 maps to UNAUTHORIZED even though the body carries a different code.
        assertEquals("UNAUTHORIZED", code(wav, "c", "t"));
        entries = "415 {\"ok\":false}";
        assertEquals("INVALID_AUDIO_TYPE", code(wav, "c", "t"));
        entries = "503 {\"ok\":false}";
        assertEquals("INGEST_DISABLED", code(wav, "c", "t"));
        entries = "201 {\"ok\":true,\"entry\":{\"id\":\"e1\",\"published\":0}}";
        // A 201 whose entry has published 0 counts as UNEXPECTED_RESPONSE.
        assertEquals("UNEXPECTED_RESPONSE", code(wav, "c", "t"));
        entries = "500 not json";
        // A status with no specific mapping and a body that is not JSON becomes "HTTP_" followed
        // by the status.
        assertEquals("HTTP_500", code(wav, "c", "t"));
        ping = "302 ";
        assertEquals("a redirect is not followed", "HTTP_302", code(wav, "c", "t"));
    }
}
