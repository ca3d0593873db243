/*
 * An immutable synthesis request with public final fields. Every public constructor chains to the
 * private one, which validates the input and normalizes it. The with* methods build a new request
 * that copies every field and replaces one. The reference caption and name can only be set through
 * withReferenceDesign; the public constructors leave both empty.
 */
package jp.dorterel.app.synth;

/** Immutable synthesis request. */
public final class SpeechRequest {
    /**
     * task and text are never null; caption and voiceRef are null rather than empty.
     */
    public final String task, text, caption, voiceRef;
    public final int steps, textChunkSize;
    /**
     * seed is boxed so null can mean no fixed seed; noRef marks a request without a reference
     * voice.
     */
    public final boolean noRef; public final Long seed;
    public final String referenceCaption, referenceName;

    public SpeechRequest(String task, String text, int steps, boolean noRef) {
        // Without a chunk size, the request defaults to textChunkSize 0.
        this(task, text, steps, noRef, null, null, null);
    }

    public SpeechRequest(String task, String text, int steps, boolean noRef,
                         Long seed, String caption, String voiceRef) {
        this(task, text, steps, noRef, seed, caption, voiceRef, 0);
    }

    public SpeechRequest(String task, String text, int steps, boolean noRef,
                         Long seed, String caption, String voiceRef, int textChunkSize) {
        this(task, text, steps, noRef, seed, caption, voiceRef, textChunkSize, "", "");
    }

    private SpeechRequest(String task, String text, int steps, boolean noRef,
                          Long seed, String caption, String voiceRef, int textChunkSize,
                          String referenceCaption, String referenceName) {
        if (task == null || text == null) throw new IllegalArgumentException("task と text は必須");
        // Negative chunk sizes clamp to 0, so -5 becomes 0.
        this.textChunkSize = Math.max(0, textChunkSize);
        this.task = task; this.text = text; this.steps = steps; this.noRef = noRef;
        this.seed = seed;
        // An empty string and null both end up as null, so callers need to test only for null.
        this.caption = caption == null || caption.isEmpty() ? null : caption;
        this.voiceRef = voiceRef == null || voiceRef.isEmpty() ? null : voiceRef;
        // Unlike caption, the reference fields are stored exactly as passed.
        this.referenceCaption = referenceCaption; this.referenceName = referenceName;
    }

    /** Plain reading without a reference voice; seed stays null. */
    public static SpeechRequest plain(String text, int defaultSteps) {
        return new SpeechRequest("tts", text, defaultSteps, true);
    }

    /**
     * The seed is boxed here, so a request built this way always has a non-null seed.
     */
    public SpeechRequest withSeed(long newSeed) {
        return new SpeechRequest(task, text, steps, noRef, newSeed, caption, voiceRef,
                textChunkSize, referenceCaption, referenceName);
    }

    public SpeechRequest withSteps(int newSteps) {
        return new SpeechRequest(task, text, newSteps, noRef, seed, caption, voiceRef,
                textChunkSize, referenceCaption, referenceName);
    }

    public SpeechRequest withVoiceRef(String newVoiceRef) {
        return new SpeechRequest(task, text, steps, noRef, seed, caption, newVoiceRef,
                textChunkSize, referenceCaption, referenceName);
    }

    public SpeechRequest withReferenceDesign(String designCaption, String designName) {
        return new SpeechRequest(task, text, steps, noRef, seed, caption, voiceRef,
                textChunkSize, designCaption, designName);
    }
}
