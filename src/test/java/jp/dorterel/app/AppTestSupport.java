package jp.dorterel.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import jp.dorterel.app.server.EngineClient;
import jp.dorterel.host.AndroidHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Puts the app on the host as the start does, and takes the engine down after each test. */
public abstract class AppTestSupport {
    /** A GGUF header is all the stand-in engine checks of a model. */
    public static final byte[] GGUF = {'G', 'G', 'U', 'F', 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    /** The end of the exhibition (2026-12-22 00:00 JST), as MainActivity has it. */
    public static final long EXPIRY = 1_797_865_200_000L;

    protected Application app;
    protected File media;

    @Before
    public void putOnHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        media = Files.createTempDirectory("media").toFile();
        AndroidHost.prepare(media);
    }

    /** Places an Irodori model where the app imports models. */
    protected File installModel() throws Exception {
        File model = new File(app.getFilesDir(), "models/irodori-tts-v4-small-q8_0.gguf");
        model.getParentFile().mkdirs();
        Files.write(model.toPath(), GGUF);
        return model;
    }

    /** The bridge as MainActivity makes it, behind the expiry check. */
    protected Bridge bridge() {
        return new Bridge(Robolectric.buildActivity(MainActivity.class).get(), new WebView(app),
                EngineHost.get(app), true);
    }

    public static JSONObject ok(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        assertTrue(json, o.getBoolean("ok"));
        return o;
    }

    /** A 48 kHz mono PCM16 WAV of a tone. */
    public static byte[] wav(int frames) {
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(48000).putInt(96000);
        b.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) b.putShort((short) (8000 * Math.sin(i / 10.0)));
        return b.array();
    }

    @After
    public void takeEngineDown() throws Exception {
        Field instance = EngineHost.class.getDeclaredField("instance");
        instance.setAccessible(true);
        EngineHost host = (EngineHost) instance.get(null);
        if (host != null) host.server.shutdown();
        instance.set(null, null);
        Field queues = TtsForegroundService.class.getDeclaredField("queues");
        queues.setAccessible(true);
        ((Collection<?>) queues.get(null)).clear();
        Field held = TtsForegroundService.class.getDeclaredField("sessionHeld");
        held.setAccessible(true);
        held.set(null, false);
        AndroidHost.idle(0);
        EngineClient engine = EngineClient.local(8080);
        for (int i = 0; i < 100 && engine.health(); i++) Thread.sleep(100);
        assertTrue("the engine still holds port 8080", !engine.health());
    }

    /** Idles the main looper (moving the fake clock with real time) until the condition holds. */
    public static void await(String what, long seconds, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
            AndroidHost.idle(20);
        }
    }

    /** The events pushed to the page so far, as "name json". */
    public static boolean pushed(String name, String contains) {
        for (String script : AndroidHost.scripts) {
            String event = AndroidHost.event(script);
            if (event != null && event.startsWith(name + " ") && event.contains(contains)) return true;
        }
        return false;
    }
}
