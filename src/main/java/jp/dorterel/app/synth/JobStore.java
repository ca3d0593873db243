/*
 * Keeps synthesis job records in jobs.json under the given files directory and their WAV results
 * under results/. load parses the record and moves a corrupt file aside, and its Loaded result
 * feeds recoverOnStart. recoverOnStart settles unfinished jobs, cleans and adopts files in
 * results/, then hands the list to prune to apply the retention limits. save writes serialized
 * records through AtomicFiles. All work is synchronous file I/O; jobs are changed in place, and
 * their revision is bumped when a kept job's fields change.
 */
package jp.dorterel.app.synth;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.dorterel.app.audio.WavHeader;
import jp.dorterel.app.io.AtomicFiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 合成ジョブの記録ストア（filesDir/jobs.json と filesDir/results/）。
 *
 * <p>原子 save（AtomicFiles）＋起動時の回復（完了ファイルから成功結果を復旧・
 * 中断→INTERRUPTED・不要な wav の削除。再実行・自動再試行はしない）＋保持上限の整理。
 * このクラスは同期 I/O のみ。
 */
final class JobStore {

    private static final String TAG = "JobStore";

    /** 一覧に残す記録の件数上限。 */
    static final int KEEP_RECORDS = 20;

    /** result ファイルの保持件数（新しい順。それより古い結果は本体を削除して一覧に残す）。 */
    static final int KEEP_RESULTS = 5;

    private final File filesDir;
    /**
     * resultRel(id) resolved through fileOf names the same path as resultFile(id), because both
     * sit in filesDir/results.
     */
    private final File resultsDir;
    private final File recordFile;

    JobStore(File filesDir) {
        this.filesDir = filesDir;
        this.resultsDir = new File(filesDir, "results");
        this.recordFile = new File(filesDir, "jobs.json");
    }

    /** results ディレクトリ。 */
    File resultsDir() {
        return resultsDir;
    }

    /** 結果WAVの実体ファイル。 */
    File resultFile(String jobId) {
        // The results/ scan in recoverOnStart relies on this name pattern: it strips the last four
        // characters ".wav" to get the id back.
        return new File(resultsDir, jobId + ".wav");
    }

    /** ref付き合成の参照wav一時コピー（results/ に置き、起動時の回復で削除される）。 */
    File refCopyFile(String jobId) {
        return new File(resultsDir, jobId + ".ref.wav");
    }

    /** ジョブの resultRel に入れる相対パス（"results/<id>.wav"）。 */
    String resultRel(String jobId) {
        return "results/" + jobId + ".wav";
    }

    /** 相対パスから実体ファイルへ。 */
    File fileOf(String rel) {
        return new File(filesDir, rel);
    }

    /** jobs.json の読み込み結果。 */
    static final class Loaded {
        final List<SynthesisJob> jobs;
        /** 記録を読めなかった（壊れ退避した場合を含む）。 */
        final boolean unreadable;
        /** 壊れ退避した場合のファイル名。退避しなかった・失敗した場合は null。 */
        final String quarantined;

        Loaded(List<SynthesisJob> jobs, boolean unreadable, String quarantined) {
            this.jobs = jobs;
            this.unreadable = unreadable;
            this.quarantined = quarantined;
        }
    }

    /** jobs.json を読む。無ければ空。壊れていたらファイルを退避し空で始める（自動再試行しない）。 */
    Loaded load() {
        List<SynthesisJob> out = new ArrayList<>();
        // A missing record is the normal first-run case, so it is not reported as unreadable.
        if (!recordFile.isFile()) return new Loaded(out, false, null);
        byte[] data;
        try {
            data = Files.readAllBytes(recordFile.toPath());
        } catch (IOException e) {
            Log.w(TAG, "jobs.json を読めません: " + e.getMessage());
            // 読めないだけなら退避はしない。
            return new Loaded(out, true, null);
        }
        try {
            // The constructor throws JSONException on malformed text, so parse errors and a
            // missing jobs array both take the quarantine path.
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONArray arr = root.optJSONArray("jobs");
            if (arr == null) {
                // jobs 配列が無い記録は壊れたものとして退避する。
                throw new JSONException("jobs array is missing");
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not objects, or that have a missing or empty id (optString
                // gives ""), are skipped without quarantining the file.
                if (o == null) continue;
                String id = o.optString("id");
                if (!id.isEmpty()) out.add(SynthesisJob.fromRecord(o));
            }
            return new Loaded(out, false, null);
        } catch (JSONException e) {
            // unreadable stays true even when quarantine returns null and the broken file is left
            // in place.
            String q = quarantine();
            Log.w(TAG, "jobs.json が壊れています。" + q + " に退避しました: " + e.getMessage());
            return new Loaded(new ArrayList<>(), true, q);
        }
    }

    /**
     * 壊れた jobs.json を filesDir/jobs.json.broken-<タイムスタンプ>[-n] に原子移動で退避する
     * （同名があれば接尾辞を変えて最大100回試す）。退避できなければ null。
     */
    private String quarantine() {
        // The stamp has one-second resolution in the default time zone, so candidate names run
        // stamp, stamp-1 … stamp-99.
        String stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date());
        for (int n = 0; n < 100; n++) {
            File dst = new File(filesDir, "jobs.json.broken-" + stamp + (n == 0 ? "" : "-" + n));
            if (dst.exists()) continue;  // 同秒の既存退避を上書きしない
            try {
                // Any IOException other than a name clash, including lack of atomic-move support,
                // ends the attempt.
                Files.move(recordFile.toPath(), dst.toPath(), StandardCopyOption.ATOMIC_MOVE);
                return dst.getName();
            } catch (FileAlreadyExistsException ignored) {
                // exists と move の間に同名ができた＝次の接尾辞で再試行。
            } catch (IOException e) {
                Log.w(TAG, "壊れた jobs.json を退避できません: " + e.getMessage());
                return null;
            }
        }
        // All 100 names were taken, so the broken file stays where it is.
        return null;
    }

    /** jobs.json を原子的に保存する（各要素はジョブの記録JSON）。 */
    void save(List<JSONObject> records) throws IOException {
        final byte[] data;
        try {
            JSONObject root = new JSONObject();
            // load does not read schema; it only needs the jobs array.
            root.put("schema", 1);
            JSONArray arr = new JSONArray();
            for (JSONObject o : records) arr.put(o);
            root.put("jobs", arr);
            // Serialization finishes before the write starts, and JSONException is wrapped so
            // callers handle a single IOException type.
            data = root.toString(1).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException("記録を作れません", e);
        }
        AtomicFiles.write(recordFile, out -> out.write(data));
    }

    /**
     * 起動時の回復。loaded を基にジョブ一覧を再構成して返す。
     *
     * <ul>
     *   <li>非終端のジョブは完了ファイルがあれば SUCCEEDED として取り込み、無ければ INTERRUPTED にする。
     *       再実行・自動再試行はしない。
     *   <li>終端のジョブで resultRel の実体が無ければ result_missing にする。
     *   <li>results/ 走査：一時ファイル・ref コピーを削除し、結果を外した既知ジョブの wav を削除し、
     *       記録に無い id の wav は SUCCEEDED として復旧する。
     *   <li>最後に保持上限で整理する（{@link #prune}）。
     * </ul>
     *
     * @return 回復・整理後のジョブ一覧（変更があったジョブは revision を進める）。
     */
    List<SynthesisJob> recoverOnStart(Loaded loaded, long now) {
        // Copying keeps loaded.jobs structurally unchanged, but the job objects themselves are
        // shared and mutated below.
        List<SynthesisJob> jobs = new ArrayList<>(loaded.jobs);
        // If mkdirs fails, listFiles returns null and the scan below is skipped.
        if (!resultsDir.isDirectory()) //noinspection ResultOfMethodCallIgnored
            resultsDir.mkdirs();
        Set<String> knownIds = new HashSet<>();
        for (SynthesisJob j : jobs) {
            knownIds.add(j.id);
            // Unfinished jobs are checked at the conventional path from their id, not at their
            // stored resultRel.
            File rf = resultFile(j.id);
            if (!j.terminal()) {
                if (rf.isFile()) {
                    adopt(j, rf, resultRel(j.id));
                    Log.i(TAG, "完了ファイルから復元: " + j.id);
                } else {
                    j.state = SynthesisJob.State.INTERRUPTED;
                    j.stage = "";
                    j.errorCode = "interrupted";
                    j.error = "アプリが終了したため中断しました";
                    j.finishedAt = now;
                    j.revision++;
                    // Clearing resultRel marks any leftover wav for this id for deletion in the
                    // scan below.
                    j.resultRel = null;
                }
                continue;
            }
            // Only the error fields change here; the terminal state itself is kept.
            if (j.resultRel != null && !fileOf(j.resultRel).isFile()) {
                j.resultRel = null;
                j.errorCode = "result_missing";
                j.error = "結果ファイルがありません";
                j.revision++;
            }
        }
        // results/ 走査（不要ファイルの削除・記録に無い完了ファイルの復旧）。
        File[] files = resultsDir.listFiles();
        if (files != null) {
            boolean adopted = false;
            for (File f : files) {
                String name = f.getName();
                // These are removed before the .wav test, so a ref copy such as "x.ref.wav" is
                // never adopted under the id "x.ref".
                if (name.startsWith("_pending-") || name.endsWith(".ref.wav")) {
                    // 書き込み途中の一時ファイルと ref の一時コピーは残さない。
                    if (!f.delete()) Log.w(TAG, "削除できません: " + name);
                    continue;
                }
                if (!name.endsWith(".wav")) continue;
                // For example, "abc.wav" gives the id "abc".
                String id = name.substring(0, name.length() - 4);
                if (knownIds.contains(id)) {
                    SynthesisJob j = find(jobs, id);
                    // An unfinished job with a file already got resultRel from adopt above, so
                    // only terminal jobs without a result lose their wav here.
                    if (j != null && j.resultRel == null && j.terminal()) {
                        // 結果を外した終端ジョブの wav は取り込まずに削除する。
                        if (!f.delete()) Log.w(TAG, "削除できません: " + name);
                    }
                    continue;
                }
                // Names outside 1–64 letters, digits, '_' or '-' are left on disk, neither adopted
                // nor deleted.
                if (!id.matches("[A-Za-z0-9_-]{1,64}")) continue;
                // 記録に無い完了ファイルは SUCCEEDED として復旧する（作成日時は wav の更新日時）。
                SynthesisJob j = SynthesisJob.recovered(id, resultRel(id), 0.0,
                        f.length(), f.lastModified());
                adopt(j, f, resultRel(id));
                jobs.add(j);
                adopted = true;
                Log.i(TAG, "記録に無い完了ファイルを復元: " + id
                        + (loaded.unreadable ? "（記録は読めなかった）" : ""));
            }
            // Recovered jobs are appended at the end, so sorting by createdAt puts them in time
            // order; prune depends on the list ending with the newest job.
            if (adopted) jobs.sort(Comparator.comparingLong(x -> x.createdAt));
        }
        return prune(jobs);
    }

    /** 完了ファイルを成功へ取り込む（秒・バイト数は現物から読む）。 */
    private static void adopt(SynthesisJob j, File file, String rel) {
        j.state = SynthesisJob.State.SUCCEEDED;
        j.stage = "";
        j.errorCode = "";
        j.error = "";
        j.resultRel = rel;
        j.bytes = file.length();
        // Zero means no finish time was recorded, so an existing time is kept and the file's
        // modification time only fills the gap.
        if (j.finishedAt == 0) j.finishedAt = file.lastModified();
        j.revision++;
        try {
            // The whole file is read so WavHeader can parse it; any I/O or runtime failure falls
            // back to 0 seconds.
            byte[] bytes = Files.readAllBytes(file.toPath());
            j.seconds = WavHeader.fix(bytes).seconds;
        } catch (IOException | RuntimeException e) {
            j.seconds = 0;  // ヘッダを読めなければ秒数0で続行
        }
    }

    private static SynthesisJob find(List<SynthesisJob> jobs, String id) {
        // Linear search; if ids repeat, the first match is returned.
        for (SynthesisJob j : jobs) if (j.id.equals(id)) return j;
        return null;
    }

    /**
     * 保持上限の整理（新しい順に数える）。結果を持ち "retained" 効果のあるジョブは常に残す。
     * それ以外は KEEP_RECORDS 件まで残し、超過分は記録を捨てて結果ファイルも削除する。
     * 残す記録のうち結果ファイルは KEEP_RESULTS 件までで、それより古いものは本体を削除して
     * pruned として一覧に残す。
     *
     * <p>戻り値は元の並び順を保った新しいジョブ一覧。
     */
    List<SynthesisJob> prune(List<SynthesisJob> jobs) {
        List<SynthesisJob> kept = new ArrayList<>();
        int all = 0, results = 0;
        // Walking from the end counts newest first, and add(0, …) rebuilds the kept list in the
        // original order.
        for (int i = jobs.size() - 1; i >= 0; i--) {  // 新しい順に数える
            SynthesisJob j = jobs.get(i);
            // retained の結果付きジョブは件数に数えず、どの上限でも消さない。
            boolean retained = j.resultRel != null && j.effects.contains("retained");
            if (retained) {
                kept.add(0, j);
            } else if (all >= KEEP_RECORDS) {
                // 全体上限超過：記録を捨てる（resultRel があれば本体も削除）。
                if (j.resultRel != null) fileOf(j.resultRel).delete();
            } else {
                all++;
                if (j.resultRel != null) {
                    // For example, among counted jobs the sixth-newest with a result loses its
                    // file and becomes "pruned" but stays listed; the 21st counted job is dropped
                    // entirely.
                    if (results >= KEEP_RESULTS) {
                        fileOf(j.resultRel).delete();
                        j.resultRel = null;
                        j.errorCode = "pruned";
                        j.error = "古い結果は整理されました";
                        j.revision++;
                    } else {
                        results++;
                    }
                }
                kept.add(0, j);
            }
        }
        return kept;
    }
}
