/*
 * A mutable record of one synthesis job: its state, stage, timings, request, result metadata and a
 * set of effect flags. toJson builds the outward view for a given result URL. toRecord adds the
 * cancel fields and the result path for storage, and fromRecord reads either form back, filling
 * defaults for missing keys. recovered builds a succeeded placeholder for a result file whose
 * record is gone. Fields are public and changed directly, and the class does no locking.
 */
package jp.dorterel.app.synth;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SynthesisJob {
    public static final String STAGE_ENGINE = "engine";
    public static final String STAGE_SYNTH = "synth";
    public static final String STAGE_SAVE = "save";
    /**
     * The first three states are live; the other four are terminal, and CANCELLING is not yet
     * terminal.
     */
    public enum State {
        PREPARING, RUNNING, CANCELLING, SUCCEEDED, FAILED, CANCELLED, INTERRUPTED;
        public boolean terminal() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED || this == INTERRUPTED;
        }
    }
    public final String id; public State state = State.PREPARING; public long revision;
    public String stage = "", model = "", purpose = "", errorCode = "", error = "";
    public long createdAt, startedAt, finishedAt, synthMs;
    public SpeechRequest request; public String resultRel; public double seconds;
    public long bytes; public int threads; public String recordError = "";
    /**
     * LinkedHashSet drops duplicate effects and keeps the order they were added, which is the
     * order they appear in the JSON.
     */
    public final Set<String> effects = new LinkedHashSet<>(); public boolean cancelRequested;
    public String cancelCode = "cancelled", cancelReason = "";
    public SynthesisJob(String id) { this.id = id; }
    public boolean terminal() { return state.terminal(); }
    /**
     * A JSONException stops filling and the partly built object is still returned.
     */
    public JSONObject toJson(String resultUrl) {
        JSONObject root = new JSONObject();
        try {
            root.put("id", id); root.put("revision", revision); root.put("state", state.name());
            root.put("stage", stage); root.put("purpose", purpose); root.put("errorCode", errorCode);
            root.put("error", error);
            root.put("createdAt", createdAt); root.put("startedAt", startedAt);
            root.put("finishedAt", finishedAt); root.put("synthMs", synthMs); root.put("recordError", recordError);
            JSONObject req = new JSONObject();
            if (request != null) {
                req.put("task", request.task); req.put("text", request.text);
                req.put("steps", request.steps); req.put("noRef", request.noRef);
                // A null seed is written as JSON null, which fromRecord's isNull check turns back
                // into null.
                req.put("seed", request.seed == null ? JSONObject.NULL : request.seed);
                req.put("caption", request.caption == null ? "" : request.caption);
                req.put("voiceRef", request.voiceRef == null ? "" : request.voiceRef);
                req.put("chunk", request.textChunkSize);
                // The reference fields are written only when non-empty; fromRecord reads them back
                // as "" when absent.
                if (!request.referenceCaption.isEmpty()) req.put("referenceCaption", request.referenceCaption);
                if (!request.referenceName.isEmpty()) req.put("referenceName", request.referenceName);
            }
            // model and threads are written even without a request, but fromRecord restores them
            // only when the request object has a task.
            req.put("model", model); req.put("threads", threads);
            root.put("request", req);
            // The result object exists only when resultRel is set; a job with no result gets JSON
            // null.
            if (resultRel != null) {
                JSONObject result = new JSONObject();
                result.put("id", id); result.put("url", resultUrl == null ? "" : resultUrl);
                result.put("seconds", seconds); result.put("bytes", bytes);
                result.put("externalPath", externalPath); result.put("externalError", externalError);
                root.put("result", result);
            } else root.put("result", JSONObject.NULL);
            JSONObject fx = new JSONObject();
            for (String effect : effects) fx.put(effect, true);
            root.put("effects", fx);
        } catch (JSONException ignored) { }
        return root;
    }
    public String externalPath = "", externalError = "";
    static SynthesisJob recovered(String id, String relative, double seconds, long bytes,
                                  long finishedAt) {
        SynthesisJob job = new SynthesisJob(id);
        job.state = State.SUCCEEDED; job.purpose = "read";
        // caption and voiceRef "" become null in SpeechRequest; steps is 0 and no seed is set.
        job.request = new SpeechRequest("tts", "（記録を失った結果）", 0, true, null, "", "");
        // The finish time also serves as the creation time, while startedAt stays 0.
        job.createdAt = finishedAt; job.finishedAt = finishedAt; job.resultRel = relative;
        job.seconds = seconds; job.bytes = bytes; job.revision = 1;
        return job;
    }
    /**
     * toJson(null) leaves result.url empty; cancelCode, cancelReason and resultRel are added here
     * because toJson omits them.
     */
    JSONObject toRecord() {
        JSONObject out = toJson(null);
        try {
            out.put("cancelCode", cancelCode); out.put("cancelReason", cancelReason);
            out.put("resultRel", resultRel == null ? JSONObject.NULL : resultRel);
        } catch (JSONException ignored) { }
        return out;
    }
    static SynthesisJob fromRecord(JSONObject root) {
        // A missing id reads back as "".
        SynthesisJob job = new SynthesisJob(root.optString("id"));
        job.revision = root.optLong("revision");
        // A missing state defaults to INTERRUPTED, and an unknown name is caught and mapped to
        // INTERRUPTED as well.
        try { job.state = State.valueOf(root.optString("state", "INTERRUPTED")); }
        catch (IllegalArgumentException invalid) { job.state = State.INTERRUPTED; }
        job.stage = root.optString("stage", ""); job.purpose = root.optString("purpose", "");
        job.errorCode = root.optString("errorCode", ""); job.error = root.optString("error", "");
        job.createdAt = root.optLong("createdAt"); job.startedAt = root.optLong("startedAt");
        job.finishedAt = root.optLong("finishedAt"); job.synthMs = root.optLong("synthMs");
        job.recordError = root.optString("recordError", "");
        JSONObject req = root.optJSONObject("request");
        // Without a task, request stays null, and model and threads keep their defaults.
        if (req != null && req.has("task")) {
            // isNull is true for both a missing key and JSON null, so either gives a null seed.
            Long seed = req.isNull("seed") ? null : req.optLong("seed");
            // Missing keys default to 8 steps, noRef true and chunk 0; the reference fields go
            // through withReferenceDesign because that constructor is private.
            job.request = new SpeechRequest(req.optString("task"), req.optString("text"),
                    req.optInt("steps", 8), req.optBoolean("noRef", true), seed,
                    req.optString("caption", ""), req.optString("voiceRef", ""), req.optInt("chunk", 0))
                    .withReferenceDesign(req.optString("referenceCaption", ""),
                            req.optString("referenceName", ""));
            job.model = req.optString("model", ""); job.threads = req.optInt("threads");
        }
        // A missing key or JSON null gives null, meaning no result file.
        job.resultRel = root.isNull("resultRel") ? null : root.optString("resultRel", null);
        JSONObject result = root.optJSONObject("result");
        if (result != null) {
            job.seconds = result.optDouble("seconds", 0); job.bytes = result.optLong("bytes", 0);
            job.externalPath = result.optString("externalPath", "");
            job.externalError = result.optString("externalError", "");
        }
        JSONObject fx = root.optJSONObject("effects");
        if (fx != null) {
            // Only the keys are kept; their values are ignored.
            Iterator<String> keys = fx.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                job.effects.add(key);
            }
        }
        // The default matches the field initializer, so old records without the key read as
        // "cancelled".
        job.cancelCode = root.optString("cancelCode", "cancelled");
        job.cancelReason = root.optString("cancelReason", "");
        return job;
    }
}
