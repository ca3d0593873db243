/*
 * Serves the page's calls to the "Android" object, made off the main thread; each returns a JSON
 * string, with ok:true plus fields on success, or ok:false with code and error built by failure.
 * Short calls run inline through call, long maintenance runs on its own thread through operation
 * and reports through onOperation, and pickers and permission requests are posted to the main
 * thread through the Handler. Results of background work (jobs, recording, image import, upload,
 * tuning) reach the page only through callJs, which does nothing once close has run. Recording
 * state is guarded by recordingLock, and the tuner by tunerOwner.
 */
package jp.dorterel.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.dorterel.app.audio.WavClip;
import jp.dorterel.app.event.EventUploadClient;
import jp.dorterel.app.io.AtomicFiles;
import jp.dorterel.app.model.ModelGeneration;
import jp.dorterel.app.model.ModelLibrary;
import jp.dorterel.app.model.ZonosBundle;
import jp.dorterel.app.server.ServerController;
import jp.dorterel.app.store.MediaFiles;
import jp.dorterel.app.synth.JobRequestJson;
import jp.dorterel.app.synth.ReadingQueue;
import jp.dorterel.app.synth.ResultUrls;
import jp.dorterel.app.synth.SynthesisJobs;
import jp.dorterel.app.voice.CharacterImages;
import jp.dorterel.app.voice.VoiceStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS から {@code Android} として呼ばれる窓口。各メソッドは JSON 文字列を返し、
 * 失敗は {ok:false, code, error} で返す。Java 側の出来事は {@link #callJs} でページへ送る。
 */
public final class Bridge {
    private static final String TAG = "Bridge";

    private final MainActivity activity;
    private final WebView web;
    private final EngineHost host;
    private final boolean assetUi;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Checked both before posting and again on the main thread, so scripts queued just before
     * close are dropped as well.
     */
    private volatile boolean closed;
    /**
     * Kept in a field so close can remove the same listener instance that the constructor added.
     */
    private final SynthesisJobs.Listener jobListener = (id, revision, state, stage) ->
            callJs("onJob", obj("id", id, "revision", revision, "state", state, "stage", stage));

    /**
     * Serves both as the lock around tuner and as the owner token passed to host.session acquire
     * and release.
     */
    private final Object tunerOwner = new Object();
    private ThreadTuner tuner;

    private final Object recordingLock = new Object();
    /**
     * True while a microphone permission prompt is pending; cleared when the answer arrives or
     * recording is stopped.
     */
    private boolean recordingRequested;
    /**
     * Volatile because the recording thread reads it in its loop without holding recordingLock.
     */
    private volatile boolean recording;

    Bridge(MainActivity activity, WebView web, EngineHost host, boolean assetUi) {
        this.activity = activity;
        this.web = web;
        this.host = host;
        this.assetUi = assetUi;
        // The listener stays registered until close, so every bridge must be closed.
        host.jobs.addListener(jobListener);
    }

    /** ページの window.name(json) をメインスレッドで呼ぶ。閉じた後は何もしない。 */
    void callJs(String name, JSONObject data) {
        if (closed) return;
        // For example callJs("onJob", {"id":"a"}) produces "window.onJob &&
        // window.onJob({"id":"a"})"; the guard skips the call when the page has not defined the
        // function, and the host's event parser expects exactly this form.
        final String script = "window." + name + " && window." + name + "(" + data + ")";
        // evaluateJavascript has to run on the main thread, while callers include the page's
        // bridge thread and worker threads.
        main.post(() -> {
            if (!closed) web.evaluateJavascript(script, null);
        });
    }

    void close() {
        closed = true;
        host.jobs.removeListener(jobListener);
        // A recording thread still running ends after its current read, and its final callJs is
        // dropped because closed is already set.
        stopExhibitionRecording();
    }

    // ---------- 起動・状態 ----------

    @JavascriptInterface
    public String serverState() {
        ServerController.Snapshot s = host.server.snapshot();
        // The state enum name is lowercased, so the page sees values such as "running" instead of
        // "RUNNING".
        return ok(obj("state", s.state.name().toLowerCase(Locale.US), "message", s.message,
                "code", s.code, "hasModel", host.server.hasKnownModel())).toString();
    }

    @JavascriptInterface
    public String appInfo() {
        return ok(obj("version", BuildConfig.VERSION_NAME, "versionCode", BuildConfig.VERSION_CODE,
                "exhibition", BuildConfig.EXHIBITION_DEMO,
                "lastDay", ExhibitionExpiry.lastDayInJapan(BuildConfig.EXHIBITION_EXPIRY_MILLIS),
                "assetUi", assetUi)).toString();
    }

    /** ページの保存済み設定と作業内容。作業内容は旧キーの値を代わりに使う。 */
    @JavascriptInterface
    public String loadState() {
        android.content.SharedPreferences p = Prefs.of(host.app);
        String workspace = p.getString(Prefs.KEY_WORKSPACE, null);
        // Falls back to the value under the legacy key, then to an empty string, so workspace is
        // never null.
        if (workspace == null) workspace = p.getString(Prefs.KEY_WORKSPACE_LEGACY, "");
        return ok(obj("params", p.getString(Prefs.KEY_PARAMS, ""), "workspace", workspace,
                "randomFavorite", p.getString(Prefs.KEY_RANDOM_FAVORITE, ""))).toString();
    }

    @JavascriptInterface
    public String saveParams(String json) {
        return savePref(Prefs.KEY_PARAMS, json);
    }

    @JavascriptInterface
    public String saveWorkspace(String json) {
        return savePref(Prefs.KEY_WORKSPACE, json);
    }

    @JavascriptInterface
    public String setRandomFavorite(String json) {
        return savePref(Prefs.KEY_RANDOM_FAVORITE, json);
    }

    private String savePref(String key, String value) {
        // A null value is stored as an empty string; apply() writes in the background, so ok
        // returns before the value reaches disk.
        Prefs.of(host.app).edit().putString(key, value == null ? "" : value).apply();
        return ok(new JSONObject()).toString();
    }

    // ---------- 合成 ----------

    @JavascriptInterface
    public String submit(String requestJson, String purpose, boolean retain) {
        return call(() -> {
            // Each audio chunk is pushed to the page as onSpeechChunk while the job runs; request
            // parse errors end up in failure with the InvalidRequest code.
            SynthesisJobs.Submitted s = host.jobs.submit(JobRequestJson.parse(requestJson), purpose,
                    retain, audio -> callJs("onSpeechChunk", obj("audio", audio)));
            return obj("jobId", s.jobId, "revision", s.revision);
        });
    }

    @JavascriptInterface
    public String job(String jobId) {
        // orNull keeps an unknown job as "job":null, because obj leaves out keys whose value is
        // null.
        return call(() -> obj("job", orNull(host.jobs.job(jobId, ResultUrls.BASE))));
    }

    @JavascriptInterface
    public String currentJob() {
        return call(() -> obj("job", orNull(host.jobs.currentJob(ResultUrls.BASE))));
    }

    @JavascriptInterface
    public String cancel(String jobId) {
        return call(() -> obj("cancelled", host.jobs.cancel(jobId)));
    }

    @JavascriptInterface
    public String isBusy() {
        return call(() -> obj("busy", host.isBusy()));
    }

    @JavascriptInterface
    public String saveResult(String jobId) {
        return call(() -> obj("path", host.jobs.saveExternal(jobId)));
    }

    @JavascriptInterface
    public String history() {
        return call(() -> obj("items", host.jobs.history(ResultUrls.BASE)));
    }

    @JavascriptInterface
    public String deleteHistory(String jobId, boolean keepNextRetake) {
        return call(() -> {
            host.jobs.deleteReadingHistory(jobId, keepNextRetake);
            return new JSONObject();
        });
    }

    @JavascriptInterface
    public String markEffect(String jobId, String code) {
        return call(() -> obj("marked", host.jobs.markEffect(jobId, code)));
    }

    @JavascriptInterface
    public String recoveryNotices() {
        return call(() -> obj("jobs", orNull(host.jobs.recoveryNotice()),
                "voices", orNull(host.voices.recoveryNotice())));
    }

    // ---------- モデル ----------

    @JavascriptInterface
    public String models() {
        return call(() -> {
            // Compared with each scanned file to mark the one the server is using as active.
            File active = host.server.activeModelFile();
            JSONArray out = new JSONArray();
            for (ModelLibrary.Entry e : ModelLibrary.scan(host.app)) {
                ModelGeneration.Profile profile = ModelGeneration.forFile(e.file);
                // For a bundle backbone the name is its folder's name, so every model in a bundle
                // is listed under the bundle's folder rather than the backbone file name.
                out.put(obj("name", ZonosBundle.isBackbone(e.file)
                                ? e.file.getParentFile().getName() : e.file.getName(),
                        "path", e.file.getAbsolutePath(), "imported", e.imported, "valid", e.valid,
                        "active", e.file.equals(active), "bytes", ZonosBundle.modelBytes(e.file),
                        "flow", profile.flow, "defaultSteps", profile.defaultSteps));
            }
            return obj("models", out, "allFilesAccess", ModelLibrary.hasAllFilesAccess());
        });
    }

    /** GGUF を選ぶ。結果は MainActivity.onActivityResult が取り込み、onModelAdded で知らせる。 */
    @JavascriptInterface
    public String pickModel() {
        // Allows several files in one pick; this returns at once, and the chosen files arrive
        // later through MainActivity.onActivityResult.
        return pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), MainActivity.REQ_PICK_MODEL);
    }

    @JavascriptInterface
    public String switchModel(String path) {
        // Returns only op and started:true at once; the outcome comes later as onOperation with op
        // "switchModel".
        return operation("switchModel", () -> {
            host.server.switchModel(new File(path));
            return obj("path", path);
        });
    }

    @JavascriptInterface
    public String deleteModel(String path) {
        return operation("deleteModel", () -> {
            // deleteImported returning false becomes an IOException, whose message the page
            // receives in onOperation.
            if (!ModelLibrary.deleteImported(host.app, new File(path)))
                throw new IOException("取り込んだモデルだけを削除できます");
            return obj("path", path);
        });
    }

    // ---------- 長文の読み上げ・台本 ----------

    @JavascriptInterface
    public String readingWorthStreaming(String text) {
        return call(() -> obj("worth", ReadingQueue.worthStreaming(text)));
    }

    @JavascriptInterface
    public String readingSubmit(String requestJson) {
        return call(() -> obj("queue", host.reading.submit(requestJson)));
    }

    @JavascriptInterface
    public String readingSnapshot() {
        // The null argument is passed on to snapshot unchanged.
        return call(() -> obj("queue", host.reading.snapshot(null)));
    }

    @JavascriptInterface
    public String readingCancel() {
        return call(() -> {
            host.reading.cancel();
            return new JSONObject();
        });
    }

    @JavascriptInterface
    public String readingPruneAudio() {
        return call(() -> {
            host.reading.pruneAudio();
            return new JSONObject();
        });
    }

    @JavascriptInterface
    public String dialogueSubmit(String scriptJson) {
        return call(() -> obj("queue", host.dialogue.submit(scriptJson)));
    }

    @JavascriptInterface
    public String dialogueSnapshot() {
        return call(() -> obj("queue", host.dialogue.snapshot(null)));
    }

    @JavascriptInterface
    public String dialogueCancel() {
        return call(() -> {
            host.dialogue.cancel();
            return new JSONObject();
        });
    }

    /** keptUrlsJson: ページが残している行音声の URL の配列。 */
    @JavascriptInterface
    public String dialoguePruneAudio(String keptUrlsJson) {
        return call(() -> {
            // A null list is read as an empty array by strings.
            host.dialogue.pruneAudio(strings(keptUrlsJson));
            return new JSONObject();
        });
    }

    // ---------- 声(キャラクター) ----------

    @JavascriptInterface
    public String voices(boolean includeArchived) {
        return call(() -> obj("voices", host.voices.list(includeArchived)));
    }

    /** 完成したジョブの結果の先頭 15 秒までを声として登録する。 */
    @JavascriptInterface
    public String registerVoice(String jobId, String label, String imageId) {
        return call(() -> {
            // Passing null as the base gives the job without result URLs; either a missing job or
            // a missing result file ends in the same error.
            JSONObject job = host.jobs.job(jobId, null);
            File result = host.jobs.resultFile(jobId);
            if (job == null || result == null) throw new IOException("結果がありません");
            JSONObject request = job.getJSONObject("request");
            JSONObject extra = obj("origin", request.optString("task"),
                    "caption", request.optString("caption"), "seed", request.opt("seed"),
                    "model", request.optString("model"), "sample", request.optString("text"),
                    "imageId", imageId == null || imageId.isEmpty() ? null : imageId);
            return obj("voice", addVoice(file -> WavClip.trimGeneratedReference(result, file), label, extra));
        });
    }

    private interface Cut {
        void into(File file) throws IOException;
    }

    /**
     * 予約したファイルへ音声を切り出して台帳に加え、話者埋め込みを用意する。
     * 失敗したら予約を捨てる。
     */
    private JSONObject addVoice(Cut cut, String label, JSONObject extra) throws IOException {
        // The reservation supplies the new voice's id and target file. Any failure while cutting
        // or adding discards the reservation and rethrows, so no half-written reference file is
        // left behind. prepareRegisteredVoice runs after the try, so its failure does not undo a
        // voice already added.
        VoiceStore.Reservation r = host.voices.reserve();
        JSONObject voice;
        try {
            cut.into(r.file);
            voice = host.voices.add(r.id, "refs/" + r.file.getName(), label, extra);
            if (voice == null) throw new IOException("声を登録できません");
        } catch (IOException | RuntimeException e) {
            r.discard();
            throw e;
        }
        host.prepareRegisteredVoice(r.file);
        return voice;
    }

    @JavascriptInterface
    public String updateVoice(String id, String label, String imageId, String profile) {
        return call(() -> {
            // Fails with an error when no voice has that id.
            if (!host.voices.updateProfile(id, label, imageId, profile))
                throw new IOException("キャラクターが見つかりません");
            return obj("voice", host.voices.byId(id));
        });
    }

    /** お気に入り(favorite)・しまう(archived)の切り替え。 */
    @JavascriptInterface
    public String setVoiceFlag(String id, String field, boolean value) {
        return call(() -> {
            // Only favorite and archived can be switched here; any other field name is refused
            // before the store is touched.
            if (!"favorite".equals(field) && !"archived".equals(field))
                throw new IOException("変更できない項目です");
            if (!host.voices.set(id, field, value)) throw new IOException("キャラクターが見つかりません");
            return obj("voice", host.voices.byId(id));
        });
    }

    @JavascriptInterface
    public String deleteVoices(String idsJson) {
        return call(() -> {
            Set<String> ids = strings(idsJson);
            JSONObject result = host.voices.deleteMany(ids);
            // Preview scratch data is removed for every id in the list, including ids that
            // deleteMany did not find.
            for (String id : ids) host.previews.deleteScratch(id);
            return result;
        });
    }

    /** 声の WAV を Music/Dorterel/voices へ書き出す。 */
    @JavascriptInterface
    public String exportVoice(String id) {
        return call(() -> {
            JSONObject voice = host.voices.byId(id);
            if (voice == null) throw new IOException("キャラクターが見つかりません");
            // The file name is built from the voice id, so exporting the same voice again creates
            // another entry with the same name.
            String name = "dorterel_voice_" + id + ".wav";
            Uri uri = MediaFiles.create(host.app.getContentResolver(), name, MediaFiles.MIME_WAV,
                    MediaFiles.DIR_VOICES);
            // A null URI or stream becomes an IOException, reported through call as ok:false.
            if (uri == null) throw new IOException("保存先を作れません");
            try (OutputStream out = host.app.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException("保存先を開けません");
                Files.copy(host.voices.fileOf(voice).toPath(), out);
            }
            // Stamps the export in local time to the minute, in the form yyyy-MM-dd'T'HH:mm.
            host.voices.set(id, "exportedAt",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date()));
            // The returned path is relative to the shared storage root, not an absolute file path.
            return obj("path", MediaFiles.DIR_VOICES + "/" + name);
        });
    }

    /** 画像を選ぶ。voiceId が空でなければ、その声に付ける。 */
    @JavascriptInterface
    public String pickCharacterImage(String voiceId) {
        // The target voice id goes into preferences, not a field, and characterImageResult reads
        // it back when the picker answers.
        Prefs.of(host.app).edit().putString(Prefs.KEY_IMAGE_PICK, voiceId == null ? "" : voiceId).apply();
        return pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*"), MainActivity.REQ_PICK_CHARACTER_IMAGE);
    }

    /** 画像ピッカーの結果。uri が null ならキャンセル。 */
    void characterImageResult(Uri uri) {
        // The stored target is read and removed first, so a later pick never reuses it; a cancel
        // is reported at once, while an import runs on its own thread because it copies data.
        final String target = Prefs.of(host.app).getString(Prefs.KEY_IMAGE_PICK, "");
        Prefs.of(host.app).edit().remove(Prefs.KEY_IMAGE_PICK).apply();
        if (uri == null) {
            callJs("onCharacterImage", obj("ok", false, "cancelled", true, "voiceId", target));
            return;
        }
        new Thread(() -> {
            JSONObject result;
            try {
                String imageId = CharacterImages.importImage(host.app, uri);
                JSONObject voice = target.isEmpty() ? null : host.voices.byId(target);
                // The label is passed back unchanged, so only the image of the voice changes.
                if (voice != null) host.voices.updateProfile(target, voice.optString("label"), imageId);
                result = obj("ok", true, "imageId", imageId, "url", CharacterImages.url(imageId),
                        "voiceId", target);
            } catch (Exception e) {
                Log.w(TAG, "image import failed", e);
                // On failure the page still receives the voiceId it asked for, next to ok:false.
                result = put(failure(e), "voiceId", target);
            }
            callJs("onCharacterImage", result);
        }, "character-image").start();
    }

    @JavascriptInterface
    public String preview(String speaker, long seed, int steps, String model) {
        // The reply object comes straight from previews.get.
        return call(() -> host.previews.get(speaker, seed, steps, model));
    }

    @JavascriptInterface
    public String rememberPreview(String speaker, String jobId) {
        return call(() -> {
            host.previews.remember(speaker, jobId);
            return new JSONObject();
        });
    }

    // ---------- 展示会: 録音 ----------

    /** 録音を始める。マイク権限が無ければ求め、許可されてから始める。 */
    @JavascriptInterface
    public String startExhibitionRecording() {
        synchronized (recordingLock) {
            // A second start while recording, or while a prompt is still pending, is refused with
            // code "busy".
            if (recording || recordingRequested) return error("busy", "録音中です");
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without the permission the request is posted to the main thread and this returns
                // "requested"; recording starts later in exhibitionMicrophoneResult, only if the
                // user allows it.
                recordingRequested = true;
                main.post(() -> activity.requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MainActivity.REQ_EXHIBITION_MICROPHONE));
                return ok(obj("permission", "requested")).toString();
            }
            startRecording();
        }
        return ok(obj("permission", "granted")).toString();
    }

    void exhibitionMicrophoneResult(boolean granted) {
        synchronized (recordingLock) {
            // An answer with no pending request is ignored, as when stopExhibitionRecording
            // already cleared it; a refusal is reported after the lock is released.
            if (!recordingRequested) return;
            recordingRequested = false;
            if (granted) {
                startRecording();
                return;
            }
        }
        callJs("onRecording", obj("state", "error", "error", "マイクの使用が許可されませんでした"));
    }

    @JavascriptInterface
    public String stopRecording() {
        stopExhibitionRecording();
        return ok(new JSONObject()).toString();
    }

    /** 録音を止める(画面が止まるときにも呼ばれる)。 */
    void stopExhibitionRecording() {
        synchronized (recordingLock) {
            // Clearing both flags also cancels a start still waiting on the permission prompt.
            recordingRequested = false;
            recording = false;
        }
    }

    /** recordingLock を持って呼ぶ。 */
    private void startRecording() {
        // Set before the thread starts, so the record loop sees true on its first check.
        recording = true;
        new Thread(this::record, "exhibition-recording").start();
        callJs("onRecording", obj("state", "recording"));
    }

    private void record() {
        final int rate = 44100;
        // At least rate / 5 = 8820 bytes, a tenth of a second of 16-bit mono at 44100 Hz (88200
        // bytes per second).
        int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), rate / 5);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        JSONObject result;
        AudioRecord rec = null;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("マイクを開けません");
            rec.startRecording();
            byte[] buffer = new byte[size];
            while (recording) {
                int n = rec.read(buffer, 0, buffer.length);
                if (n < 0) throw new IOException("録音に失敗しました");
                // Only an even number of bytes is kept, so the buffer holds whole 16-bit samples;
                // a read of 8821 bytes stores 8820.
                pcm.write(buffer, 0, n & ~1);
            }
            if (pcm.size() == 0) throw new IOException("録音された音声がありません");
            String id = VoiceStore.newId();
            File original = new File(host.app.getFilesDir(), "voice-originals/" + id + ".wav");
            byte[] data = pcm.toByteArray();
            // The header is written with the final data length, so the file is a complete WAV.
            AtomicFiles.write(original, out -> {
                out.write(wavHeader(rate, data.length));
                out.write(data);
            });
            result = obj("state", "stopped", "id", id, "path", original.getAbsolutePath(),
                    "seconds", WavClip.inspect(original).seconds,
                    "defaultSeconds", WavClip.DEFAULT_REFERENCE_SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "recording failed", e);
            result = obj("state", "error", "error", String.valueOf(e.getMessage()));
        } finally {
            // Cleared even after an error, so a new recording can start; stop may throw when
            // recording never began, but release always runs.
            recording = false;
            if (rec != null) {
                try { rec.stop(); } catch (RuntimeException ignored) { }
                rec.release();
            }
        }
        callJs("onRecording", result);
    }

    private static byte[] wavHeader(int rate, int dataBytes) {
        // A 44-byte PCM WAV header in little-endian order: format 1, one channel, byte rate
        // rate*2, block align 2, 16 bits per sample. For one second at 44100 Hz the data size is
        // 88200 and the RIFF size is 36 + 88200 = 88236.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        h.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        h.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2);
        h.putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return h.array();
    }

    /**
     * 録音原本の区間(10 秒まで)を声にする。voiceId が空なら新しく登録し、
     * 登録済みの声なら区間を選び直す。
     */
    @JavascriptInterface
    public String registerRecording(String originalId, double start, double end, String label,
                                    String voiceId) {
        return call(() -> {
            // The id may only hold 1 to 64 letters, digits, "_" or "-", so it cannot add
            // separators or dots to the path under voice-originals/.
            if (originalId == null || !originalId.matches("[0-9A-Za-z_-]{1,64}"))
                throw new IOException("録音が見つかりません");
            String originalRel = "voice-originals/" + originalId + ".wav";
            File original = new File(host.app.getFilesDir(), originalRel);
            double originalSeconds = WavClip.inspect(original).seconds;
            if (voiceId != null && !voiceId.isEmpty()) {
                JSONObject voice = host.voices.byId(voiceId);
                // An existing voice may only be re-cut from the same recording it was made from;
                // its WAV file is trimmed again in place.
                if (voice == null || !originalRel.equals(voice.optString("originalFile")))
                    throw new IOException("キャラクターが見つかりません");
                File wav = host.voices.fileOf(voice);
                WavClip.trim(original, wav, start, end);
                if (!host.voices.set(voiceId, "selectionStart", start)
                        || !host.voices.set(voiceId, "selectionEnd", end))
                    throw new IOException("区間を保存できません");
                host.prepareRegisteredVoice(wav);
                return obj("voice", host.voices.byId(voiceId));
            }
            // A new voice records which recording it came from and the selected span, so it can be
            // re-cut later.
            return obj("voice", addVoice(file -> WavClip.trim(original, file, start, end), label, obj(
                    "origin", "recording", "originalFile", originalRel,
                    "originalSeconds", originalSeconds, "selectionStart", start,
                    "selectionEnd", end)));
        });
    }

    // ---------- 展示会: ギャラリー投稿 ----------

    private File tokenFile() {
        return new File(host.app.getFilesDir(), EventUploadClient.TOKEN_FILE);
    }

    @JavascriptInterface
    public String setUploadToken(String token) {
        return call(() -> {
            String t = token == null ? "" : token.trim();
            // A blank token deletes the stored one; otherwise the trimmed token replaces the file.
            if (t.isEmpty()) Files.deleteIfExists(tokenFile().toPath());
            else AtomicFiles.write(tokenFile(), out -> out.write(t.getBytes(StandardCharsets.UTF_8)));
            return obj("hasToken", !t.isEmpty());
        });
    }

    @JavascriptInterface
    public String hasUploadToken() {
        return ok(obj("hasToken", tokenFile().isFile())).toString();
    }

    /** 完成した結果をギャラリーへ投稿する。結果は onUpload で知らせる。 */
    @JavascriptInterface
    public String upload(String jobId, String caption, String speakerName, boolean published) {
        return call(() -> {
            JSONObject job = host.jobs.job(jobId, null);
            File audio = host.jobs.resultFile(jobId);
            // Seconds is 0 when the job or its result is missing.
            double seconds = job == null || job.optJSONObject("result") == null ? 0
                    : job.getJSONObject("result").optDouble("seconds", 0);
            // The token is read on the calling thread before the worker starts; null means no
            // token file exists.
            String token = tokenFile().isFile()
                    ? new String(Files.readAllBytes(tokenFile().toPath()), StandardCharsets.UTF_8).trim()
                    : null;
            // The post runs on its own thread, and its outcome or failure code reaches the page as
            // onUpload with the jobId.
            new Thread(() -> {
                JSONObject result;
                try {
                    result = obj("ok", true, "jobId", jobId, "entry", new EventUploadClient()
                            .post(audio, caption, speakerName, seconds, published, token));
                } catch (Exception e) {
                    result = put(failure(e), "jobId", jobId);
                }
                callJs("onUpload", result);
            }, "event-upload").start();
            return obj("started", true);
        });
    }

    // ---------- スレッド数の調整 ----------

    /** 調整のあいだエンジンのセッションを持ち、ほかのジョブを受け付けない。 */
    @JavascriptInterface
    public String startTuning() {
        return call(() -> {
            synchronized (tunerOwner) {
                // Acquiring the session keeps other jobs from running until done releases it.
                host.session.acquire(tunerOwner);
                final ThreadTuner[] self = new ThreadTuner[1];
                // The array lets the abort action refer to the tuner before its constructor has
                // returned.
                final Runnable abort = () -> self[0].abort();
                self[0] = new ThreadTuner(host.app, host.server, new ThreadTuner.Callback() {
                    @Override
                    public void log(String msg) {
                        callJs("onTunerLog", obj("line", msg));
                    }

                    @Override
                    public void done(String status, int finalThreads, String summary) {
                        // Done undoes the setup in reverse: it clears the abort hook, releases the
                        // session, then clears tuner so a new run can start.
                        host.clearTunerAbort(abort);
                        host.session.release(tunerOwner);
                        synchronized (tunerOwner) {
                            tuner = null;
                        }
                        callJs("onTunerDone", obj("status", status, "threads", finalThreads,
                                "summary", summary));
                    }
                });
                tuner = self[0];
                host.setTunerAbort(abort);
                tuner.start();
            }
            return new JSONObject();
        });
    }

    @JavascriptInterface
    public String cancelTuning() {
        synchronized (tunerOwner) {
            // Does nothing when no tuning is running.
            if (tuner != null) tuner.cancel();
        }
        return ok(new JSONObject()).toString();
    }

    @JavascriptInterface
    public String tuning() {
        // running is true while tuner is set, that is from startTuning until the tuner reports
        // done.
        return call(() -> obj("running", tuner != null, "threads", host.server.getThreads(),
                "maxThreads", ServerController.MAX_THREADS,
                "summary", Prefs.of(host.app).getString(Prefs.KEY_TUNE_SUMMARY, ""),
                "advice", new JSONObject(CoreProfile.describe(host.app))));
    }

    @JavascriptInterface
    public String setThreads(int threads) {
        // The range is checked before any thread starts, so 0 or a count above MAX_THREADS is
        // refused at once with code "invalid".
        if (threads < 1 || threads > ServerController.MAX_THREADS)
            return error("invalid", "スレッド数は1〜" + ServerController.MAX_THREADS + "で指定してください");
        return operation("setThreads", () -> {
            host.server.setThreadsAndRestart(threads);
            return obj("threads", host.server.getThreads());
        });
    }

    // ---------- 下請け ----------

    private interface Work {
        JSONObject run() throws Exception;
    }

    private static String call(Work work) {
        try {
            // Any exception from work, checked or not, becomes an ok:false reply instead of
            // reaching the WebView.
            return ok(work.run()).toString();
        } catch (Exception e) {
            return failure(e).toString();
        }
    }

    /** 時間のかかる保守作業を生成と同じ排他の下で別スレッドで行い、onOperation で知らせる。 */
    private String operation(String op, Work work) {
        // host.maintenance runs the work under the same lock as synthesis; the page hears the
        // result as onOperation, with op added to either outcome.
        new Thread(() -> {
            JSONObject result;
            try {
                result = ok(host.maintenance(work::run));
            } catch (Exception e) {
                Log.w(TAG, op + " failed", e);
                result = failure(e);
            }
            callJs("onOperation", put(result, "op", op));
        }, "bridge-" + op).start();
        return ok(obj("op", op, "started", true)).toString();
    }

    private String pick(Intent intent, int request) {
        // startActivityForResult is posted to the main thread, and the page gets ok at once,
        // before the picker has opened.
        main.post(() -> activity.startActivityForResult(intent, request));
        return ok(new JSONObject()).toString();
    }

    private static JSONObject ok(JSONObject o) {
        return put(o, "ok", true);
    }

    private static JSONObject failure(Exception e) {
        // The code comes from the three exception types that carry one, and is "error" for all
        // others; a null message is sent as the text "null".
        String code = e instanceof SynthesisJobs.Rejected ? ((SynthesisJobs.Rejected) e).code
                : e instanceof JobRequestJson.InvalidRequest ? ((JobRequestJson.InvalidRequest) e).code
                : e instanceof EventUploadClient.Failure ? ((EventUploadClient.Failure) e).code
                : "error";
        return obj("ok", false, "code", code, "error", String.valueOf(e.getMessage()));
    }

    private static String error(String code, String message) {
        return obj("ok", false, "code", code, "error", message).toString();
    }

    private static Set<String> strings(String jsonArray) throws JSONException {
        // A null argument counts as an empty array, and duplicate strings collapse into one entry.
        JSONArray a = new JSONArray(jsonArray == null ? "[]" : jsonArray);
        Set<String> out = new HashSet<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static Object orNull(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    /** キーと値を交互に並べて JSON を作る。null の値は入れない。 */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        // Keys and values alternate, so obj("a", 1, "b", null) gives {"a":1}, because putting a
        // null value removes the key.
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        // JSONException, thrown for example for a non-finite number, is rethrown unchecked so the
        // lambdas above can call put without declaring it.
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
