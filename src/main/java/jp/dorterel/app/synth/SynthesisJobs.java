/*
 * Keeps an in-memory ledger of speech-synthesis jobs, lets at most one non-terminal job exist at a
 * time, and writes the whole list to a JobStore so jobs survive a restart. submit and record take
 * the shared EngineSession for owner before creating a job. The job then moves from PREPARING
 * through RUNNING to a terminal state via transition and finish, and finish hands the session
 * back. Job fields, jobs and current are guarded by lock, while persistLock serialises writes and
 * is always taken before lock when both are held. Listeners are told of most changes only after
 * the new state has been persisted.
 */
package jp.dorterel.app.synth;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import jp.dorterel.app.audio.WavHeader;
import jp.dorterel.app.io.AtomicFiles;
import jp.dorterel.app.model.ModelGeneration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 合成ジョブ台帳。音声合成エンジン、使用権、永続記録を一体で守る。
 */
public final class SynthesisJobs {

    private static final String TAG = "SynthJobs";
    /**
     * Effect marker that hides a succeeded reading job from history and currentJob while its
     * record stays in jobs.
     */
    private static final String HISTORY_DELETED = "historyDeleted";

    /**
     * Synthesis backend driven by run: startAndWait, then speech with a cancel hook and progress.
     * stateCode and failureMessage only word a failure, cancel calls disconnectActive, and finish
     * calls stop.
     */
    public interface Engine {
        File activeModelFile();
        int threads();

        /**
         * A false result ends the job CANCELLED if a cancel was requested meanwhile, otherwise
         * FAILED with code "engine".
         */
        boolean startAndWait();

        /** キャンセル hook つきの音声合成。 */
        byte[] speech(SpeechRequest req, BooleanSupplier cancelled) throws IOException;

        /** 進捗つきの合成。既定では既存 speech へ委譲する。 */
        default byte[] speech(SpeechRequest req, BooleanSupplier cancelled,
                              Consumer<String> progress) throws IOException {
            // An engine that does not override this never calls the progress consumer.
            return speech(req, cancelled);
        }

        /** 合成を中断する。 */
        void stop(String reason, String code);

        /**
         * Called from cancel outside lock to break the in-flight request; the full stop comes
         * later in finish.
         */
        void disconnectActive();

        /**
         * run compares this with "engine_died" after speech throws, to choose between the
         * "engine_died" and "synth" error codes.
         */
        String stateCode();

        String failureMessage();
    }

    /** 結果を外部ストレージへ保存し、保存先パスを返す。*/
    public interface ExternalSaver {
        /**
         * The returned path is stored in externalPath; an IOException becomes externalError in
         * saveAutomatically but is thrown on from saveExternal.
         */
        String save(File wav, String name) throws IOException;
    }

    /**
     * Acceptance receipt for the caller, holding the job id and the revision read as submit or
     * record returns.
     */
    public static final class Submitted {
        public final String jobId;
        public final long revision;
        Submitted(String jobId, long revision) {
            this.jobId = jobId;
            this.revision = revision;
        }
    }

    /**
     * code is a short machine value used here as no_model, busy, store, closed or invalid; the
     * message is for display.
     */
    public static final class Rejected extends Exception {
        public final String code;
        public Rejected(String code, String message) { super(message); this.code = code; }
    }

    /**
     * Called on whichever thread changed the job, outside lock; a RuntimeException thrown here is
     * logged and does not stop the other listeners.
     */
    public interface Listener {
        void onJob(String jobId, long revision, String state, String stage);
    }

    private final JobStore store;
    private final Engine engine;
    private final EngineSession session;
    private final ExternalSaver saver;
    private final Executor worker;
    /**
     * Millisecond clock for timestamps, IDs, synthMs and recovery.
     */
    private final LongSupplier now;
    /**
     * Source of default seeds and ID suffixes.
     */
    private final Random rnd;

    private final Object lock = new Object();
    private final Object persistLock = new Object();
    /**
     * Short message of the latest failed save, embedded in Rejected and recordError texts; it is
     * written under persistLock but read without it, hence volatile.
     */
    private volatile String lastPersistError = "";
    /**
     * Kept in insertion order, oldest first; every lookup scans from the end so the newest match
     * wins.
     */
    private final List<SynthesisJob> jobs = new ArrayList<>();
    private SynthesisJob current;   //非 null は非終端ジョブを指す
    /**
     * Copy-on-write so notifyJob can iterate without a lock while listeners are added or removed.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Identity passed to every session.acquire and session.release this ledger makes.
     */
    private final Object owner = new Object();

    /**
     * Non-null only when loading quarantined a damaged record.
     */
    private final String recoveryNotice;

    /**
     * Loads the store, rebuilds jobs through recoverOnStart at the current time, then persists at
     * once so the recovered list is written back.
     */
    public SynthesisJobs(File dir, Engine engine, EngineSession session, ExternalSaver saver,
                         Executor worker, LongSupplier now, Random rnd) {
        this.store = new JobStore(dir);
        this.engine = engine;
        this.session = session;
        this.saver = saver;
        this.worker = worker;
        this.now = now;
        this.rnd = rnd;
        JobStore.Loaded loaded = store.load();
        List<SynthesisJob> recovered = store.recoverOnStart(loaded, now.getAsLong());
        synchronized (lock) { jobs.addAll(recovered); }
        recoveryNotice = loaded.quarantined == null ? null
                : "合成の記録が壊れていたため " + loaded.quarantined
                + " に退避し、完成した音声から作り直しました（本文とゆらぎは復元できません）";
        // A failure here is not reported; it only sets lastPersistError.
        persist();
    }

    public String recoveryNotice() {
        return recoveryNotice;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** 単発 TTS を投入する。使用権を取れない場合は未実行扱いで拒否する。*/
    public Submitted submit(SpeechRequest req, String purpose) throws Rejected {
        return submit(req, purpose, false);
    }

    /**
     * @param retainWav このジョブに retained を付けて結果を保持対象にする。
     */
    public Submitted submit(SpeechRequest req, String purpose, boolean retainWav) throws Rejected {
        return submit(req, purpose, retainWav, null);
    }

    /** 進捗は onProgress へ渡す。*/
    public Submitted submit(SpeechRequest req, String purpose, boolean retainWav,
                            Consumer<String> onProgress) throws Rejected {
        // Unlike record, submit refuses to start without an existing model file.
        File model = engine.activeModelFile();
        if (model == null || !model.exists()) {
            throw new Rejected("no_model", "モデルがありません");
        }
        //steps=0 はモデル世代の既定値を使う
        if (req.steps == 0) {
            // Replaces only the local request; the caller's object is left as it was.
            req = req.withSteps(ModelGeneration.forFile(model).defaultSteps);
        }
        SynthesisJob job;
        // The busy check and the session acquire share one lock section, so two concurrent submits
        // cannot both pass.
        synchronized (lock) {
            SynthesisJob cur = current;
            if (cur != null && !cur.terminal()) {
                throw new Rejected("busy", "べつの合成が進行中です");
            }
            //受理判定と使用権を原子的に取る。
            try {
                // The session is held from here on. Every exit must give it back: the rollback when
                // the record cannot be written, finish on worker rejection, or finish at the end of
                // run.
                session.acquire(owner);
            } catch (IllegalStateException e) {
                // An IllegalStateException from acquire is taken as the session being held
                // elsewhere and is reported as busy.
                throw new Rejected("busy", "べつの処理を実行中です");
            }
            job = new SynthesisJob(newId());
            job.purpose = purpose == null ? "" : purpose;
            if (retainWav) job.effects.add("retained");
            //シード未指定なら作成時に確定して保存する
            job.request = req.seed != null ? req
                    : req.withSeed(rnd.nextInt() & 0xffffffffL);
            job.model = model.getName();
            job.threads = engine.threads();
            job.createdAt = now.getAsLong();
            job.state = SynthesisJob.State.PREPARING;
            job.stage = SynthesisJob.STAGE_ENGINE;
            job.revision = 1;
            jobs.add(job);
            // From here isBusy is true and further submits are rejected until finish clears
            // current.
            current = job;
        }
        // persist runs outside lock; on failure the job is removed again so nothing unrecorded
        // stays accepted.
        if (!persist()) {
            //記録できなければ受理を取り消し、使用権を返す。
            synchronized (lock) {
                jobs.remove(job);
                if (current == job) current = null;
            }
            try { session.release(owner); } catch (RuntimeException e) {
                Log.e(TAG, "使用権の解放に失敗", e);
            }
            throw new Rejected("store", "記録を書けないため受け付けられません（" + lastPersistError + "）");
        }
        // Listeners hear of the job only once it has been written.
        notifyJob(job);
        try {
            // run ends every path in finish, which releases the session.
            worker.execute(() -> run(job, onProgress));
        } catch (RuntimeException e) {
            //実行を始められなければ失敗で終わらせ、使用権を返す。
            finish(job, SynthesisJob.State.FAILED, "worker", "処理を開始できません");
            throw new Rejected("closed", "処理を開始できません");
        }
        // The worker may already have advanced the job, so this revision can be higher than 1.
        return new Submitted(job.id, job.revision);
    }

    /**
     * 連結済み WAV を結果として記録する。使用権は作成時に取得し、結果保存後に解放する。
     */
    public Submitted record(SpeechRequest req, String purpose, boolean retainWav, byte[] wav,
                            long synthMs) throws Rejected {
        File model = engine.activeModelFile();
        SpeechRequest request = req.steps == 0
                ? req.withSteps(ModelGeneration.forFile(model).defaultSteps) : req;
        WavHeader.Fixed fixed;
        try {
            // This runs before the session is taken, so an unreadable WAV is rejected with nothing
            // to release.
            fixed = WavHeader.fix(wav);
        } catch (RuntimeException e) {
            throw new Rejected("invalid", "連結した音声が読めません");
        }
        SynthesisJob job;
        synchronized (lock) {
            SynthesisJob cur = current;
            if (cur != null && !cur.terminal()) {
                throw new Rejected("busy", "べつの合成が進行中です");
            }
            try {
                session.acquire(owner);
            } catch (IllegalStateException e) {
                throw new Rejected("busy", "べつの処理を実行中です");
            }
            job = new SynthesisJob(newId());
            job.purpose = purpose == null ? "" : purpose;
            if (retainWav) job.effects.add("retained");
            job.request = request;
            job.model = model == null ? "" : model.getName();
            job.threads = engine.threads();
            job.createdAt = now.getAsLong();
            job.state = SynthesisJob.State.PREPARING;
            job.stage = SynthesisJob.STAGE_SAVE;
            job.revision = 1;
            jobs.add(job);
            current = job;
        }
        // The file is written outside lock; a write failure goes through finish, which releases
        // the session and leaves a FAILED job.
        File finalWav = store.resultFile(job.id);
        try {
            AtomicFiles.write(finalWav, out -> out.write(fixed.bytes));
        } catch (IOException e) {
            finish(job, SynthesisJob.State.FAILED, "save",
                    "結果を保存できません（" + shortMessage(e) + "）");
            throw new Rejected("store", "結果を保存できません");
        }
        // The result fields are set under lock so snapshots never see a half-filled result.
        synchronized (lock) {
            job.resultRel = store.resultRel(job.id);
            job.seconds = fixed.seconds;
            job.bytes = fixed.bytes.length;
            job.synthMs = synthMs;
        }
        // The external copy is attempted before SUCCEEDED, so its outcome is already in the job
        // when listeners are told.
        saveAutomatically(job, finalWav);
        finish(job, SynthesisJob.State.SUCCEEDED, "", "");
        synchronized (lock) {
            // prune works on a copy and returns the jobs to keep, which then replace the list.
            List<SynthesisJob> kept = store.prune(new ArrayList<>(jobs));
            jobs.clear();
            jobs.addAll(kept);
        }
        // Writes again so the pruned list is recorded.
        persist();
        return new Submitted(job.id, job.revision);
    }

    /**
     * The timestamp uses the default time zone. The suffix 0x1000 + nextInt(0xf000) lies between
     * 0x1000 and 0xffff, so it is always four hex digits: nextInt 0 gives "1000" and 0xefff gives
     * "ffff".
     */
    private String newId() {
        //秒だけだと同一秒の再投入でIDが衝突するので乱数を足す。
        String ts = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
                .format(new Date(now.getAsLong()));
        return ts + "-" + Integer.toHexString(0x1000 + rnd.nextInt(0xf000));
    }

    // ---------- 参照 ----------

    public JSONObject job(String jobId, String urlPrefix) {
        // The snapshot is built under lock so all of its fields come from one moment.
        synchronized (lock) {
            SynthesisJob job = find(jobId);
            return job == null ? null : snapshot(job, urlPrefix);
        }
    }

    public JSONObject currentJob(String urlPrefix) {
        synchronized (lock) {
            // current is non-null only for a live job, so that job always takes priority.
            // Otherwise the newest job without the deletion marker is returned, whatever its
            // state.
            if (current != null) return snapshot(current, urlPrefix);
            for (int i = jobs.size() - 1; i >= 0; i--) {
                SynthesisJob job = jobs.get(i);
                //履歴から削除済みのジョブは最新として返さない。
                if (!job.effects.contains(HISTORY_DELETED)) return snapshot(job, urlPrefix);
            }
            return null;
        }
    }

    public boolean isBusy() {
        synchronized (lock) {
            return current != null && !current.terminal();
        }
    }

    /**
     * 他の処理が使用権を持っている間も新規合成を受け付けない状態に含める。
     */
    public boolean readyForNext() {
        // True only when no job is live and no other holder has the session.
        return !isBusy() && !session.isHeld();
    }

    /** 読み上げ履歴（新しい順）。*/
    public JSONArray history(String urlPrefix) {
        // Lists only succeeded jobs with purpose "read" and a result that are not marked deleted,
        // newest first.
        JSONArray out = new JSONArray();
        synchronized (lock) {
            for (int i = jobs.size() - 1; i >= 0; i--) {
                SynthesisJob job = jobs.get(i);
                if (job.state == SynthesisJob.State.SUCCEEDED && job.resultRel != null
                        && "read".equals(job.purpose) && !job.effects.contains(HISTORY_DELETED)) {
                    out.put(snapshot(job, urlPrefix));
                }
            }
        }
        return out;
    }

    public void deleteReadingHistory(String jobId, boolean keepNextRetake) throws IOException {
        // Rejects any id outside 1–64 letters, digits, underscores or hyphens before it reaches a
        // file path.
        if (jobId == null || !jobId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IOException("履歴の識別子が不正です");
        }
        // persistLock before lock, the same order persist uses; persist re-enters both.
        synchronized (persistLock) {
            synchronized (lock) {
                SynthesisJob job = find(jobId);
                if (job == null || !"read".equals(job.purpose)
                        || job.state != SynthesisJob.State.SUCCEEDED
                        || job.resultRel == null || job.effects.contains(HISTORY_DELETED)) {
                    throw new IOException("削除する履歴が見つかりません");
                }
                // Soft delete: the WAV is kept as retained and the job is only hidden.
                // retainedAdded records whether "retained" was new, so the rollback removes it
                // only then.
                if (keepNextRetake) {
                    boolean retainedAdded = job.effects.add("retained");
                    job.effects.add(HISTORY_DELETED);
                    if (!persist()) {
                        job.effects.remove(HISTORY_DELETED);
                        if (retainedAdded) job.effects.remove("retained");
                        throw new IOException("履歴の変更を保存できません");
                    }
                    return;
                } else {
                    // Hard delete removes the file first, then the record; the final persist
                    // result is ignored.
                    Files.deleteIfExists(store.resultFile(jobId).toPath());
                    jobs.remove(job);
                }
            }
            persist();
        }
    }

    /**
     * 完成したジョブ（新しい順）。
     */
    public JSONArray completedJobs() {
        // Unlike history, this includes every purpose and jobs hidden from history, with URLs
        // built on ResultUrls.BASE.
        JSONArray out = new JSONArray();
        synchronized (lock) {
            for (int i = jobs.size() - 1; i >= 0; i--) {
                SynthesisJob job = jobs.get(i);
                if (job.state == SynthesisJob.State.SUCCEEDED && job.resultRel != null) {
                    out.put(snapshot(job, ResultUrls.BASE));
                }
            }
        }
        return out;
    }

    /** 完成 WAV の実体。結果が無ければ null。*/
    public File resultFile(String jobId) {
        // Also returns null when the record exists but the file is gone from disk.
        synchronized (lock) {
            SynthesisJob job = find(jobId);
            if (job == null || job.resultRel == null || job.state != SynthesisJob.State.SUCCEEDED) {
                return null;
            }
            File f = store.fileOf(job.resultRel);
            return f.isFile() ? f : null;
        }
    }

    /** 特定ジョブへ利用状態を記録する。*/
    public boolean markEffect(String jobId, String code) {
        // Re-adding an existing code returns true without bumping the revision or persisting. No
        // listener is notified in either case.
        synchronized (lock) {
            SynthesisJob job = find(jobId);
            if (job == null || code == null || code.isEmpty()) return false;
            if (!job.effects.add(code)) return true;
            job.revision++;
        }
        persist();
        return true;
    }

    /** 完成結果を外部ストレージへ保存し、保存先を返す。*/
    public synchronized String saveExternal(String jobId) throws IOException {
        SynthesisJob job;
        File wav;
        synchronized (lock) {
            job = find(jobId);
            if (job == null || job.state != SynthesisJob.State.SUCCEEDED || job.resultRel == null) {
                throw new IOException("結果がありません");
            }
            //読み上げで保存済みなら既存の保存先を返す
            if ("read".equals(job.purpose) && !job.externalPath.isEmpty()) {
                return job.externalPath;
            }
            wav = store.fileOf(job.resultRel);
        }
        if (saver == null) throw new IOException("ファイル保存は利用できません");
        // Runs outside lock because saving is file I/O; the job fields are updated afterwards
        // under lock.
        String path = saver.save(wav, externalName(job));
        synchronized (lock) {
            job.externalPath = path;
            job.externalError = "";
            job.revision++;
        }
        persist();
        notifyJob(job);
        return path;
    }

    /** 完成直後の外部保存。失敗は externalError に記録する。*/
    private void saveAutomatically(SynthesisJob job, File wav) {
        //読み上げは自動保存しない
        if (saver == null || "read".equals(job.purpose)) return;
        try {
            String path = saver.save(wav, externalName(job));
            synchronized (lock) {
                job.externalPath = path;
                job.externalError = "";
            }
        } catch (IOException e) {
            synchronized (lock) {
                job.externalError = "外部への保存に失敗しました（" + shortMessage(e) + "）";
            }
        }
    }

    /**
     * For task "tts" this gives dorterel_tts_ followed by 14 digits of the creation time and
     * ".wav".
     */
    private static String externalName(SynthesisJob job) {
        String ts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                .format(new Date(job.createdAt));
        String task = job.request == null ? "tts" : job.request.task;
        return "dorterel_" + task + "_" + ts + ".wav";
    }

    // ---------- 中断 ----------

    /** ユーザー中断。*/
    public boolean cancel(String jobId) {
        return cancel(jobId, "cancelled", "");
    }

    /** 終了経路から現在処理を中断する。*/
    public void abortAll(String reason) {
        // The id is read under lock and cancelled outside it; cancel re-checks that the job is
        // still live.
        String jobId = null;
        synchronized (lock) {
            if (current != null && !current.terminal()) jobId = current.id;
        }
        if (jobId != null) cancel(jobId, "aborted", reason);
    }

    /**
     * Returns true for a job already cancelling, and false for an unknown or terminal job or one
     * whose result is already saved. Only the first request sets code, reason and state, persists
     * and disconnects.
     */
    private boolean cancel(String jobId, String code, String reason) {
        SynthesisJob job;
        boolean disconnect = false;
        synchronized (lock) {
            job = find(jobId);
            if (job == null || job.terminal()) return false;
            //結果の保存後は中断を受け付けない。
            if (job.resultRel != null) return false;
            if (!job.cancelRequested) {
                job.cancelRequested = true;
                job.cancelCode = code;
                job.cancelReason = reason == null ? "" : reason;
                job.state = SynthesisJob.State.CANCELLING;
                job.revision++;
                disconnect = true;
            }
        }
        if (disconnect) {
            persist();
            notifyJob(job);
            //進行中の接続を切る。エンジン停止は finish で行う
            engine.disconnectActive();
        }
        return true;
    }

    // ---------- 実行 ----------

    private void run(SynthesisJob job, Consumer<String> onProgress) {
        File refCopy = null;
        try {
            //投入直後に中断されていたら、エンジンに触る前に終わる
            if (cancelled(job)) {
                finish(job, SynthesisJob.State.CANCELLED, null, null);
                return;
            }
            SpeechRequest req = job.request;
            //_ で始まる ref はジョブ専用の複製を使う。
            if (req.voiceRef != null && new File(req.voiceRef).getName().startsWith("_")) {
                refCopy = store.refCopyFile(job.id);
                File src = new File(req.voiceRef);
                File copy = refCopy;
                AtomicFiles.write(copy, out -> Files.copy(src.toPath(), out));
                req = req.withVoiceRef(copy.getAbsolutePath());
                synchronized (lock) { job.request = req; }
            }
            if (!engine.startAndWait()) {
                if (cancelled(job)) {
                    finish(job, SynthesisJob.State.CANCELLED, null, null);
                } else {
                    finish(job, SynthesisJob.State.FAILED, "engine",
                            nonEmpty(engine.failureMessage(), "エンジンが起動しません"));
                }
                return;
            }
            // A cancel may have arrived while the engine was starting, so it is checked again
            // before synthesis.
            if (cancelled(job)) {
                finish(job, SynthesisJob.State.CANCELLED, null, null);
                return;
            }
            // If a cancel is pending, transition keeps CANCELLING and only advances the stage,
            // which finish later reads.
            transition(job, SynthesisJob.State.RUNNING, SynthesisJob.STAGE_SYNTH);
            long t0 = now.getAsLong();
            byte[] wav;
            try {
                // The hook reads cancelRequested under lock each time the engine polls it.
                wav = engine.speech(req, () -> cancelled(job), onProgress);
            } catch (IOException e) {
                if (cancelled(job)) {
                    //中断要求中のエラーは中止として扱う
                    finish(job, SynthesisJob.State.CANCELLED, null, null);
                    return;
                }
                if ("engine_died".equals(engine.stateCode())) {
                    finish(job, SynthesisJob.State.FAILED, "engine_died",
                            nonEmpty(engine.failureMessage(), "エンジンが停止しました"));
                } else {
                    finish(job, SynthesisJob.State.FAILED, "synth",
                            "合成に失敗しました（" + shortMessage(e) + "）");
                }
                return;
            }
            // synthMs covers only the speech call, not engine start or saving.
            long synthMs = now.getAsLong() - t0;
            //保存前の中断確認。
            if (cancelled(job)) {
                finish(job, SynthesisJob.State.CANCELLED, null, null);
                return;
            }
            transition(job, SynthesisJob.State.RUNNING, SynthesisJob.STAGE_SAVE);
            // A RuntimeException from the WavHeader call falls to the outer catch and ends the job
            // FAILED with code "internal".
            WavHeader.Fixed fixed = WavHeader.fix(wav);
            File finalWav = store.resultFile(job.id);
            try {
                AtomicFiles.write(finalWav, out -> out.write(fixed.bytes));
            } catch (IOException e) {
                //保存失敗は中断で上書きしない
                finish(job, SynthesisJob.State.FAILED, "save",
                        "結果を保存できません（" + shortMessage(e) + "）");
                return;
            }
            boolean keep;
            synchronized (lock) {
                // Keep is decided under the same lock that cancel() reads. A cancel either
                // lands first, so the written file is deleted and the job ends CANCELLED, or comes
                // after resultRel is set and is refused.
                keep = !job.cancelRequested;
                if (keep) {
                    job.resultRel = store.resultRel(job.id);
                    job.seconds = fixed.seconds;
                    job.bytes = fixed.bytes.length;
                    job.synthMs = synthMs;
                }
            }
            if (!keep) {
                // A cancel that won the race leaves no result file behind.
                finalWav.delete();
                finish(job, SynthesisJob.State.CANCELLED, null, null);
                return;
            }
            saveAutomatically(job, finalWav);
            finish(job, SynthesisJob.State.SUCCEEDED, "", "");
            synchronized (lock) {
                List<SynthesisJob> kept = store.prune(new ArrayList<>(jobs));
                jobs.clear();
                jobs.addAll(kept);
            }
            persist();
        } catch (Throwable e) {
            Log.e(TAG, "job " + job.id + " failed", e);
            finish(job, SynthesisJob.State.FAILED, "internal", "内部エラーで失敗しました");
        } finally {
            if (refCopy != null) refCopy.delete();
        }
    }

    /**
     * Read under lock because cancel sets the flag from another thread.
     */
    private boolean cancelled(SynthesisJob job) {
        synchronized (lock) {
            return job.cancelRequested;
        }
    }

    /**
     * Does nothing once the job is terminal. startedAt is set only on the first RUNNING
     * transition, and each call persists and then notifies.
     */
    private void transition(SynthesisJob job, SynthesisJob.State state, String stage) {
        synchronized (lock) {
            if (job.terminal()) return;
            if (job.state != SynthesisJob.State.CANCELLING) job.state = state;
            job.stage = stage;
            if (state == SynthesisJob.State.RUNNING && job.startedAt == 0) {
                job.startedAt = now.getAsLong();
            }
            job.revision++;
        }
        persist();
        notifyJob(job);
    }

    /**
     * Only the first call for a job gets past the terminal check, so the session is released once
     * per job and later calls change nothing. A cancelled job takes its code and reason from
     * cancel, not from the arguments.
     */
    private void finish(SynthesisJob job, SynthesisJob.State state, String errorCode,
                        String errorMessage) {
        boolean needDisconnect = false;
        synchronized (lock) {
            if (job.terminal()) return;
            if (state == SynthesisJob.State.CANCELLED) {
                job.errorCode = job.cancelCode;
                job.error = job.cancelReason.isEmpty() ? "中止しました" : job.cancelReason;
                // This must be read before stage is cleared below. The engine is stopped only if
                // the cancel hit during synthesis; cancels during start or save need no stop.
                needDisconnect = SynthesisJob.STAGE_SYNTH.equals(job.stage);
            } else {
                job.errorCode = errorCode == null ? "" : errorCode;
                job.error = errorMessage == null ? "" : errorMessage;
            }
            job.state = state;
            job.stage = "";
            job.finishedAt = now.getAsLong();
            job.revision++;
            // Clearing current lets the next submit through.
            if (current == job) current = null;
        }
        try {
            if (needDisconnect) engine.stop("合成を中止しました", "cancelled");
        } finally {
            //停止が例外でも使用権だけは必ず解放する
            try {
                session.release(owner);
            } catch (RuntimeException e) {
                Log.e(TAG, "使用権の解放に失敗", e);
            }
        }
        //終端状態を先に耐久化してから通知する
        if (!persist()) {
            //記録の失敗をジョブに表示する。
            synchronized (lock) {
                job.recordError = "記録を書けませんでした（"
                        + lastPersistError + "）。再起動後は本文とゆらぎが残らないことがあります";
                job.revision++;
            }
        }
        notifyJob(job);
    }

    /**
     * Scans newest first; every caller holds lock.
     */
    private SynthesisJob find(String jobId) {
        if (jobId == null) return null;
        for (int i = jobs.size() - 1; i >= 0; i--) {
            if (jobs.get(i).id.equals(jobId)) return jobs.get(i);
        }
        return null;
    }

    /**
     * The URL is the prefix plus id and ".wav", given only to succeeded jobs with a result; any
     * other job gets null.
     */
    private JSONObject snapshot(SynthesisJob job, String urlPrefix) {
        String url = urlPrefix != null && job.resultRel != null
                && job.state == SynthesisJob.State.SUCCEEDED
                ? urlPrefix + job.id + ".wav" : null;
        return job.toJson(url);
    }

    /**
     * Records are copied under lock and written outside it but inside persistLock. Readers are
     * therefore not blocked by I/O, and an older snapshot cannot be written over a newer one.
     */
    private boolean persist() {
        //記録は persistLock で直列に書く。
        synchronized (persistLock) {
            List<JSONObject> records = new ArrayList<>();
            synchronized (lock) {
                for (SynthesisJob job : jobs) records.add(job.toRecord());
            }
            try {
                store.save(records);
                return true;
            } catch (IOException e) {
                lastPersistError = shortMessage(e);
                //書けなくても処理は続け、失敗を呼び出し元へ返す
                Log.w(TAG, "記録を書けません: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Fields are copied under lock so each listener gets one consistent id, revision, state and
     * stage.
     */
    private void notifyJob(SynthesisJob job) {
        String jobId;
        long revision;
        String state;
        String stage;
        synchronized (lock) {
            jobId = job.id;
            revision = job.revision;
            state = job.state.name();
            stage = job.stage;
        }
        for (Listener listener : listeners) {
            try {
                listener.onJob(jobId, revision, state, stage);
            } catch (RuntimeException e) {
                Log.w(TAG, "listener failed: " + e.getMessage());
            }
        }
    }

    private static String nonEmpty(String a, String b) {
        return a == null || a.isEmpty() ? b : a;
    }

    /** 例外メッセージを一行 80 字までに縮める。メッセージが無ければクラス名を返す。 */
    private static String shortMessage(Exception e) {
        String m = e.getMessage();
        if (m == null || m.isEmpty()) return e.getClass().getSimpleName();
        //改行を空白にし、OkHttp の接続名を取り除く
        m = m.replace('\n', ' ')
                .replaceAll(" on com\\.android\\.okhttp\\.[A-Za-z]+@[0-9a-f]+", "");
        // A 100-character message becomes its first 80 characters plus "…".
        return m.length() > 80 ? m.substring(0, 80) + "…" : m;
    }
}
