/*
 * Finds a fast, steady thread count for the local speech engine by restarting it at several counts
 * and timing a fixed synthesis on a background worker. run measures a few starting counts, walks
 * up and down from the fastest, re-measures the first count to correct for thermal drift, then
 * restarts the engine with the steadiest of the near-fastest candidates. cancel and abort may come
 * from another thread; they set volatile flags that checkCancel and the HTTP client poll. On
 * cancellation or failure the original count is restored, and Callback.done reports the outcome
 * from run's finally block.
 */
package jp.dorterel.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.dorterel.app.model.ModelGeneration;
import jp.dorterel.app.server.EngineClient;
import jp.dorterel.app.server.ServerController;
import jp.dorterel.app.synth.SpeechRequest;

public class ThreadTuner {

    /**
     * Called from the worker thread; done is called once per run, from run's finally block.
     */
    interface Callback {
        void log(String msg);
        void done(String status, int finalThreads, String summary); // status: ok/cancelled/error
    }

    private static final String TAG = "ThreadTuner";
    /**
     * TEST_TEXT is the sentence every timing synthesizes, while WARMUP_TEXT is synthesized untimed
     * after each restart.
     */
    private static final String TEST_TEXT = "こんにちは。スレッドの計測をしています。";
    private static final String WARMUP_TEXT = "テスト。";
    /**
     * Number of consecutive non-improving steps walk tolerates before it stops in one direction.
     */
    private static final int PATIENCE = 2;
    private static final int MAX_CANDIDATES = 5;
    private static final int MIN_THREADS = 2;
    // 噴き上がり中断の基準: 最良値に対するこの比を超えたら計測を打ち切る
    private static final double ABANDON_RATIO = 1.2;

    private final Context ctx;
    private final ServerController server;
    private final Callback cb;
    private final EngineClient client = EngineClient.local(ServerController.PORT);
    /**
     * Read by checkCancel and also by the HTTP client through the supplier passed in synthWav.
     */
    private volatile boolean cancelled = false;
    private volatile boolean aborted = false; // アプリ終了で中断（再起動しない）
    /**
     * Set by start and cleared at the end of run, so cancel interrupts only a live run.
     */
    private volatile Thread worker;
    /**
     * Holds every candidate as measured; applyDrift replaces entries only in run's local list, so
     * these keep their raw times for bracket to look up.
     */
    private final List<Cand> results = new ArrayList<>();
    private double driftPct = 0; // 熱ドリフトの推定（ブラケットが測れた場合）

    /**
     * Thrown by checkCancel to unwind the worker; run catches it and restores the original count.
     */
    private static class Cancelled extends Exception {}

    ThreadTuner(Context ctx, ServerController server, Callback cb) {
        this.ctx = ctx;
        this.server = server;
        this.cb = cb;
    }

    /** アプリ終了での中断: 計測スレッドを止めるだけ（再起動・TTS発声はしない） */
    void abort() {
        aborted = true;
        cancel();
    }

    /**
     * Safe to call more than once; the interrupt wakes run's initial sleep, and the HTTP
     * disconnect runs on its own thread so the caller does not wait for it.
     */
    void cancel() {
        cancelled = true;
        Thread w = worker;
        if (w != null) w.interrupt();
        // 待機中のHTTP接続を即切断
        new Thread(client::disconnectActive, "tts-cancel-http").start();
    }

    void start() {
        worker = new Thread(this::run, "tts-tuning");
        worker.start();
    }

    private void checkCancel() throws Cancelled {
        if (cancelled) throw new Cancelled();
    }

    private void run() {
        // Remembered so a cancelled or failed run can put the engine back to this count.
        int original = server.getThreads();
        String status = "cancelled";
        int finalThreads = original;
        String summary = "";
        List<Cand> all = new ArrayList<>();
        Set<Integer> measured = new HashSet<>();
        try {
            cb.log("--- 掃引開始（現在 " + original + " スレッド / Java計測）---");
            cb.log("エンジンを立て直して、使えるコア数を確定します…");
            // A cancel during this pause interrupts the sleep, and the generic Exception catch
            // reports it as cancelled because the flag is already set.
            Thread.sleep(2000);
            checkCancel();

            // エンジン再起動で使えるコア数を再取得する
            server.setThreadsAndRestart(original);
            int cap = usableCores();
            cb.log("使えるコア: " + cap);

            // 初期候補: 全コア、1つ少ない数、半分
            int head = cap;
            // With cap 8 this measures 8, 7 and 4; with cap 2 only 2, since 1 is below MIN_THREADS
            // and half becomes 2, which measure skips as a duplicate.
            if (head >= MIN_THREADS && head <= cap) measure(head, all, measured, cap);
            int second = cap - 1;
            if (second >= MIN_THREADS && second <= cap) measure(second, all, measured, cap);
            int half = Math.max(MIN_THREADS, cap / 2);
            if (half >= MIN_THREADS && half <= cap) measure(half, all, measured, cap);
            // 上限が2未満の場合は上限そのものを測る
            if (cap < MIN_THREADS) measure(cap, all, measured, cap);

            // The downward walk starts from whatever is fastest after the upward one.
            walk(+1, all, measured, cap);
            walk(-1, all, measured, cap);

            // measure skips counts above the cores the engine reports after a restart, so all can
            // still be empty here.
            if (all.isEmpty()) throw new Exception("すべての候補で計測に失敗しました");

            if (all.size() >= MAX_CANDIDATES) {
                cb.log("候補数の上限 5 に達したので探索を打ち切りました");
            }
            // 計測順に応じた熱ドリフトを差し引いてから選ぶ
            applyDrift(all, bracket(all.get(0).n, all.size()));

            // 最良値からブレの範囲内にある候補を残す
            double margin = Math.min(0.15, Math.max(0.05, best(all).spread));
            List<Cand> finalists = new ArrayList<>();
            for (Cand c : all) {
                if (c.med <= best(all).med * (1 + margin)) finalists.add(c);
            }
            // Steadier first, with spread compared in whole percent, then faster, then fewer
            // threads; abandoned candidates carry spread 1.0 and sort last.
            finalists.sort((a, b) -> {
                long ra = Math.round(a.spread * 100), rb = Math.round(b.spread * 100);
                if (ra != rb) return Long.compare(ra, rb);
                int c = Double.compare(a.med, b.med);
                return c != 0 ? c : Integer.compare(a.n, b.n);
            });
            int winner = finalists.get(0).n;

            // bracket may have left the engine at the first measured count, so only a restart to
            // the winner itself is skipped.
            if (server.getThreads() != winner) {
                cb.log("スレッド " + winner + " を適用（再起動）…");
                server.setThreadsAndRestart(winner);
            }

            // 全候補の結果を記録
            all.sort((a, b) -> Integer.compare(a.n, b.n));
            StringBuilder sb = new StringBuilder();
            for (Cand c : all) {
                if (sb.length() > 0) sb.append("  ");
                sb.append(c.n == winner ? "[" : "").append(c.n).append(":")
                        .append(String.format(Locale.US, "%.1f", c.med))
                        .append(c.n == winner ? "]" : "");
            }
            sb.append(String.format(Locale.US, "  ドリフト%+.0f%%", driftPct * 100));
            summary = sb.toString();
            Prefs.of(ctx).edit().putString(Prefs.KEY_TUNE_SUMMARY, summary).apply();
            finalThreads = winner;
            status = "ok";
            cb.log("完了: スレッド " + winner + " を採用しました");
            announce(winner);
        } catch (Cancelled e) {
            restore(original);
            cb.log("中止しました（スレッド " + server.getThreads() + "）");
            finalThreads = server.getThreads();
            status = "cancelled";
            summary = "";
        } catch (Exception e) {
            Log.e(TAG, "tuning failed", e);
            restore(original);
            if (cancelled) {
                cb.log("中止しました");
                status = "cancelled";
            } else {
                cb.log("失敗: " + e.getMessage());
                beep();
                status = "error";
            }
            finalThreads = server.getThreads();
            summary = "";
        } catch (Error e) {
            status = "error";
            finalThreads = original;
            summary = "";
            throw e;
        } finally {
            worker = null;
            cb.done(status, finalThreads, summary);
        }
    }

    private int usableCores() {
        // 上限は8コア
        int core = server.engineCores();
        // A zero or negative engine report means the count is unknown, so the device's processor
        // count is used instead.
        if (core <= 0) core = Runtime.getRuntime().availableProcessors();
        return Math.min(ServerController.MAX_THREADS, core);
    }

    /** 最初に測ったスレッドを測り直し、候補1つあたりのドリフト(秒)を返す */
    private double bracket(int firstThreads, int total) throws Exception {
        // Example: first count measured at 10.0 s, re-measured at 11.0 s, with 4 candidates, gives
        // driftPct 0.10 and returns 0.25 s per candidate.
        Cand marked = null;
        for (Cand c : results) if (c.n == firstThreads) marked = c;
        // Returning 0 makes applyDrift a no-op.
        if (marked == null || total < 2) return 0;
        checkCancel();
        cb.log("熱ドリフト確認: スレッド " + firstThreads + " を測り直します…");
        // Restart and warm-up mirror measure so the re-measurement is taken under the same
        // conditions.
        server.setThreadsAndRestart(firstThreads);
        synthWav(WARMUP_TEXT);
        checkCancel();
        double end = timedSynth();
        driftPct = (end - marked.med) / marked.med;
        cb.log(String.format(Locale.US,
                "ドリフト: %.1f → %.1f 秒（%+.0f%%）", marked.med, end, driftPct * 100));
        if (Math.abs(driftPct) > 0.1) {
            cb.log("⚠ 端末が10%以上ドリフトしています。冷えた状態で測り直すと精度が上がります");
        }
        return (end - marked.med) / total;
    }

    /** 計測順に応じてドリフト分を差し引く */
    private void applyDrift(List<Cand> xs, double perUnit) {
        // Candidate i loses i times perUnit; at 0.25 the fourth candidate loses 0.75 s and the
        // first is unchanged, while a negative value, from a cooling device, adds time instead.
        if (perUnit == 0) return;
        for (int i = 0; i < xs.size(); i++) {
            Cand c = xs.get(i);
            xs.set(i, c.minus(i * perUnit));
        }
    }

    /** 指定方向に測り、負けが続いたら止める。上限でも止める */
    private void walk(int dir, List<Cand> all, Set<Integer> measured, int cap) throws Exception {
        // With every start skipped there is nothing to walk from; run reports the failure.
        if (all.isEmpty()) return;
        // Starts from the current fastest count; stepping over an already measured count costs no
        // patience.
        int n = best(all).n;
        int patience = PATIENCE;
        while (patience > 0 && all.size() < MAX_CANDIDATES) {
            n += dir;
            if (n < MIN_THREADS || n > cap) break;
            if (measured.contains(n)) continue;
            measure(n, all, measured, cap);
            // A count that measure skipped for lack of cores adds no candidate, so it counts as a
            // loss here.
            if (best(all).n == n) {
                n = best(all).n;
                patience = PATIENCE; // 改善したので粘りを戻してさらに進む
            } else {
                patience--;
            }
        }
    }

    private void restore(int threads) {
        // Once the server is closed, nothing is set or restarted.
        if (server.isClosed()) return;
        if (aborted) {
            // アプリ終了中: 再起動しない（設定値だけ戻す）
            server.setThreads(threads);
            return;
        }
        // Errors are swallowed so a failed restart during cleanup does not replace the run's own
        // outcome.
        try {
            if (server.getThreads() != threads) {
                server.setThreadsAndRestart(threads);
            }
        } catch (Exception ignored) {}
    }

    /**
     * xs must be non-empty; on equal times the earlier candidate wins.
     */
    private Cand best(List<Cand> xs) {
        Cand b = xs.get(0);
        for (Cand c : xs) if (c.med < b.med) b = c;
        return b;
    }

    private void measure(int n, List<Cand> all, Set<Integer> measured, int cap) throws Exception {
        // Each count is measured at most once per run.
        if (!measured.add(n)) return;
        checkCancel();
        cb.log("スレッド " + n + ": エンジン再起動中…");
        server.setThreadsAndRestart(n);

        // 再起動後に使えるコアが減っていたら測定を飛ばす
        int avail = server.engineCores();
        if (avail > 0 && n > avail) {
            cb.log("スレッド " + n + ": 使えるコアが " + avail + " に変わったので測定を飛ばします");
            return;
        }

        // ウォームアップ（モデル読み込み）
        checkCancel();
        cb.log("スレッド " + n + ": ウォームアップ（モデル読み込み）…");
        synthWav(WARMUP_TEXT);
        checkCancel();
        cb.log("スレッド " + n + ": 計測 1/2…");
        double t1 = timedSynth();
        // With no candidate yet, the reference is infinite, so the first count always gets both
        // timings.
        double ref = all.isEmpty() ? Double.MAX_VALUE : best(all).med;
        // Example: with a best of 10.0 s, a first timing of 12.5 s exceeds 12.0 s and is recorded
        // alone with spread 1.0.
        if (t1 > ref * ABANDON_RATIO) {
            Cand c = new Cand(n, t1, 1.0);
            all.add(c);
            results.add(c);
            cb.log(String.format(Locale.US,
                    "スレッド %d: %.1f 秒（最良比 %.0f%% で打ち切り）", n, t1, t1 / ref * 100));
            return;
        }
        checkCancel();
        cb.log("スレッド " + n + ": 計測 2/2…");
        double t2 = timedSynth();
        double mean = (t1 + t2) / 2.0;
        // Example: timings of 9 and 11 s give a mean of 10 and a spread of 0.1; the floor of 0.01
        // keeps identical timings from reading as zero.
        double spread = Math.max(0.01, Math.abs(t1 - t2) / 2.0 / mean);
        Cand c = new Cand(n, mean, spread);
        all.add(c);
        results.add(c);
        cb.log(String.format(Locale.US, "スレッド %d: %.1f / %.1f 秒", n, t1, t2));
    }

    private double timedSynth() throws Exception {
        // The time covers the whole HTTP request and synthesis, not the engine's compute alone.
        long t0 = System.nanoTime();
        synthWav(TEST_TEXT);
        return (System.nanoTime() - t0) / 1e9;
    }

    private byte[] synthWav(String text) throws Exception {
        checkCancel();
        // The step count comes from the active model's defaults, and the same model file goes to
        // the client.
        int steps = ModelGeneration.forFile(server.activeModelFile()).defaultSteps;
        return client.speech(SpeechRequest.plain(text, steps),
                () -> cancelled, server.activeModelFile());
    }

    private void announce(int threads) {
        MediaPlayer mp = null;
        try {
            byte[] wav = synthWav("調整がおわりました。スレッド数は、" + threads + "を採用しました。");
            // Overwritten on every announcement.
            File f = new File(ctx.getCacheDir(), "tune_done.wav");
            try (FileOutputStream os = new FileOutputStream(f)) {
                os.write(wav);
            }
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            mp.setDataSource(f.getAbsolutePath());
            mp.prepare();
            // The player releases itself when playback ends; on any earlier failure the catch
            // block releases it.
            mp.setOnCompletionListener(m -> m.release());
            mp.start();
        } catch (Exception e) {
            Log.e(TAG, "announce failed", e);
            if (mp != null) mp.release();
            beep();
        }
    }

    private void beep() {
        // Failures creating or playing the tone are ignored, so beep never throws.
        try {
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 400);
            // The tone plays on by itself; the generator is released once it has ended.
            new Handler(Looper.getMainLooper()).postDelayed(tg::release, 500);
        } catch (Exception ignored) {}
    }

    /**
     * One measured thread count: med is the mean of two timings in seconds, or the single timing
     * when abandoned, and spread is the half-range relative to that mean.
     */
    private static class Cand {
        final int n;
        final double med, spread;
        Cand(int n, double med, double spread) {
            this.n = n; this.med = med; this.spread = spread;
        }
        /**
         * Returns a new candidate, so the instance held in results keeps its raw time.
         */
        Cand minus(double v) { return new Cand(n, med - v, spread); }
    }
}
