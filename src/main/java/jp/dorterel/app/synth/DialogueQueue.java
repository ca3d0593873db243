/*
 * Runs a script of 1 to 100 speech lines in order on a worker executor. Each line is submitted as
 * a job through SynthesisJobs, polled until it ends, and its successful audio is copied into a
 * separate directory. The whole state is one JSONObject that is rewritten to a JSON file after
 * each step. After a restart, the constructor turns a RUNNING or CANCELLING record into
 * INTERRUPTED and keeps any finished results. submit starts a run, cancel asks it to stop,
 * snapshot reports job status and audio URLs, and pruneAudio deletes unreferenced audio; shared
 * fields are guarded by this instance's monitor.
 */
package jp.dorterel.app.synth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import jp.dorterel.app.io.AtomicFiles;

import org.json.JSONArray;
import org.json.JSONObject;

/** 台本の順次生成を、ジョブ登録の往復と再開可能な記録で束ねる。 */
public final class DialogueQueue {
    /**
     * URL prefix for saved line audio; snapshot builds URLs with it and pruneAudio compares file
     * names against it, so both rely on the same prefix.
     */
    public static final String AUDIO_BASE = "https://dorterel.result/d/";
    private final SynthesisJobs jobs;
    private final Executor worker;
    private final Runnable keepAliveStart;
    private final Runnable keepAliveStop;
    private final File file;
    private final File audioDir;
    /**
     * Persisted record with id, state, entries, error, activeIndex and startedAt; only submit or a
     * failed load replace it.
     */
    private JSONObject queue = new JSONObject();
    /**
     * Set by a successful submit and cleared only in run's finally block.
     */
    private boolean running;
    private boolean cancelled;
    /**
     * Job id of the line now in flight, or empty; cancel and the failure path read it to cancel
     * the underlying job.
     */
    private String activeJob = "";

    public DialogueQueue(File dir, SynthesisJobs jobs, Executor worker) {
        // The keep-alive hooks default to no-ops.
        this(dir, jobs, worker, () -> {}, () -> {});
    }
    public DialogueQueue(File dir, SynthesisJobs jobs, Executor worker, Runnable keepAliveStart, Runnable keepAliveStop) {
        this.jobs = jobs; this.worker = worker; this.keepAliveStart = keepAliveStart;
        this.keepAliveStop = keepAliveStop;
        file = new File(dir, "dialogue-queue.json");
        audioDir = new File(dir, "dialogue-audio");
        // Without a record file the queue stays empty and has no state.
        if (!file.isFile()) return;
        try {
            queue = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // 実行中のまま終わった記録を引き継ぎ、完成済みの行の音声を残して中断扱いにする。
            if (queue.optString("state").equals("RUNNING") || queue.optString("state").equals("CANCELLING")) {
                JSONObject current = jobs.currentJob(null);
                JSONArray restored = queue.getJSONArray("entries");
                for (int i = 0; i < restored.length(); i++) {
                    JSONObject restoredEntry = restored.getJSONObject(i);
                    // An entry with no jobId may have been submitted just before the process
                    // stopped; the current job's purpose string, built from queue id and index,
                    // identifies it so its result can still be saved.
                    if (restoredEntry.optString("jobId").isEmpty() && current != null
                            && current.optString("purpose").equals(purpose(queue.optString("id"), i)))
                        restoredEntry.put("jobId", current.getString("id"));
                    // Copy any finished but not yet copied result now, so completed lines survive
                    // the interruption; a line whose result file is gone stays uncopied.
                    JSONObject old = jobs.job(restoredEntry.optString("jobId"), null);
                    if (old != null && "SUCCEEDED".equals(old.optString("state")) && !restoredEntry.has("outputId")
                            && jobs.resultFile(old.optString("id")) != null) preserveResult(restoredEntry, i, old);
                }
                // Once INTERRUPTED is persisted, a later load skips this salvage branch.
                queue.put("state", "INTERRUPTED").put("error", "処理が中断されました。完成した行を残して再開できます");
                persist(queue);
            }
        } catch (Exception e) {
            // Any read, parse or salvage failure discards the record; the FAILED state is kept
            // only in memory and the file is not rewritten.
            queue = new JSONObject();
            try { queue.put("state", "FAILED").put("error", "生成の記録を読めません。台本からもう一度作成してください"); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Reflects only this queue, not jobs started elsewhere through SynthesisJobs.
     */
    public synchronized boolean isBusy() { return running; }

    public synchronized JSONObject submit(String body) throws Exception {
        // Refuses while this queue or the jobs layer is busy, so only one synthesis runs at a
        // time.
        if (running || jobs.isBusy()) throw new IOException("べつの合成が進行中です");
        JSONArray sourceEntries = new JSONObject(body).getJSONArray("entries");
        if (sourceEntries.length() < 1 || sourceEntries.length() > 100) throw new IOException("台本の行数が範囲外です");
        JSONArray entries = new JSONArray();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < sourceEntries.length(); i++) {
            JSONObject source = sourceEntries.getJSONObject(i);
            String lineId = source.getString("lineId"), key = source.getString("key");
            // lineId must be 1 to 80 characters and unique in the script (ids.add returns false on
            // a duplicate); key is limited to 12000 characters.
            if (lineId.isEmpty() || lineId.length() > 80 || key.length() > 12000 || !ids.add(lineId))
                throw new IOException("台本の行が不正です");
            JSONObject request = source.getJSONObject("request");
            // Each request is validated here, so a bad line fails the whole submit before anything
            // is persisted; run parses it again later.
            JobRequestJson.parse(request.toString());
            entries.put(new JSONObject().put("lineId", lineId).put("key", key)
                .put("request", request).put("jobId", ""));
        }
        JSONObject nextQueue = new JSONObject().put("id", UUID.randomUUID().toString())
            .put("state", "RUNNING").put("entries", entries).put("error", "")
            .put("activeIndex", -1).put("startedAt", System.currentTimeMillis());
        // Keep-alive starts before the write; the catch block stops it again if anything below
        // fails.
        keepAliveStart.run();
        try {
            // The new record is written before it replaces queue and before running is set.
            persist(nextQueue);
            queue = nextQueue;
            running = true; cancelled = false; activeJob = "";
            worker.execute(this::run);
        } catch (Exception e) {
            running = false;
            try { keepAliveStop.run(); } catch (RuntimeException runtime) { e.addSuppressed(runtime); }
            queue.put("state", "FAILED").put("error", "生成を開始できません");
            persist(queue);
            throw e;
        }
        // Returns the new state without a URL prefix for job results.
        return snapshot(null);
    }

    /**
     * Flags the run under the lock and wakes the worker's wait, then cancels the active job
     * outside the lock. If the job id is not known yet, run cancels the job right after submitting
     * it. A failed write records FAILED instead of CANCELLING.
     */
    public void cancel() {
        String jobId;
        synchronized (this) {
            if (!running) return;
            cancelled = true;
            jobId = activeJob;
            try { queue.put("state", "CANCELLING"); persist(queue); }
            catch (Exception ignored) { setError("中止状態の記録を保存できません"); }
            notifyAll();
        }
        if (!jobId.isEmpty()) jobs.cancel(jobId);
    }

    public synchronized JSONObject snapshot(String urlPrefix) {
        try {
            JSONObject out = new JSONObject(queue.toString());
            JSONArray entries = out.optJSONArray("entries");
            if (entries != null) for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONObject job = jobs.job(entry.optString("jobId"), urlPrefix);
                // Saved audio is reported even when the job record is no longer available.
                File audio = resultFile(entry.optString("outputId"));
                if (audio != null) {
                    if (job == null) job = new JSONObject()
                        .put("id", entry.optString("jobId")).put("state", "SUCCEEDED");
                    // The result id is the entry's jobId, not its outputId.
                    job.put("result", new JSONObject().put("id", entry.optString("jobId"))
                        .put("url", AUDIO_BASE + entry.getString("outputId") + ".wav")
                        .put("seconds", entry.getDouble("seconds")).put("bytes", audio.length()));
                } else if (job != null && "SUCCEEDED".equals(job.optString("state")))
                    job.put("result", JSONObject.NULL);
                if (job != null) entry.put("job", job);
            }
            out.put("busy", running);
            return out;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Holds the lock only around queue access, so cancel and snapshot can run while a job is
     * submitted or polled.
     */
    private void run() {
        try {
            int count;
            // The count is fixed at the start; entries are not replaced while running.
            synchronized (this) { count = queue.getJSONArray("entries").length(); }
            for (int i = 0; i < count; i++) {
                JSONObject entry; String id;
                synchronized (this) {
                    // Checked before each line, so a cancel stops the run before the next submit.
                    if (cancelled) break;
                    // activeIndex is persisted before the submit, so the record shows which line
                    // was in progress.
                    queue.put("activeIndex", i); persist(queue);
                    entry = queue.getJSONArray("entries").getJSONObject(i);
                    id = queue.getString("id");
                }
                SpeechRequest request = JobRequestJson.parse(entry.getJSONObject("request").toString());
                // The purpose string ties the job to this queue and index, and the constructor
                // matches it after a restart.
                SynthesisJobs.Submitted submitted = jobs.submit(request, purpose(id, i));
                synchronized (this) {
                    activeJob = submitted.jobId; entry.put("jobId", activeJob); persist(queue);
                    // cancel() may have run before the job id was known; cancel the job here.
                    if (cancelled) jobs.cancel(activeJob);
                }
                while (true) {
                    JSONObject job = jobs.job(submitted.jobId, null);
                    if (job == null) throw new IOException("生成の記録が見つかりません");
                    String state = job.optString("state");
                    // Moves on only when the job is terminal and the jobs layer also reports it is
                    // ready for the next job.
                    if (terminal(state) && jobs.readyForNext()) {
                        synchronized (this) {
                            // The audio is copied and persisted before the next line starts; a
                            // failed copy throws to the catch below and fails the queue.
                            activeJob = ""; if (state.equals("SUCCEEDED")) preserveResult(entry, i, job);
                            persist(queue);
                            if (!state.equals("SUCCEEDED")) {
                                // After a cancel, a non-success ends only the polling loop; the
                                // outer loop's cancelled check then stops the run.
                                if (cancelled) break;
                                throw new IOException(job.optString("error", "行の生成に失敗しました"));
                            }
                        }
                        break;
                    }
                    // Waits up to 250 ms between polls; notifyAll in cancel cuts the wait short.
                    synchronized (this) { wait(250); }
                }
            }
            synchronized (this) {
                // Ends CANCELLED whenever cancel was called, even after the last line finished.
                queue.put("state", cancelled ? "CANCELLED" : "COMPLETE");
                persist(queue);
            }
        } catch (Exception e) {
            String jobId;
            // The exception message becomes the stored error, and the in-flight job is cancelled
            // outside the lock.
            synchronized (this) { jobId = activeJob; setError(e.getMessage() == null ? "台本の生成に失敗しました" : e.getMessage()); }
            if (!jobId.isEmpty()) jobs.cancel(jobId);
        } finally {
            try { keepAliveStop.run(); } finally {
                // running is cleared even if keepAliveStop throws, and waiters are woken.
                synchronized (this) { running = false; activeJob = ""; notifyAll(); }
            }
        }
    }
    /**
     * Failures while saving are swallowed; the in-memory record still shows FAILED.
     */
    private void setError(String message) {
        try { queue.put("state", "FAILED").put("error", message); persist(queue); }
        catch (Exception ignored) {}
    }
    /**
     * Copies the job's result file to audioDir as the queue id plus index, for example index 3
     * gives "<id>-3.wav". It then records outputId and the seconds from the job's result object.
     */
    private void preserveResult(JSONObject entry, int index, JSONObject job) throws Exception {
        File source = jobs.resultFile(job.getString("id"));
        if (source == null) throw new IOException("生成した音声が見つかりません");
        String outputId = queue.getString("id") + "-" + index;
        AtomicFiles.write(new File(audioDir, outputId + ".wav"),
            out -> Files.copy(source.toPath(), out));
        entry.put("outputId", outputId)
            .put("seconds", job.getJSONObject("result").getDouble("seconds"));
    }
    public File resultFile(String outputId) {
        // Accepts only 36 hex-and-dash characters, a dash and 1 to 3 digits, which matches names
        // made by preserveResult. The pattern has no path separators, so lookups stay inside
        // audioDir.
        if (outputId == null || !outputId.matches("[a-f0-9-]{36}-[0-9]{1,3}")) return null;
        File file = new File(audioDir, outputId + ".wav");
        return file.isFile() ? file : null;
    }
    /**
     * Skipped while running. Keeps files whose URL is in preservedUrls or belongs to a current
     * entry, and deletes every other file named in the same pattern. Other files are untouched,
     * and delete results are ignored.
     */
    public synchronized void pruneAudio(Set<String> preservedUrls) {
        if (running) return;
        HashSet<String> keep = new HashSet<>(preservedUrls);
        JSONArray entries = queue.optJSONArray("entries");
        if (entries != null) for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && entry.has("outputId")) keep.add(AUDIO_BASE
                + entry.optString("outputId") + ".wav");
        }
        File[] files = audioDir.listFiles();
        if (files != null) for (File file : files)
            if (file.getName().matches("[a-f0-9-]{36}-[0-9]{1,3}\\.wav")
                    && !keep.contains(AUDIO_BASE + file.getName())) file.delete();
    }
    /**
     * The whole record is serialized as UTF-8 and replaced through AtomicFiles.
     */
    private void persist(JSONObject value) throws IOException {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        AtomicFiles.write(file, output -> output.write(bytes));
    }
    /**
     * For example, index 2 gives "dialogue:<id>:2".
     */
    private static String purpose(String id, int index) { return "dialogue:" + id + ":" + index; }
    private static boolean terminal(String state) {
        return state.matches("SUCCEEDED|FAILED|CANCELLED|INTERRUPTED");
    }
}
