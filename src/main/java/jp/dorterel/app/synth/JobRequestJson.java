/*
 * Validates a JSON request body and builds a SpeechRequest from it. Each failed check throws
 * InvalidRequest with code "invalid" and a user-facing message. The task value, tts, clon or vdes,
 * decides which fields are required and which are passed on: caption only for vdes, and voiceRef
 * plus reference fields only for clon.
 */
package jp.dorterel.app.synth;

import org.json.JSONException;
import org.json.JSONObject;

/** 生成要求のJSONを検証して SpeechRequest にする。 */
public final class JobRequestJson {
    public static final int TEXT_MAX = 4000, STEPS_MIN = 1, STEPS_MAX = 64;
    private JobRequestJson() {}

    /**
     * Callers can read code as a stable key; the message comes from the superclass.
     */
    public static final class InvalidRequest extends Exception {
        public final String code;
        InvalidRequest(String code, String message) {
            super(message); this.code = code;
        }
    }

    public static SpeechRequest parse(String body) throws InvalidRequest {
        JSONObject source;
        // A null body is parsed as an empty string, which fails and is reported as an invalid
        // format.
        try { source = new JSONObject(body == null ? "" : body); }
        catch (JSONException e) { throw new InvalidRequest("invalid", "要求の形式が不正です"); }

        String task = source.optString("task", "");
        if (!task.equals("tts") && !task.equals("clon") && !task.equals("vdes"))
            throw new InvalidRequest("invalid", "task が不正です");
        // Text is trimmed before checking, so whitespace-only text counts as missing and the 4000
        // limit applies to the trimmed length.
        String text = source.optString("text", "").trim();
        if (text.isEmpty()) throw new InvalidRequest("invalid", "読み上げテキストがありません");
        if (text.length() > TEXT_MAX) throw new InvalidRequest("invalid", "テキストが長すぎます");

        boolean hasSteps = source.has("steps") && !source.isNull("steps");
        // An absent or null steps becomes 0 and is not range-checked; an unreadable value becomes
        // -1 and is rejected. For example, 0 fails and 64 passes.
        int steps = hasSteps ? source.optInt("steps", -1) : 0;
        if (hasSteps && (steps < STEPS_MIN || steps > STEPS_MAX))
            throw new InvalidRequest("invalid", "ステップ数が範囲外です");

        Long seed = null;
        if (source.has("seed") && !source.isNull("seed")) {
            // The seed must be 0 to 0xffffffff; an unreadable value falls back to -1 and is
            // rejected.
            long value = source.optLong("seed", -1);
            if (value < 0 || value > 0xffffffffL) throw new InvalidRequest("invalid", "ゆらぎの値が不正です");
            seed = value;
        }

        String caption = source.optString("caption", "").trim();
        String voiceRef = source.optString("voiceRef", "").trim();
        if (task.equals("vdes") && caption.isEmpty())
            throw new InvalidRequest("invalid", "声のキャプションがありません");
        if (task.equals("clon") && voiceRef.isEmpty())
            throw new InvalidRequest("invalid", "参照する声がありません");

        // Missing chunk means 0; accepted values run from 0 to TEXT_MAX.
        int chunk = source.optInt("chunk", 0);
        if (chunk < 0 || chunk > TEXT_MAX)
            throw new InvalidRequest("invalid", "分割単位が範囲外です");
        // The fourth argument is true for every task but clon; fields that do not apply to the
        // task are passed as empty strings.
        SpeechRequest request = new SpeechRequest(task, text, steps, !task.equals("clon"), seed,
            task.equals("vdes") ? caption : "", task.equals("clon") ? voiceRef : "", chunk);
        // Only clon requests get the reference caption and name, each defaulting to empty.
        return task.equals("clon")
            ? request.withReferenceDesign(source.optString("referenceCaption", ""),
                source.optString("referenceName", ""))
            : request;
    }
}
