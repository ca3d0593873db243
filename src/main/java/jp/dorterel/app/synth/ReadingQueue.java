/*
 * Splits a request's text into chunks and synthesizes them one at a time on a worker thread
 * through SynthesisJobs, so playback can begin before the whole text is done. Each finished
 * chunk's audio is copied into reading-audio, and the queue record is rewritten to
 * reading-queue.json after every step, so a restart can recover finished chunks. snapshot merges
 * that record with live job status and estimates how long a player should wait before starting.
 * After every chunk succeeds, the copies are joined with a fixed gap and recorded as one job. All
 * mutable state is guarded by this object's monitor; cancel wakes the worker's polling wait with
 * notifyAll.
 */
package jp.dorterel.app.synth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

import jp.dorterel.app.audio.WavClip;
import jp.dorterel.app.io.AtomicFiles;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReadingQueue {
    public static final String AUDIO_BASE = "https://dorterel.result/c/";
    /**
     * Silence between chunks, used both when joining the audio and when startAfterMs works out
     * each chunk's play position.
     */
    public static final int GAP_MS = 930;
    /**
     * worthStreaming needs both thresholds: at least this many counted characters and at least
     * MIN_CHUNKS chunks.
     */
    public static final int MIN_CHARS = 60;
    public static final int MIN_CHUNKS = 3;

    private final SynthesisJobs jobs;
    private final File file;
    private final File audioDir;
    private final Executor worker;
    private final Runnable keepAliveStart;
    private final Runnable keepAliveStop;
    private final LongSupplier clock;

    /**
     * In-memory copy of the persisted record; after construction every change to it happens while
     * holding this monitor.
     */
    private JSONObject queue = new JSONObject();
    /**
     * True from a successful submit until run's finally block resets it.
     */
    private boolean running;
    private boolean cancelled;
    /**
     * Id of the SynthesisJobs job the worker is waiting on, or empty, so cancel and run's error
     * path can forward a cancel to it.
     */
    private String activeJob = "";

    public ReadingQueue(File root, SynthesisJobs jobs, Executor worker) {
        // No keep-alive hooks, and the wall clock for timestamps.
        this(root, jobs, worker, () -> {}, () -> {}, System::currentTimeMillis);
    }

    public ReadingQueue(File root, SynthesisJobs jobs, Executor worker, Runnable keepAliveStart,
                        Runnable keepAliveStop, LongSupplier clock) {
        this.jobs = jobs;
        this.worker = worker;
        this.keepAliveStart = keepAliveStart;
        this.keepAliveStop = keepAliveStop;
        this.clock = clock;
        file = new File(root, "reading-queue.json");
        audioDir = new File(root, "reading-audio");
        // With no saved record the queue stays an empty object with no state.
        if (!file.isFile()) return;
        try {
            queue = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // A queue still marked RUNNING or CANCELLING at construction has no worker left.
            // Finished chunks are linked to their jobs and their audio, where its file remains, is
            // kept, then the queue is marked INTERRUPTED.
            if (queue.optString("state").equals("RUNNING") || queue.optString("state").equals("CANCELLING")) {
                // A chunk whose jobId was never persisted (submitted but not yet recorded) is
                // matched to the in-flight job by its purpose tag.
                JSONObject current = jobs.currentJob(null);
                JSONArray entries = queue.getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (entry.optString("jobId").isEmpty() && current != null
                            && current.optString("purpose").equals(purpose(queue.optString("id"), i)))
                        entry.put("jobId", current.getString("id"));
                    JSONObject job = jobs.job(entry.optString("jobId"), null);
                    // Copies the audio of succeeded chunks that have no copy yet, so they survive
                    // after the job's own result is gone.
                    if (job != null && "SUCCEEDED".equals(job.optString("state")) && !entry.has("outputId")
                            && jobs.resultFile(job.optString("id")) != null) preserveResult(entry, i, job);
                }
                queue.put("state", "INTERRUPTED").put("error", "処理が中断されました。完成した分を残して読み直せます");
                persist(queue);
            }
        } catch (Exception e) {
            // An unreadable or malformed record is replaced by a FAILED record with no entries.
            queue = new JSONObject();
            try {
                queue.put("state", "FAILED").put("error", "生成の記録を読めません。もう一度読み上げてください");
            } catch (Exception ignored) {}
        }
    }

    public synchronized boolean isBusy() { return running; }
    public static boolean worthStreaming(String text) {
        return TextChunks.count(text) >= MIN_CHARS && TextChunks.split(text).size() >= MIN_CHUNKS;
    }

    public synchronized JSONObject submit(String requestJson) throws Exception {
        // Refuses while this queue or any other synthesis is busy, since chunks run through the
        // same SynthesisJobs.
        if (running || jobs.isBusy()) throw new IOException("べつの合成が進行中です");
        JSONObject request = new JSONObject(requestJson);
        List<String> chunks = TextChunks.split(request.optString("text", ""));
        // Fewer than two chunks is not queued; at most 100 also keeps each index within the three
        // digits that resultFile accepts.
        if (chunks.size() < 2) throw new IOException("分割できる本文がありません");
        if (chunks.size() > 100) throw new IOException("本文が長すぎます");
        JSONArray entries = new JSONArray();
        for (int i = 0; i < chunks.size(); i++) {
            // Each chunk request is the whole request with only its text replaced, so all other
            // options carry over; parsing each one here makes a bad request throw before anything
            // is persisted.
            JSONObject chunk = new JSONObject(requestJson).put("text", chunks.get(i));
            JobRequestJson.parse(chunk.toString());
            entries.put(new JSONObject().put("index", i).put("text", chunks.get(i))
                    .put("chars", TextChunks.count(chunks.get(i))).put("request", chunk).put("jobId", ""));
        }
        JSONObject next = new JSONObject().put("id", UUID.randomUUID().toString()).put("state", "RUNNING")
                .put("entries", entries).put("error", "").put("activeIndex", -1).put("gapMs", GAP_MS)
                .put("startedAtMs", clock.getAsLong())
                .put("request", new JSONObject(requestJson)).put("resultJobId", "");
        keepAliveStart.run();
        try {
            // The new record replaces queue only after it is saved; if saving or handing run to
            // the executor throws, the catch resets running, stops keep-alive, marks the in-memory
            // record FAILED and rethrows.
            persist(next);
            queue = next;
            running = true;
            cancelled = false;
            activeJob = "";
            worker.execute(this::run);
        } catch (Exception start) {
            running = false;
            try { keepAliveStop.run(); } catch (RuntimeException stop) { start.addSuppressed(stop); }
            queue.put("state", "FAILED").put("error", "読み上げを開始できません");
            persist(queue);
            throw start;
        }
        return snapshot(null);
    }

    /**
     * Sets the flag and CANCELLING under the monitor and wakes run's wait so it notices at once;
     * the active job captured inside is cancelled after the monitor is released.
     */
    public void cancel() {
        String current;
        synchronized (this) {
            if (!running) return;
            cancelled = true;
            current = activeJob;
            try { queue.put("state", "CANCELLING"); persist(queue); }
            catch (Exception e) { setError("中止状態の記録を保存できません"); }
            notifyAll();
        }
        if (!current.isEmpty()) jobs.cancel(current);
    }

    public synchronized JSONObject snapshot(String urlPrefix) {
        try {
            // A deep copy through JSON text, so callers never share objects with queue.
            JSONObject out = new JSONObject(queue.toString());
            JSONArray entries = out.optJSONArray("entries");
            if (entries != null) for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONObject job = jobs.job(entry.optString("jobId"), urlPrefix);
                File output = resultFile(entry.optString("outputId"));
                // A preserved chunk copy takes priority: its result points at the copy under
                // AUDIO_BASE, and when the job record is gone a minimal SUCCEEDED job is made up
                // for it.
                if (output != null) {
                    if (job == null) job = new JSONObject().put("id", entry.optString("jobId")).put("state", "SUCCEEDED");
                    job.put("result", new JSONObject().put("id", entry.optString("jobId"))
                        .put("url", AUDIO_BASE + entry.getString("outputId") + ".wav")
                        .put("seconds", entry.getDouble("seconds")).put("bytes", output.length()));
                } else if (job != null && "SUCCEEDED".equals(job.optString("state")))
                    job.put("result", JSONObject.NULL);
                if (job != null) entry.put("job", job);
            }
            out.put("busy", running);
            out.put("startAfterMs", startAfterMs(entries, out.optInt("gapMs", GAP_MS),
                    recentRtf(jobs.completedJobs())));
            return out;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** 速度比の最大を取る直近の区間数 */
    static final int RTF_SAMPLES = 3;
    /** recentRtf が中央値を取る完了ジョブの最大件数 */
    static final int COLD_RTF_SAMPLES = 5;
    /**
     * Extra factor on pending chunks' estimated time, so waiting errs long rather than short.
     */
    static final double PENDING_MARGIN = 1.25;
    /** 実測も履歴も無いときの実時間比 */
    static final double DEFAULT_RTF_FALLBACK = 2.2;
    /** 実測が無いときに字数から音声の秒数を見積もる係数（1 字あたりの秒） */
    static final double SECONDS_PER_CHAR = 0.21;

    /**
     * 再生を始めるまで待つ時間。各チャンクの完成見込み時刻から、そのチャンクの再生開始位置
     * （前までの音声長と間隔の和）を引いた差の最大を返す。
     */
    static long startAfterMs(JSONArray entries, int gapMs, double fallbackRtf) {
        // Example, gap 930: chunks ready at 4000 and 8000 ms with 2 s of audio and 10 chars each,
        // plus a pending 10-char chunk. The ratio is (8000-4000)/2000 = 2.0 and 4 s over 20 chars
        // gives 0.2 s per char. Values are 4000-0, 8000-2000-930 = 5070 and 8000+2000*2*1.25 =
        // 13000, minus 4000 and 1860, = 7140, the result.
        if (entries == null || entries.length() == 0) return 0;
        int measured = 0;
        double audioMs = 0;
        List<Double> recentRatios = new ArrayList<>();
        long lastReadyAt = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !entry.has("readyAtMs") || !entry.has("seconds")) continue;
            double audio = entry.optDouble("seconds", 0) * 1000.0;
            long readyAt = entry.optLong("readyAtMs");
            // The first measured chunk gives no ratio, since its ready time is counted from queue
            // start rather than from an earlier chunk.
            if (measured > 0 && audio > 0) recentRatios.add((readyAt - lastReadyAt) / audio);
            audioMs += audio;
            measured++;
            lastReadyAt = readyAt;
        }
        // 直近の区間の比のうち最大を使う
        int first = Math.max(0, recentRatios.size() - RTF_SAMPLES);
        double rtf = 0;
        for (int i = first; i < recentRatios.size(); i++) rtf = Math.max(rtf, recentRatios.get(i));
        // 実測が無ければ履歴の中央値、それも無ければ既定値
        if (rtf <= 0) rtf = fallbackRtf > 0 ? fallbackRtf : DEFAULT_RTF_FALLBACK;
        // 生成が再生より速くても等倍とみなす
        rtf = Math.max(1.0, rtf);

        double secondsPerChar = SECONDS_PER_CHAR;
        if (measured > 0) {
            // 実測済みのチャンクから 1 字あたりの秒数を求める
            int measuredChars = 0;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject measuredEntry = entries.optJSONObject(i);
                if (measuredEntry != null && measuredEntry.has("readyAtMs") && measuredEntry.has("seconds"))
                    measuredChars += measuredEntry.optInt("chars");
            }
            // Characters-to-seconds rate taken from the finished chunks' own audio, replacing the
            // fixed rate once any exist.
            if (measuredChars > 0) secondsPerChar = audioMs / 1000.0 / measuredChars;
        }
        double readyMs = 0;
        double elapsedMs = 0;
        long longest = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            double seconds = entry == null ? 0 : entry.optDouble("seconds", 0);
            double estimatedMs = seconds > 0 ? seconds * 1000
                    : (entry == null ? 0 : entry.optInt("chars") * secondsPerChar * 1000);
            // 未完成のチャンクは見積もった音声長に速度比と余裕を掛けて完成時刻を積み上げる
            readyMs = entry != null && entry.has("readyAtMs")
                    ? Math.max(readyMs, entry.optLong("readyAtMs"))
                    : readyMs + estimatedMs * rtf * PENDING_MARGIN;
            // Chunk i starts playing after all earlier audio plus i gaps; the largest shortfall is
            // the required wait.
            longest = Math.max(longest, Math.round(readyMs - elapsedMs - (long) i * gapMs));
            elapsedMs += estimatedMs;
        }
        return Math.max(0, longest);
    }

    /** 完了ジョブの直近分から、生成時間と音声長の比の中央値を返す */
    static double recentRtf(JSONArray completed) {
        if (completed == null) return 0;
        List<Double> values = new ArrayList<>();
        for (int i = 0; i < completed.length() && values.size() < COLD_RTF_SAMPLES; i++) {
            JSONObject job = completed.optJSONObject(i);
            if (job == null) continue;
            JSONObject result = job.optJSONObject("result");
            double seconds = result == null ? 0 : result.optDouble("seconds", 0);
            long synthMs = job.optLong("synthMs", 0);
            if (seconds <= 0 || synthMs <= 0) continue;
            values.add(synthMs / (seconds * 1000.0));
        }
        if (values.isEmpty()) return 0;
        Collections.sort(values);
        return values.get(values.size() / 2);
    }

    private void run() {
        try {
            int count; int index;
            // The chunk count is read once; entries are not added while running.
            synchronized (this) { count = queue.getJSONArray("entries").length(); index = 0; }
            while (index < count) {
                JSONObject entry; String queueId;
                synchronized (this) {
                    if (cancelled) break;
                    // activeIndex is saved before submitting, so the record shows which chunk was
                    // in progress.
                    queue.put("activeIndex", index); persist(queue);
                    entry = queue.getJSONArray("entries").getJSONObject(index);
                    queueId = queue.getString("id");
                }
                SynthesisJobs.Submitted submitted = jobs.submit(JobRequestJson.parse(entry.getJSONObject("request").toString()),
                        purpose(queueId, index));
                synchronized (this) {
                    activeJob = submitted.jobId; entry.put("jobId", submitted.jobId); persist(queue);
                    // A cancel that came before activeJob was set saw no job to cancel, so it is
                    // forwarded here.
                    if (cancelled) jobs.cancel(submitted.jobId);
                }
                JSONObject status;
                while (true) {
                    status = jobs.job(submitted.jobId, null);
                    if (status == null) throw new IOException("生成の記録が見つかりません");
                    // Waits for a terminal state and for SynthesisJobs to accept the next job,
                    // polling every 250 ms or earlier when cancel calls notifyAll.
                    if (terminal(status.optString("state")) && jobs.readyForNext()) break;
                    synchronized (this) { wait(250); }
                }
                synchronized (this) {
                    activeJob = "";
                    if (status.optString("state").equals("SUCCEEDED")) { preserveResult(entry, index, status);
                        // readyAtMs is relative to startedAtMs, the same origin startAfterMs
                        // measures play positions from.
                        entry.put("readyAtMs", clock.getAsLong() - queue.optLong("startedAtMs")); }
                    persist(queue);
                    if (!status.optString("state").equals("SUCCEEDED")) {
                        // A non-success after a cancel ends as CANCELLED; otherwise the job's
                        // error becomes the queue's FAILED error.
                        if (cancelled) break;
                        throw new IOException(status.optString("error", "読み上げの生成に失敗しました"));
                    }
                    index++;
                }
            }
            boolean stopped;
            synchronized (this) { stopped = cancelled; }
            // The joined clip is made only for an uncancelled run; if joining fails, the state is
            // still set to COMPLETE.
            if (!stopped) publishJoined();
            synchronized (this) { queue.put("state", stopped ? "CANCELLED" : "COMPLETE"); persist(queue); }
        } catch (Exception e) {
            String current;
            synchronized (this) {
                current = activeJob;
                setError(e.getMessage() == null ? "読み上げの生成に失敗しました" : e.getMessage());
            }
            // The active job is cancelled after the monitor is released, as in cancel.
            if (!current.isEmpty()) jobs.cancel(current);
        } finally {
            // running is reset and waiters woken even if the keep-alive stop hook throws.
            try { keepAliveStop.run(); } finally {
                synchronized (this) { running = false; activeJob = ""; notifyAll(); }
            }
        }
    }

    private void publishJoined() {
        List<File> parts = new ArrayList<>();
        JSONArray entries; String request; int gap; long duration;
        synchronized (this) {
            entries = queue.optJSONArray("entries");
            if (entries == null) return;
            for (int i = 0; i < entries.length(); i++) {
                File output = resultFile(entries.optJSONObject(i).optString("outputId"));
                // Any chunk without a preserved copy stops publishing, so a partial joined clip is
                // never recorded.
                if (output == null) return;
                parts.add(output);
            }
            request = queue.optJSONObject("request") == null ? "" : queue.optJSONObject("request").toString();
            gap = queue.optInt("gapMs", GAP_MS);
            duration = clock.getAsLong() - queue.optLong("startedAtMs");
        }
        if (parts.isEmpty() || request.isEmpty()) return;
        File joined = new File(audioDir, "joined-" + UUID.randomUUID() + ".wav");
        try {
            // Joining, reading and recording happen outside the monitor; the temporary joined file
            // is deleted whether or not they succeed.
            WavClip.join(parts, gap, joined);
            byte[] wav = Files.readAllBytes(joined.toPath());
            // Recorded as a single read job with the whole queue's elapsed time as its duration.
            SynthesisJobs.Submitted submitted = jobs.record(JobRequestJson.parse(request), "read", true, wav, duration);
            synchronized (this) { queue.put("resultJobId", submitted.jobId); persist(queue); }
        } catch (Exception e) {
            try { synchronized (this) { queue.put("error", "読み上げは終わりましたが、履歴へのまとめに失敗しました"); persist(queue); } }
            catch (Exception ignored) {}
        } finally { joined.delete(); }
    }

    private void setError(String message) {
        // Save failures are swallowed so error paths can finish; the in-memory record still shows
        // FAILED.
        try { queue.put("state", "FAILED").put("error", message); persist(queue); }
        catch (Exception ignored) {}
    }

    private void preserveResult(JSONObject entry, int index, JSONObject status) throws Exception {
        File source = jobs.resultFile(status.getString("id"));
        if (source == null) throw new IOException("生成した音声が見つかりません");
        // The queue's UUID plus the chunk index, the shape resultFile and pruneAudio match.
        String id = queue.getString("id") + "-" + index;
        // Written through AtomicFiles, so a reader never sees a partly copied file.
        AtomicFiles.write(new File(audioDir, id + ".wav"), output -> Files.copy(source.toPath(), output));
        entry.put("outputId", id).put("seconds", status.getJSONObject("result").getDouble("seconds"));
    }

    public File resultFile(String id) {
        // Rejects anything not shaped like a chunk id, including the empty string that optString
        // gives for an entry with no outputId.
        if (id == null || !id.matches("[a-f0-9-]{36}-[0-9]{1,3}")) return null;
        File result = new File(audioDir, id + ".wav");
        return result.isFile() ? result : null;
    }

    /**
     * Deletes chunk copies that the current record does not reference, such as earlier queues'
     * chunks; it is skipped while running and leaves joined files alone because they do not match
     * the pattern.
     */
    public synchronized void pruneAudio() {
        if (running) return;
        Set<String> keep = new HashSet<>();
        JSONArray entries = queue.optJSONArray("entries");
        if (entries != null) for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && entry.has("outputId")) keep.add(entry.optString("outputId") + ".wav");
        }
        File[] old = audioDir.listFiles();
        if (old != null) for (File file : old)
            if (file.getName().matches("[a-f0-9-]{36}-[0-9]{1,3}\\.wav") && !keep.contains(file.getName()))
                file.delete();
    }

    private void persist(JSONObject value) throws IOException {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        // The whole record is rewritten atomically on every change.
        AtomicFiles.write(file, output -> output.write(bytes));
    }
    private static String purpose(String queueId, int index) { return "reading:" + queueId + ":" + index; }
    private static boolean terminal(String state) { return state.matches("SUCCEEDED|FAILED|CANCELLED|INTERRUPTED"); }
}
