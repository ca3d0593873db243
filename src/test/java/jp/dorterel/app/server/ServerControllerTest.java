/*
 * Tests ServerController's states and failure codes without a real engine. A Scheduler runs posted
 * and worker tasks inline and keeps delayed ones, newProcess takes FakeProcess instances from a
 * queue, and now() jumps 30 seconds on each call. The listener records each change as
 * "STATE:code", and last() reads the newest one. FakeProcess either serves /health on port 8080,
 * logs a line and dies, or never answers.
 */
package jp.dorterel.app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.dorterel.app.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the engine's states and failure codes, through the Scheduler and newProcess seams. */
@RunWith(RobolectricTestRunner.class)
public class ServerControllerTest extends AppTestSupport {
    /**
     * A thread-safe list, because in one test the listener is called from a start thread while the
     * test thread polls it.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Delayed tasks are kept here instead of being run, so a test can fire the idle timer when it
     * chooses.
     */
    private final List<Runnable> delayed = new ArrayList<>();
    private final Deque<FakeProcess> processes = new ArrayDeque<>();
    private long clock;

    /**
     * post and worker run at once on the calling thread, so startAndWait is synchronous apart from
     * the health wait.
     */
    private final ServerController.Scheduler scheduler = new ServerController.Scheduler() {
        @Override public void post(Runnable r) { r.run(); }
        @Override public void postDelayed(Runnable r, long ms) { delayed.add(r); }
        @Override public void remove(Runnable r) { delayed.remove(r); }
        @Override public void worker(Runnable r) { r.run(); }
    };

    private ServerController controller() {
        ServerController c = new ServerController(app, scheduler) {
            // Every start takes the next queued process; if none is queued, remove() throws.
            @Override protected ServerProcess newProcess() { return processes.remove(); }
            // Each reading of the clock moves it 30 seconds on, so a health wait that never
            // succeeds runs out after only a few checks.
            @Override protected long now() { return clock += 30_000; }
        };
        c.setListener((state, message, code) -> states.add(state + ":" + code));
        return c;
    }

    private String last() {
        return states.get(states.size() - 1);
    }

    @Test
    public void readyThenIdleStopThenStartsAgain() throws Exception {
        installModel();
        processes.add(new FakeProcess(true, null));
        processes.add(new FakeProcess(true, null));
        ServerController c = controller();
        assertTrue(c.startAndWait());
        assertEquals("READY:", last());
        // Reaching READY schedules exactly one delayed task, and running it stops the engine with
        // code "idle".
        assertEquals(1, delayed.size());
        delayed.get(0).run();
        assertEquals("STOPPED:idle", last());
        assertTrue(c.startAndWait());
        assertEquals("READY:", last());
        c.shutdown();
    }

    @Test
    public void failureCodes() throws Exception {
        ServerController c = controller();
        // Without a model, startAndWait fails with no_model before any process is taken.
        assertFalse(c.startAndWait());
        assertEquals("ERROR:no_model", last());

        installModel();
        // A dying line about failing to bind maps to port_busy, while any other dying line maps to
        // engine_died.
        processes.add(new FakeProcess(false, "error: could not bind to 127.0.0.1:8080"));
        assertFalse(c.startAndWait());
        assertEquals("ERROR:port_busy", last());

        processes.add(new FakeProcess(false, "segfault"));
        assertFalse(c.startAndWait());
        assertEquals("ERROR:engine_died", last());

        // A process that stays alive but never answers health checks ends in timeout.
        processes.add(new FakeProcess(false, null));
        assertFalse(c.startAndWait());
        assertEquals("ERROR:timeout", last());

        FakeProcess engine = new FakeProcess(true, null);
        processes.add(engine);
        assertTrue(c.startAndWait());
        // If a running engine dies later, the exit listener reports engine_died.
        engine.die();
        assertEquals("ERROR:engine_died", last());
        c.shutdown();
    }

    @Test
    public void foreignEngineOnThePortIsPortBusy() throws Exception {
        installModel();
        // A server already answers /health on 8080, and no process is queued, so the foreign
        // engine must be detected before newProcess is called.
        HttpServer other = FakeProcess.health();
        try {
            assertFalse(controller().startAndWait());
            assertEquals("ERROR:port_busy", last());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void stopDuringStartEndsStoppedWithoutError() throws Exception {
        installModel();
        processes.add(new FakeProcess(false, null));
        // now() is not overridden here, so the start waits on the real clock and is still in
        // progress when stop is called.
        ServerController c = new ServerController(app, scheduler) {
            @Override protected ServerProcess newProcess() { return processes.remove(); }
        };
        c.setListener((state, message, code) -> states.add(state + ":" + code));
        boolean[] result = {true};
        Thread start = new Thread(() -> result[0] = c.startAndWait());
        start.start();
        while (!states.contains("STARTING:")) Thread.sleep(10);
        c.stop("中止", ServerController.CODE_ABORTED);
        start.join(10_000);
        assertFalse(result[0]);
        // A stop during start ends as STOPPED with the aborted code, not as an error.
        assertEquals("STOPPED:aborted", last());
        c.shutdown();
    }

    /** A process that answers /health on port 8080, or logs a line and dies, or never answers. */
    static final class FakeProcess extends ServerProcess {
        private final boolean healthy;
        private final String dyingLine;
        /**
         * Volatile because the controller may read these from other threads than the one that set
         * them.
         */
        private volatile boolean alive;
        private volatile Runnable exit;
        private HttpServer http;

        FakeProcess(boolean healthy, String dyingLine) {
            this.healthy = healthy;
            this.dyingLine = dyingLine;
        }

        static HttpServer health() throws IOException {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            http.createContext("/health", ex -> {
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            http.start();
            return http;
        }

        @Override public void setExitListener(Runnable listener) { exit = listener; }

        @Override public boolean isAlive() { return alive; }

        /**
         * Marks the process alive, then either logs the dying line and dies at once, or starts the
         * health server, or, when neither applies, stays alive without answering.
         */
        @Override
        public synchronized void start(Context ctx, File config, File specs, boolean zonos, LogSink sink)
                throws IOException {
            alive = true;
            if (dyingLine != null) {
                sink.line(dyingLine);
                die();
            } else if (healthy) {
                http = health();
            }
        }

        /**
         * Stops the process, then runs the exit listener the way a real process exit would.
         */
        void die() {
            stop();
            if (exit != null) exit.run();
        }

        @Override
        public void stop() {
            alive = false;
            // Clearing http makes a second stop do nothing.
            if (http != null) http.stop(0);
            http = null;
        }
    }
}
