package jp.dorterel.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import jp.dorterel.app.server.EngineClient;
import jp.dorterel.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Puts the app on the host as the start does, and takes the engine down after each test. */
public abstract class AppTestSupport {
    /** A GGUF header is all the stand-in engine checks of a model. */
    public static final byte[] GGUF = {'G', 'G', 'U', 'F', 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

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
