/*
 * Keeps one preview WAV per character and one for the random voice, and answers preview requests
 * as JSON. Registered characters are previewed with a copy of their reference WAV. The random
 * voice uses a successful TTS job with the same seed and model, found by the job listener or by a
 * scan in get; if none exists, get returns a request to synthesise one. remember decides whether a
 * job replaces the current preview, and copyResult copies its WAV under a fresh UUID name. The
 * metadata then goes to random.json or VoiceStore.setPreview, and the replaced file is deleted.
 * get, remember, copyResult and captureJob synchronize on this instance.
 */
package jp.dorterel.app.voice;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import jp.dorterel.app.audio.WavClip;
import jp.dorterel.app.io.AtomicFiles;
import jp.dorterel.app.synth.SynthesisJobs;

import org.json.JSONArray;
import org.json.JSONObject;

/** キャラクターごとの試聴音声を保存し、提供する。 */
public final class VoicePreviews {

    /**
     * Text of the synthesis request that get returns when no random-voice preview fits.
     */
    public static final String COMMON_TEXT = "こんにちは、このキャラはこんな声です";
    /**
     * Reserved speaker ID for the random voice. Its metadata lives in random.json, not in
     * VoiceStore.
     */
    public static final String RANDOM_ID = "__random";
    /**
     * Each URL ends in a WAV file name, which resultFile maps back into the previews directory.
     */
    public static final String AUDIO_BASE = "https://dorterel.result/v/";

    private final File files;
    private final File directory;
    private final VoiceStore voices;
    private final SynthesisJobs jobs;

    public VoicePreviews(File files, VoiceStore voices, SynthesisJobs jobs) {
        this.files = files;
        this.directory = new File(files, "voice-previews");
        this.voices = voices;
        this.jobs = jobs;
        // Called on every job state change; only SUCCEEDED events go on to a lookup.
        jobs.addListener((id, revision, state, stage) -> {
            if (!"SUCCEEDED".equals(state)) return;
            try {
                // captureJob checks the state again on the fetched job rather than trusting the
                // event.
                captureJob(jobs.job(id, null));
            } catch (Exception error) {
                // 成功した読み上げそのものを巻き戻さない。次の同一シードは要求時に再確認される。
                Log.w("VoicePreviews", "試聴音声を保存できません: " + error.getMessage());
            }
        });
    }

    public File resultFile(String id) {
        // Thirty-six hex or hyphen characters cover both the random names from copyResult and the
        // names from safeKey, and let no path separator through.
        if (id == null || !id.matches("[0-9a-f-]{36}")) return null;
        File wav = new File(directory, id + ".wav");
        return wav.isFile() ? wav : null;
    }

    private JSONObject preview(JSONObject meta) throws Exception {
        String previewFile = meta.optString("previewFile");
        // The stored path is checked before any File is built from it. A bad path, empty text or a
        // missing file returns null, meaning no preview.
        if (!previewFile.matches("voice-previews/[0-9a-f-]{36}\\.wav")
                || meta.optString("previewText").isEmpty()) return null;
        File wav = new File(files, previewFile);
        if (!wav.isFile()) return null;
        return new JSONObject().put("ok", true).put("ready", true)
                .put("url", AUDIO_BASE + wav.getName()).put("text", meta.getString("previewText"));
    }

    /** ランダム声の試聴情報。読めなければ空のオブジェクトを返す。 */
    private JSONObject randomProfile() {
        try {
            return new JSONObject(new String(Files.readAllBytes(
                    new File(directory, "random.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception absent) {
            return new JSONObject();
        }
    }

    /** 登録済みの参照 WAV を検査し、試聴用にコピーして返す。 */
    private JSONObject referencePreview(JSONObject meta) throws Exception {
        File reference = voices.fileOf(meta);
        // 破損した WAV はコピーしない。
        WavClip.inspect(reference);
        // The name is fixed per character, and the copy is made only when that file is absent.
        // After that it is reused as is until deleteScratch removes it.
        File cached = new File(directory, referenceKey(meta.getString("id")) + ".wav");
        if (!cached.isFile()) {
            AtomicFiles.write(cached, output -> Files.copy(reference.toPath(), output));
        }
        return new JSONObject().put("ok", true).put("ready", true).put("source", "reference")
                .put("url", AUDIO_BASE + cached.getName()).put("text", meta.optString("sample"));
    }

    public synchronized JSONObject get(String speaker, long seed, int steps, String model) throws Exception {
        // 登録キャラは参照 WAV をそのまま試聴に使う。
        JSONObject meta = RANDOM_ID.equals(speaker) ? randomProfile() : voices.byId(speaker);
        if (meta == null) throw new IOException("キャラクターが見つかりません");
        // Registered characters return here; the rest of get handles only RANDOM_ID.
        if (!RANDOM_ID.equals(speaker)) return referencePreview(meta);

        // 同じシード・モデルで完了した TTS ジョブがあれば試聴として取り込む。
        JSONArray done = jobs.completedJobs();
        for (int i = 0; i < done.length(); i++) {
            JSONObject job = done.getJSONObject(i);
            JSONObject request = job.getJSONObject("request");
            String purpose = job.optString("purpose");
            // Accepts a read job or this speaker's preview job with task tts, the same seed and
            // model, and a result file that still exists. A missing seed reads as -1. The first
            // match goes to remember, which may still decline it.
            if ((("read".equals(purpose) || ("preview:" + speaker).equals(purpose))
                    && "tts".equals(request.optString("task"))
                    && request.optLong("seed", -1) == seed
                    && model.equals(request.optString("model"))) && jobs.resultFile(job.getString("id")) != null) {
                remember(speaker, job.getString("id"));
                break;
            }
        }
        // Read again after the scan, since remember may just have rewritten random.json.
        JSONObject stored = randomProfile();
        // Both seed and model must match, so a saved preview for another seed leads to a fresh
        // request.
        boolean sameSeed = stored.optLong("seed", -1) == seed && model.equals(stored.optString("model"));
        JSONObject p = sameSeed ? preview(stored) : null;
        if (p != null) return p;
        // まだ試聴がなければ、生成用のリクエストを返す。
        JSONObject request = new JSONObject()
                .put("text", COMMON_TEXT).put("steps", steps).put("chunk", 20)
                .put("task", "tts").put("seed", seed);
        return new JSONObject().put("ok", true).put("ready", false)
                .put("text", COMMON_TEXT).put("request", request);
    }

    /** 成功したジョブを、目的に応じた試聴として取り込む。 */
    private synchronized void captureJob(JSONObject job) throws Exception {
        // job is null when the lookup finds nothing.
        if (job == null || !"SUCCEEDED".equals(job.optString("state"))) return;
        String purpose = job.optString("purpose");
        if (purpose.startsWith("preview:")) {
            // substring(8) drops "preview:", so "preview:abc" gives speaker "abc".
            remember(purpose.substring(8), job.getString("id"));
        } else if ("read".equals(purpose) && "tts".equals(job.getJSONObject("request").optString("task"))) {
            remember(RANDOM_ID, job.getString("id"));
        }
    }

    /**
     * 完了ジョブの結果を試聴として保存する。同じジョブの試聴が既にある場合や、
     * より新しい試聴が保存済みの場合は何もしない。置き換えた旧試聴ファイルは削除する。
     */
    public synchronized void remember(String speaker, String id) throws Exception {
        JSONObject completed = jobs.job(id, null);
        if (completed == null || !"SUCCEEDED".equals(completed.optString("state"))) {
            throw new IOException("試聴した音声が見つかりません");
        }
        // A registered character accepts only its own preview jobs; the random voice accepts any
        // succeeded job passed in.
        if (!RANDOM_ID.equals(speaker) && !("preview:" + speaker).equals(completed.optString("purpose"))) return;
        JSONObject meta = RANDOM_ID.equals(speaker) ? randomProfile() : voices.byId(speaker);
        if (meta == null) return;
        // Nothing to do when this job is already the preview and its file exists. If the file is
        // gone, the job is copied again.
        if (id.equals(meta.optString("previewJobId")) && preview(meta) != null) return;
        // Keeps the newest preview. A job that finished earlier is ignored, and equal times go
        // ahead; a missing previewFinishedAt reads as 0.
        if (meta.optLong("previewFinishedAt") > completed.optLong("finishedAt")) return;
        if (jobs.resultFile(id) == null) return;
        JSONObject copied = copyResult(id);
        String old = meta.optString("previewFile");
        boolean committed;
        if (RANDOM_ID.equals(speaker)) {
            // Seed and model are saved so that get can tell whether this preview fits a later
            // request.
            copied.put("seed", completed.getJSONObject("request").optLong("seed"))
                    .put("model", completed.getJSONObject("request").optString("model"));
            byte[] bytes = copied.toString().getBytes(StandardCharsets.UTF_8);
            try {
                AtomicFiles.write(new File(directory, "random.json"), output -> output.write(bytes));
                committed = true;
            } catch (Exception error) {
                // 書き込みに失敗したら、コピー済みの WAV を残さない。
                deletePreview(copied.optString("previewFile"));
                throw error;
            }
        } else {
            committed = voices.setPreview(speaker, copied.getString("previewFile"),
                    copied.getString("previewText"), id, copied.getLong("previewFinishedAt"));
        }
        if (committed) {
            // The old file is deleted only after the new metadata is saved, so a failed save
            // leaves the previous preview in place. An empty old path is ignored by deletePreview.
            if (!old.equals(copied.optString("previewFile"))) {
                deletePreview(old);
            }
        } else {
            deletePreview(copied.optString("previewFile"));
            throw new IOException("試聴音声の保存に失敗しました");
        }
    }

    /** 完了ジョブの結果 WAV を検査し、新しい名前で試聴ディレクトリへコピーする。 */
    public synchronized JSONObject copyResult(String id) throws Exception {
        JSONObject completed = jobs.job(id, null);
        File source = jobs.resultFile(id);
        if (completed == null || !"SUCCEEDED".equals(completed.optString("state"))
                || source == null || completed.getJSONObject("request")
                .optString("text").trim().isEmpty()) throw new IOException("読み上げた試聴音声が見つかりません。もう一度確認してください");
        // A fresh random name each time, so the new copy never overwrites the file the current
        // metadata still names.
        String relative = "voice-previews/" + UUID.randomUUID() + ".wav";
        // Inspected before copying, as referencePreview does.
        WavClip.inspect(source);
        AtomicFiles.write(new File(files, relative), output -> Files.copy(source.toPath(), output));
        return new JSONObject().put("previewFile", relative)
                .put("previewText", completed.getJSONObject("request").getString("text"))
                .put("previewJobId", id).put("previewFinishedAt", completed.getLong("finishedAt"));
    }

    public void deletePreview(String relative) {
        // Only names of the form copyResult writes are deleted. Null, empty or other strings are
        // ignored, so metadata cannot delete outside voice-previews.
        if (relative != null && relative.matches("voice-previews/[0-9a-f-]{36}\\.wav")) {
            //noinspection ResultOfMethodCallIgnored
            new File(files, relative).delete();
        }
    }

    /** キャラクターに紐づく一時 WAV と参照コピーを削除する。 */
    public void deleteScratch(String voiceId) {
        // Both names pass through safeKey, so any voiceId, even one with separators, becomes a
        // UUID file name.
        new File(directory, "reference-" + safeKey(voiceId) + ".wav").delete();
        new File(directory, referenceKey(voiceId) + ".wav").delete();
    }

    private static String referenceKey(String voiceId) {
        return safeKey("registered-reference:" + voiceId);
    }

    private static String safeKey(String value) {
        // A name-based UUID: the same input always gives the same 36-character name.
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
