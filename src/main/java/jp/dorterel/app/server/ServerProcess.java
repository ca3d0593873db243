/*
 * Starts one of two engine executables from the app's nativeLibraryDir as a child process, with a
 * library path, temp dir and an optional LD_PRELOAD set in its environment, and can run the exec
 * on the main thread. Once a process exists, one daemon thread drains its merged stdout/stderr
 * into logcat, the affinity parser and the sink, and a second daemon waits for exit and runs the
 * exit listener. start() and stop() share proc and closed under the lifetime lock, so a stop()
 * that lands during exec makes start() destroy the new process; after any stop(), start() always
 * throws. lastForkCores is set at fork time and may later be overwritten from the engine's own
 * log.
 */
package jp.dorterel.app.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.dorterel.app.Prefs;

/**
 * 音声合成エンジンの子プロセス (libaudiocpp_server.so / libzonos3_server.so) の起動と監視。
 *
 * <p>nativeLibraryDir に置かれた実行ファイルを直接 exec する。
 * ログは stdout/stderr を合流して 1 行ずつ {@link LogSink} に渡す。
 * 終了監視スレッド (daemon) もここが持ち、プロセスが終了したら
 * {@link #setExitListener} のリスナーへ通知する。
 */
public class ServerProcess {

    private static final String TAG = "TtsServer";

    /** エンジンの exec 時に LD_PRELOAD する affinity 修正 lib。 */
    private static final String AFFINITY_LIB = "libkoeawase_affinity.so";

    /** 直近の起動でのエンジンのコア数 (フォーク時の Cpus_allowed_list、または起動ログ由来)。 */
    private volatile int lastForkCores;

    /** 直近の起動でのエンジンのコア数を返す (0 = 未取得)。 */
    public int lastForkCores() {
        return lastForkCores;
    }

    /** 子プロセスの出力 1 行ずつの受け先。 */
    public interface LogSink {
        void line(String text);
    }

    /**
     * Held only briefly around closed and proc, so stop(), which does not take the instance
     * monitor, can run while start() is blocked in exec.
     */
    private final Object lifetime = new Object();
    private volatile Runnable exitListener;
    /**
     * Volatile so isAlive() can read it without a lock.
     */
    private volatile Process proc;
    private boolean closed;

    /** プロセス終了時の通知先 (バックグラウンドスレッドから呼ばれる)。 */
    public void setExitListener(Runnable listener) {
        exitListener = listener;
    }

    public boolean isAlive() {
        Process p = proc;
        return p != null && p.isAlive();
    }

    /**
     * サーバーを起動する。すでに起動済みなら何もしない。
     *
     * @throws IOException exec 失敗、または stop() 済みで起動が中止されたとき
     */
    public synchronized void start(Context ctx, File config, File specs, boolean zonos, LogSink sink)
            throws IOException {
        // Returns early only while the last process still runs; a dead process is replaced by a
        // fresh start.
        if (isAlive()) return;
        synchronized (lifetime) {
            // Checked before exec so a stopped instance does not spend time creating a process.
            if (closed) throw new IOException("エンジン起動は中止されました");
        }
        String exe = ctx.getApplicationInfo().nativeLibraryDir
                + (zonos ? "/libzonos3_server.so" : "/libaudiocpp_server.so");

        ProcessBuilder pb = new ProcessBuilder(
                exe,
                "--config", config.getAbsolutePath(),
                "--model-spec-override", specs.getAbsolutePath(),
                "--cors-origins", "*",
                "--log");
        pb.directory(ctx.getFilesDir());
        // Lets the engine find the shared libraries that sit next to it in the same directory.
        pb.environment().put("LD_LIBRARY_PATH", ctx.getApplicationInfo().nativeLibraryDir);
        pb.redirectErrorStream(true); // stderr を stdout に合流する

        pb.environment().put("TMPDIR", ctx.getCacheDir().getAbsolutePath());
        // affinity mask を開き直す lib をエンジンに読み込ませる (デバッグ設定で無効化可)
        if (Prefs.debugBool(ctx, Prefs.KEY_PRELOAD_AFFINITY, true)) {
            // Full path to the preload lib; the debug setting defaults to true, so it is on unless
            // turned off.
            pb.environment().put("LD_PRELOAD",
                    ctx.getApplicationInfo().nativeLibraryDir + "/" + AFFINITY_LIB);
        }

        boolean forkMain = Prefs.debugBool(ctx, Prefs.KEY_FORK_MAIN, false);
        // Either path records lastForkCores from the thread that actually calls exec.
        Process p = forkMain ? forkFromMainThread(pb, this) : forkHere(pb);
        Log.i(TAG, "exec forkMain=" + forkMain + " cores=" + lastForkCores);
        // Second check covers a stop() that ran during exec: the new process is destroyed and
        // never published, so it cannot outlive stop().
        synchronized (lifetime) {
            if (closed) {
                p.destroy();
                throw new IOException("エンジン起動は中止されました");
            }
            proc = p;
        }

        // Keeps the merged output pipe drained; if nothing reads it, the pipe can fill and block
        // the engine on write.
        Thread pump = new Thread(() -> pump(p, sink), "tts-stdout");
        pump.setDaemon(true);
        pump.start();

        // Captures the local p, so this thread waits for this particular process, and reads the
        // listener only at exit time, so it runs whichever listener is current then.
        Thread exit = new Thread(() -> {
            try {
                p.waitFor();
                Runnable l = exitListener;
                if (l != null) {
                    l.run();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "tts-exit");
        exit.setDaemon(true);
        exit.start();
    }

    /** exec を呼んだスレッド自身からフォークする。コア割り当ての計測付き。 */
    private Process forkHere(ProcessBuilder pb) throws IOException {
        // A forked child inherits the CPU affinity of the calling thread, so that thread's allowed
        // cores are read just before exec.
        lastForkCores = cpusAllowed(android.os.Process.myTid());
        return pb.start();
    }

    /** 指定スレッドの Cpus_allowed_list のコア数を返す (読めなければ 0)。 */
    static int cpusAllowed(int tid) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream("/proc/self/task/" + tid + "/status"), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.startsWith("Cpus_allowed_list:")) continue;
                int n = 0;
                // 18 is the length of the Cpus_allowed_list: prefix; "0-3,6" gives 4 + 1 = 5, and
                // "0-7" gives 8.
                for (String s : line.substring(18).trim().split(",")) {
                    if (s.isEmpty()) continue;
                    int dash = s.indexOf('-');
                    n += (dash < 0) ? 1
                            : (Integer.parseInt(s.substring(dash + 1))
                            - Integer.parseInt(s.substring(0, dash)) + 1);
                }
                return n;
            }
        } catch (Exception e) {
            Log.w(TAG, "Cpus_allowed_list を読めません: " + e.getMessage());
        }
        return 0;
    }

    /**
     * exec をメインスレッドから実行する。すでにメインスレッドならそのまま。
     * 別スレッドからは最大 10 秒待ち、タイムアウト・中断時は遅れて作られたプロセスを破棄させる。
     */
    private static Process forkFromMainThread(ProcessBuilder pb, ServerProcess self) throws IOException {
        // Posting and then waiting here would deadlock, because the main thread could not run the
        // posted task while it blocks on the latch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return self.forkHere(pb);
        }
        // Shared with the posted task and guarded by its own monitor; index 2 is set once the
        // caller stops waiting.
        final Object[] result = {null, null, false}; // [0]=Process, [1]=Throwable, [2]=abandoned
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                synchronized (result) {
                    // Skips exec entirely when the caller has already given up.
                    if ((Boolean) result[2]) return; // 呼び出し側はタイムアウト済み
                }
                Process p = self.forkHere(pb);
                synchronized (result) {
                    // Exec finished after the caller gave up, so nobody will own this process; it
                    // is destroyed.
                    if ((Boolean) result[2]) {
                        p.destroy();
                    } else {
                        result[0] = p;
                    }
                }
            } catch (Throwable t) {
                synchronized (result) {
                    result[1] = t;
                }
            } finally {
                // Counted down on every outcome so the waiting thread always wakes.
                latch.countDown();
            }
        });
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) {
                abandonFork(result);
                throw new IOException("exec がタイムアウトしました");
            }
        } catch (InterruptedException e) {
            abandonFork(result);
            Thread.currentThread().interrupt();
            throw new IOException("exec が中断されました", e);
        }
        // An IOException from exec is rethrown as is; any other Throwable is wrapped.
        if (result[1] instanceof IOException) {
            throw (IOException) result[1];
        }
        if (result[1] != null) {
            throw new IOException("exec に失敗しました: " + result[1], (Throwable) result[1]);
        }
        return (Process) result[0];
    }

    /** 待機を打ち切ったことを記録し、すでに作られたプロセスがあれば破棄する。 */
    private static void abandonFork(Object[] result) {
        // The flag and the stored process are checked under the same lock as the task, so a late
        // process is destroyed either here or by the task, whichever runs second.
        synchronized (result) {
            result[2] = true;
            if (result[0] instanceof Process) {
                ((Process) result[0]).destroy();
            }
        }
    }

    /**
     * Reads until end of stream, which comes when the process exits or is destroyed; a read error
     * ends the loop quietly.
     */
    private void pump(Process p, LogSink sink) {
        try (InputStream is = p.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                Log.i(TAG, line); // logcat にも出す (診断用)
                // Can overwrite the fork-time core count with the engine's own report.
                noteAffinity(line);
                if (sink != null) {
                    sink.line(line);
                }
            }
        } catch (Exception e) {
            // 読み取り失敗 (プロセス破棄時など) は無視する
        }
    }

    /** エンジンの起動ログから affinity 修正後のコアリスト ([affinity] ... after=[...]) を拾う。 */
    private void noteAffinity(String line) {
        // For "[affinity] ... after=[0,2,4,6]" there are 3 commas, so n = 4; a list that starts
        // with "(" or is empty leaves the count unchanged.
        int at = line.indexOf("[affinity]");
        if (at < 0) return;
        int after = line.indexOf("after=[", at);
        int end = (after < 0) ? -1 : line.indexOf(']', after);
        if (after < 0 || end < 0) return;
        // 7 skips the "after=[" prefix.
        String list = line.substring(after + 7, end).trim();
        if (list.isEmpty() || list.startsWith("(")) return;
        int n = 1;
        for (int i = 0; i < list.length(); i++) {
            if (list.charAt(i) == ',') n++;
        }
        lastForkCores = n;
        Log.i(TAG, "engine cores after affinity widening = " + n);
    }

    /**
     * Sets closed permanently, so any later start() throws; destroy runs outside the lock.
     */
    public void stop() {
        Process p;
        synchronized (lifetime) {
            closed = true; // 起動途中の start() も exec 後にプロセスを破棄して中止する
            p = proc;
            proc = null;
        }
        if (p != null) p.destroy();
    }
}
