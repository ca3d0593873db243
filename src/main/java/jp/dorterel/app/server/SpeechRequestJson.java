/*
 * Turns a SpeechRequest into the JSON body for one of two engines. Both shapes carry model, input,
 * language "ja" and an options object. The zonos branch accepts only the tts and clon tasks and
 * can pass the speaker as an embedding file path. The other branch adds step count, no_ref,
 * caption and text chunking options, and names the model with ServerConfig.MODEL_PREFIX plus the
 * task.
 */
package jp.dorterel.app.server;

import java.io.File;

import jp.dorterel.app.synth.SpeechRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** SpeechRequest を各エンジン向けのリクエスト JSON に変換する。 */
public final class SpeechRequestJson {

    private SpeechRequestJson() {
    }

    public static JSONObject toJson(SpeechRequest r) throws JSONException {
        // Defaults to the non-zonos body with no embedding file.
        return toJson(r, false);
    }

    /** zonos=true で ZONOS3-Mini 向け、false で irodori 向けの JSON を返す。 */
    public static JSONObject toJson(SpeechRequest r, boolean zonos) throws JSONException {
        return toJson(r, zonos, null);
    }

    /**
     * zonosEmbeddingFile: ZONOS3-Mini に渡す話者埋め込みファイル。指定時は voice_ref の代わりに
     * options.speaker_embedding_file として渡す。
     */
    public static JSONObject toJson(SpeechRequest r, boolean zonos, File zonosEmbeddingFile)
            throws JSONException {
        if (zonos) {
            // Other tasks are rejected as a JSONException, so callers handle them the same way as
            // JSON build errors.
            if (!r.task.equals("tts") && !r.task.equals("clon")) {
                throw new JSONException("ZONOS3-Mini はことばを指定するこえづくりに対応していません");
            }
            JSONObject opt = new JSONObject().put("language", "ja");
            if (r.seed != null) opt.put("seed", r.seed.longValue());
            JSONObject body = new JSONObject()
                    .put("model", "zonos3-" + r.task)
                    .put("input", r.text)
                    .put("language", "ja")
                    .put("options", opt);
            // A voice reference switches the speaker mode to embedding; a given file path is sent
            // in options and replaces voice_ref in the body.
            if (r.voiceRef != null) {
                opt.put("speaker_mode", "embedding");
                if (zonosEmbeddingFile != null) {
                    opt.put("speaker_embedding_file", zonosEmbeddingFile.getAbsolutePath());
                } else {
                    body.put("voice_ref", r.voiceRef);
                }
            }
            return body;
        }
        JSONObject opt = new JSONObject();
        // Omitted when steps is zero or negative.
        if (r.steps > 0) opt.put("num_inference_steps", r.steps);
        // Sent as the string "true" or "false", not as a JSON boolean.
        opt.put("no_ref", r.noRef ? "true" : "false");
        if (r.seed != null) opt.put("seed", r.seed.longValue());
        if (r.caption != null) opt.put("caption", r.caption);
        // 長文分割: チャンクサイズ指定時と vdes では日本語向け分割モードを使う
        if (r.textChunkSize > 0) opt.put("text_chunk_size", r.textChunkSize);
        // Example: task vdes with textChunkSize 0 sends only text_chunk_mode; any task with
        // textChunkSize 200 sends both keys.
        if (r.textChunkSize > 0 || "vdes".equals(r.task)) opt.put("text_chunk_mode", "japanese");

        JSONObject body = new JSONObject();
        body.put("model", ServerConfig.MODEL_PREFIX + r.task);
        body.put("input", r.text);
        body.put("language", "ja");
        body.put("options", opt);
        if (r.voiceRef != null) {
            body.put("voice_ref", r.voiceRef);
        }
        return body;
    }
}
