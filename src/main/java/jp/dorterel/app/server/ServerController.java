/*
 * Runs one local engine server process on a fixed port and reports its state to a single listener.
 * It picks the model to run, writes the config, launches a ServerProcess, then polls the health
 * check until the server is ready or a deadline passes. Two monitors work together: `operations`
 * runs whole start and switch operations one at a time, and `lock` guards the short reads and
 * writes of shared state. `generation` is bumped by stop and shutdown, so running operations and
 * callbacks from replaced processes see they are stale and give up. An idle timer stops a READY
 * server that no caller has marked in use through beginUse/endUse, and shutdown is final.
 */
package jp.dorterel.app.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.dorterel.app.Prefs;
import jp.dorterel.app.model.ModelLibrary;
import jp.dorterel.app.model.ZonosBundle;

/**
 * tts-server プロセスを管理し、起動・切り替え・停止の状態をUIへ通知する。
 * 使用されていない間は一定時間後に自動で停止する。
 */
public class ServerController {
    public enum State { STOPPED, STARTING, READY, SWITCHING, ERROR }

    /**
     * Codes sent to the listener with a state; CODE_NONE goes with normal progress, and
     * startOperation also reports the plain string "engine_died".
     */
    public static final String CODE_NO_MODEL = "no_model";
    public static final String CODE_PORT_BUSY = "port_busy";
    public static final String CODE_TIMEOUT = "timeout";
    public static final String CODE_ABORTED = "aborted";
    public static final String CODE_EXEC_FAILED = "exec_failed";
    public static final String CODE_IDLE = "idle";
    public static final String CODE_NONE = "";

    /**
     * Called through the scheduler (the main looper by default), and only for the newest state
     * change still pending when the posted task runs.
     */
    public interface Listener {
        void onState(State state, String message, String code);
    }

    /**
     * setState is only called while lock is held, and snapshot reads under lock, so the three
     * fields always come from the same change.
     */
    public static final class Snapshot {
        public final State state;
        public final String message;
        public final String code;

        Snapshot(State state, String message, String code) {
            this.state = state;
            this.message = message;
            this.code = code;
        }
    }

    /**
     * post, postDelayed and remove act on one queue, and worker runs a task off that queue; the
     * idle timer fires on the queue but does its stopping through worker.
     */
    interface Scheduler {
        void post(Runnable r);
        void postDelayed(Runnable r, long ms);
        void remove(Runnable r);
        void worker(Runnable r);
    }

    private static final String TAG = "TtsServer";
    public static final int PORT = 8080;
    public static final int MAX_THREADS = 8;
    /**
     * Public default equal to the constructor's 180-second fallback; the timer itself uses the
     * idleStopMs field.
     */
    public static final long IDLE_STOP_MS = 180_000L;
    /**
     * How long startOperation polls a newly launched process before it gives up with CODE_TIMEOUT.
     */
    private static final int START_TIMEOUT_SEC = 90;

    private final Context ctx;
    private final Scheduler scheduler;
    private volatile State state = State.STOPPED;
    private volatile String stateMessage = "";
    private volatile String stateCode = CODE_NONE;
    private volatile Listener listener;
    /**
     * active is the model set by switchModel or restored from prefs; lastResolved is whatever
     * activeModelFile last returned, which can be a default file that does not exist.
     */
    private volatile File active;
    private volatile File lastResolved;
    private volatile ServerProcess process = new ServerProcess();
    private volatile int threads;
    private final EngineClient client = EngineClient.local(PORT);
    /**
     * Lock order: operations is taken before lock, and nothing waits on operations while holding
     * lock.
     */
    private final Object operations = new Object();
    private final Object lock = new Object();
    private final long idleStopMs;
    /**
     * Bumped on every cancel, so an idle callback that is already queued can tell it has been
     * replaced.
     */
    private long idleGeneration;
    private Runnable idleStop;
    private boolean closed;
    private volatile boolean inUse;
    /**
     * Bumped by stop and shutdown; operations capture it at entry, and checkCurrent aborts them
     * once it has moved on.
     */
    private long generation;
    /**
     * Id of the latest setState; posted deliveries with an older id are dropped.
     */
    private long notification;
    /**
     * Set by inspectLog when the current process logs a bind error; cleared before each launch.
     */
    private volatile boolean bindFailed;

    public ServerController(Context ctx) {
        this(ctx, new Scheduler() {
            final Handler handler = new Handler(Looper.getMainLooper());

            @Override public void post(Runnable r) { handler.post(r); }

            @Override public void postDelayed(Runnable r, long ms) { handler.postDelayed(r, ms); }

            @Override public void remove(Runnable r) { handler.removeCallbacks(r); }

            @Override public void worker(Runnable r) { new Thread(r, "tts-idle-stop").start(); }
        });
    }

    /**
     * The stored thread count is not clamped here, only in setThreads. The idle delay is read in
     * seconds, so the default 180 becomes 180000 ms.
     */
    ServerController(Context context, Scheduler scheduler) {
        this.scheduler = scheduler;
        ctx = context.getApplicationContext();
        threads = prefs().getInt(Prefs.KEY_THREADS, 4);
        idleStopMs = Prefs.debugInt(ctx, Prefs.KEY_IDLE_STOP_SEC, 180) * 1000L;
        String saved = prefs().getString(Prefs.KEY_MODEL_PATH, "");
        // Seeds lastResolved so hasKnownModel can answer before activeModelFile has run.
        if (!saved.isEmpty()) lastResolved = new File(saved);
    }

    private SharedPreferences prefs() { return Prefs.of(ctx); }

    public void setListener(Listener l) { listener = l; }

    public State state() { return state; }

    /**
     * Callers hold lock. The listener is read when the task runs, so a listener set after the
     * change still gets it; after shutdown, closed blocks every delivery.
     */
    private void setState(State st, String msg, String code) {
        state = st;
        stateMessage = msg;
        stateCode = code;
        long id = ++notification;
        Log.i(TAG, "state=" + st + " code=" + code + " " + msg);
        scheduler.post(() -> {
            Listener current;
            synchronized (lock) {
                if (closed || id != notification) return;
                current = listener;
            }
            if (current != null) current.onState(st, msg, code);
        });
    }

    public long idleStopMs() {
        return idleStopMs;
    }

    public Snapshot snapshot() {
        synchronized (lock) {
            return new Snapshot(state, stateMessage, stateCode);
        }
    }

    public String stateMessage() { return stateMessage; }

    public String stateCode() { return stateCode; }

    public boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    /**
     * Overridable hooks for process creation, spec and config files, and the clock that the start
     * deadline uses.
     */
    protected ServerProcess newProcess() { return new ServerProcess(); }

    protected File prepareSpecs() throws IOException { return ServerConfig.prepareSpecs(ctx); }

    protected File writeConfig(File model) throws IOException {
        return ServerConfig.write(ctx, model, threads, PORT);
    }

    protected long now() { return SystemClock.elapsedRealtime(); }

    /** 現在有効なモデル。未選択なら先頭のv4-smallを既定とする。 */
    public File activeModelFile() {
        // Order of resolution: the in-memory choice, then the saved path, then autoSelect. Only
        // the first two set active, so the fallback rescans on every call and may return a missing
        // file.
        if (active != null && active.exists()) {
            lastResolved = active;
            return active;
        }
        String saved = prefs().getString(Prefs.KEY_MODEL_PATH, "");
        if (!saved.isEmpty()) {
            File f = new File(saved);
            if (f.exists()) {
                active = f;
                lastResolved = f;
                return f;
            }
            // A saved path whose file is gone is dropped from prefs, so later calls go straight to
            // autoSelect.
            prefs().edit().remove(Prefs.KEY_MODEL_PATH).apply();
        }
        lastResolved = autoSelect();
        return lastResolved;
    }

    public boolean hasKnownModel() {
        // Uses the cached result without rescanning, so it reflects the last activeModelFile call.
        return lastResolved != null && lastResolved.exists();
    }

    private File autoSelect() {
        // v4-small を優先し、次に最初の有効なエントリを選ぶ。どれも無ければ
        // 取り込み先の既定ファイルを返し、no-model 報告ではそのパスを示す。
        List<ModelLibrary.Entry> entries = new ArrayList<>(ModelLibrary.scan(ctx));
        // Sorting by file name, then by absolute path, makes the choice independent of scan order;
        // for two files with the same name, the smaller path wins.
        Collections.sort(entries, (a, b) -> {
            int primary = a.file.getName().compareTo(b.file.getName());
            return primary != 0 ? primary : a.file.getAbsolutePath().compareTo(b.file.getAbsolutePath());
        });
        for (ModelLibrary.Entry e : entries) {
            if (e.valid && e.file.getName().contains("v4-small")) return e.file;
        }
        for (ModelLibrary.Entry e : entries) {
            if (e.valid) return e.file;
        }
        return new File(ModelLibrary.importDir(ctx), "irodori-tts-v4-small-q8_0.gguf");
    }

    /**
     * Reads from whichever process is current; each launch replaces it.
     */
    public int engineCores() {
        return process.lastForkCores();
    }

    public boolean hasModel() { return activeModelFile().exists(); }

    /** 参照音声WAV。 */
    public File referenceFile() { return new File(ctx.getFilesDir(), "ref10s.wav"); }

    public int getThreads() { return threads; }

    /**
     * Clamps to 1..MAX_THREADS, so 0 becomes 1 and 12 becomes 8, and saves the clamped value; it
     * takes effect at the next writeConfig. lock is reentrant here when called from
     * setThreadsAndRestart.
     */
    public void setThreads(int n) {
        synchronized (lock) {
            threads = Math.max(1, Math.min(MAX_THREADS, n));
            prefs().edit().putInt(Prefs.KEY_THREADS, threads).apply();
        }
    }

    /**
     * Captures the generation first, then, once it holds operations, checks that no stop came in
     * between before it changes threads and restarts with replace=true.
     */
    public void setThreadsAndRestart(int n) throws IOException {
        final long operation;
        synchronized (lock) {
            checkOpen();
            operation = generation;
        }
        synchronized (operations) {
            synchronized (lock) {
                checkCurrent(operation);
                setThreads(n);
            }
            startOperation(operation, true,
                    "スレッド数 " + threads + " で再起動しています…");
        }
    }

    /**
     * Rejects a missing file, a backbone whose ZonosBundle is incomplete, and companion files. The
     * choice is saved before the restart, so it stays selected even if the restart fails.
     */
    public void switchModel(File model) throws IOException {
        if (!model.exists()) throw new IOException("モデルがありません: " + model.getName());
        if (ZonosBundle.isBackbone(model) && !ZonosBundle.complete(model)) {
            throw new IOException("ZONOS3-Mini のGGUFが3つ揃っていません");
        }
        if (ZonosBundle.isCompanion(model.getName())) {
            throw new IOException("読み上げモデル本体を選んでください");
        }
        final long operation;
        synchronized (lock) {
            checkOpen();
            operation = generation;
        }
        synchronized (operations) {
            synchronized (lock) {
                checkCurrent(operation);
                active = model;
                prefs().edit().putString(Prefs.KEY_MODEL_PATH, model.getAbsolutePath()).apply();
            }
            startOperation(operation, true, "モデルを切り替えています…");
        }
    }

    /** エンジンの生存確認。 */
    public boolean isHealthy() {
        return client.health();
    }

    /**
     * Blocks until READY or failure, returning false on any IOException; startOperation records
     * the error state only if no stop came in meanwhile.
     */
    public boolean startAndWait() {
        final long operation;
        synchronized (lock) {
            if (closed) return false;
            operation = generation;
        }
        synchronized (operations) {
            try {
                startOperation(operation, false, "");
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Shows STARTING at once unless a live process is already READY. Queued calls run one after
     * another on operations; later ones find the server healthy and only report READY.
     */
    public void startAsync() {
        final long operation;
        synchronized (lock) {
            if (closed) return;
            operation = generation;
            if (state != State.READY || !process.isAlive()) {
                setState(State.STARTING, "エンジンを起動しています…", CODE_NONE);
            }
        }
        new Thread(() -> {
            synchronized (operations) {
                try {
                    startOperation(operation, false, "");
                } catch (IOException ignored) {
                    // startOperation が状態通知済み。
                }
            }
        }, "tts-start").start();
    }

    private void checkOpen() throws IOException {
        if (closed) throw new IOException("エンジン管理は終了しています");
    }

    /**
     * Callers hold lock.
     */
    private void checkCurrent(long operation) throws IOException {
        checkOpen();
        if (generation != operation) throw new IOException("起動は中止されました");
    }

    /**
     * With replace=false a healthy live process is reused as is; with replace=true the current
     * process is stopped first and a new one is always launched.
     */
    private void startOperation(long operation, boolean replace, String switchingMessage)
            throws IOException {
        ServerProcess current;
        synchronized (lock) {
            checkCurrent(operation);
            current = process;
            // Keeps the idle timer from stopping the process partway through the operation.
            cancelIdleStop();
        }
        // Tracks how far the operation has got, so the catch reports a code that matches the
        // failing step.
        String failureCode = CODE_EXEC_FAILED;
        try {
            if (replace) {
                synchronized (lock) {
                    checkCurrent(operation);
                    current.stop();
                    setState(State.SWITCHING, switchingMessage, CODE_NONE);
                }
                // Waits up to 20 × 500 ms = 10 s for the old server to stop answering, checking
                // generation each round so a stop cuts the wait short.
                for (int i = 0; i < 20 && isHealthy(); i++) {
                    synchronized (lock) {
                        checkCurrent(operation);
                    }
                    sleep(500);
                }
            }

            boolean healthy = isHealthy();
            synchronized (lock) {
                checkCurrent(operation);
                if (healthy) {
                    // A response that cannot come from a live current process, such as after a
                    // replace, means something else holds PORT.
                    if (replace || !current.isAlive()) {
                        failureCode = CODE_PORT_BUSY;
                        throw new IOException("ポート " + PORT + " に別のエンジンが応答しています");
                    }
                    setState(State.READY, "準備完了", CODE_NONE);
                    scheduleIdleStop();
                    return;
                }
            }

            File model = activeModelFile();
            // autoSelect's fallback may not exist, so CODE_NO_MODEL reports that default path.
            if (!model.exists()) {
                failureCode = CODE_NO_MODEL;
                throw new IOException("モデルがありません: " + model.getAbsolutePath());
            }
            File specs = prepareSpecs();
            File config = writeConfig(model);

            ServerProcess next = newProcess();

            // The old process is stopped and swapped only after specs and config are ready; after
            // this, the catch stops the new process instead.
            synchronized (lock) {
                checkCurrent(operation);
                current.stop();
                process = next;
                // From here on a failure stops the newly created process.
                current = next;
                bindFailed = false;
                setState(State.STARTING, "エンジンを起動しています…", CODE_NONE);
            }

            // Exits of replaced processes or stale operations are ignored, and only READY or
            // STARTING turns into ERROR; a logged bind failure makes it port_busy.
            next.setExitListener(() -> {
                synchronized (lock) {
                    if (closed || operation != generation || process != next) return;
                    if (state == State.READY || state == State.STARTING) {
                        cancelIdleStop();
                        setState(State.ERROR, "エンジンが停止しました",
                                bindFailed ? CODE_PORT_BUSY : "engine_died");
                    }
                }
            });
            boolean backbone = ZonosBundle.isBackbone(model);
            next.start(ctx, config, specs, backbone, line -> {
                synchronized (lock) {
                    if (operation == generation && process == next) inspectLog(line);
                }
            });

            // Polls once a second for up to 90 s. A health reply alone is not enough: the new
            // process must also be alive with no bind failure, since another server could answer
            // on the port.
            failureCode = CODE_TIMEOUT;
            long deadline = now() + START_TIMEOUT_SEC * 1000L;
            while (now() < deadline) {
                synchronized (lock) {
                    checkCurrent(operation);
                    if (bindFailed || !next.isAlive()) break;
                }
                boolean ok = isHealthy();
                synchronized (lock) {
                    checkCurrent(operation);
                    if (ok && next.isAlive() && !bindFailed) {
                        setState(State.READY, "準備完了", CODE_NONE);
                        scheduleIdleStop();
                        return;
                    }
                }
                sleep(1000);
            }
            // A bind failure takes priority over death, and death takes priority over timeout.
            failureCode = bindFailed ? CODE_PORT_BUSY
                    : (!next.isAlive() ? "engine_died" : CODE_TIMEOUT);
            throw new IOException(bindFailed ? "ポート " + PORT + " が使用中です"
                    : "エンジンが起動しませんでした");
        } catch (IOException | RuntimeException e) {
            synchronized (lock) {
                if (!closed && operation == generation) {
                    current.stop();
                    setState(State.ERROR, String.valueOf(e.getMessage()), failureCode);
                }
            }
            if (e instanceof IOException) throw (IOException) e;
            throw new IOException("エンジンの起動に失敗しました", e);
        }
    }

    private void inspectLog(String line) {
        // Locale.US keeps lowercasing independent of the device locale; for example "bind: Address
        // already in use" and "Could not bind" both match.
        String lower = line.toLowerCase(Locale.US);
        if (lower.contains("could not bind")
                || (lower.contains("bind") && lower.contains("address already"))) {
            bindFailed = true;
        }
    }

    /**
     * Bumping generation makes any running operation abort at its next checkCurrent and makes its
     * callbacks ignore later events; stop does not wait for the operation to finish.
     */
    public void stop(String message, String code) {
        synchronized (lock) {
            if (closed) return;
            generation++;
            cancelIdleStop();
            process.stop();
            setState(State.STOPPED, message, code);
        }
    }

    /**
     * Final: nothing is sent to the listener, and bumping notification drops any pending
     * deliveries.
     */
    public void shutdown() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            generation++;
            notification++;
            listener = null;
            cancelIdleStop();
            process.stop();
            inUse = false;
            state = State.STOPPED;
        }
    }

    /**
     * Bumps idleGeneration even when no timer is set, so a callback already handed to worker sees
     * the mismatch.
     */
    private void cancelIdleStop() {
        synchronized (lock) {
            idleGeneration++;
            if (idleStop != null) scheduler.remove(idleStop);
            idleStop = null;
        }
    }

    /** Marks the engine as in use so the idle timer cannot stop it. */
    public void beginUse() {
        // Unlike endUse, this throws once closed, so callers cannot start using a controller that
        // has shut down.
        synchronized (lock) {
            if (closed) throw new IllegalStateException("エンジン管理は終了しています");
            inUse = true;
            cancelIdleStop();
        }
    }

    public void endUse() {
        synchronized (lock) {
            inUse = false;
            // scheduleIdleStop arms only while READY, so ending use during a start arms nothing
            // until the start reaches READY.
            if (!closed) scheduleIdleStop();
        }
    }

    /** Re-arms the idle timer; it is only armed while READY and not in use. */
    public void scheduleIdleStop() {
        // The callback checks every condition again under lock, because state, use or generation
        // may change between posting and firing; with the default delay, a server that stays READY
        // and unused for 180 s is stopped with CODE_IDLE.
        synchronized (lock) {
            cancelIdleStop();
            if (closed || inUse || state != State.READY) return;
            long g = idleGeneration;
            idleStop = () -> scheduler.worker(() -> {
                synchronized (lock) {
                    if (!closed && g == idleGeneration && !inUse && state == State.READY) {
                        Log.i(TAG, "idle stop: releasing server after " + (idleStopMs / 1000) + "s");
                        stop("エンジン停止中 · 合成すると自動で起きます", CODE_IDLE);
                    }
                }
            });
            scheduler.postDelayed(idleStop, idleStopMs);
        }
    }

    private static void sleep(long ms) {
        // An interrupt only shortens the current wait; the interrupted status is not restored, so
        // the calling loops go on.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // 割り込まれたら待機を打ち切る。
        }
    }
}
