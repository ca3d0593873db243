/*
 * Unit tests, run under Robolectric, for the voice-side rules, built on AppTestSupport, which
 * supplies app, wav and GGUF. The tests cover how VoiceStore hands out ids, migrates loose files,
 * deletes voices and clamps labels, how WavClip inspects, trims and joins WAVs, how
 * CharacterImages serves stored images, and how VoicePreviews keeps the newest preview. Fixtures
 * are written under the app files directory with the file helper. Expected refusals are captured
 * as their messages through refusal.
 */
package jp.dorterel.app.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.WebResourceRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import jp.dorterel.app.AppTestSupport;
import jp.dorterel.app.audio.WavClip;
import jp.dorterel.app.synth.EngineSession;
import jp.dorterel.app.synth.SpeechRequest;
import jp.dorterel.app.synth.SynthesisJobs;
import jp.dorterel.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8, J9, J10, J11: the rules voices, clips, images and previews rest on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest extends AppTestSupport {

    /**
     * Writes data to a path relative to the app files directory, creating parent directories
     * first, and returns the file.
     */
    private File file(String rel, byte[] data) throws IOException {
        File f = new File(app.getFilesDir(), rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Runs r and returns the message of the exception it throws. AssertionError from fail is an
     * Error, not an Exception, so it escapes and fails the test.
     */
    private static String refusal(ThrowingRunnable r) {
        try {
            r.run();
            fail();
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Lets lambdas throw checked exceptions, which Runnable does not allow.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void storeIdsDeletionAndMigration() throws Exception {
        file("0826-3.wav", wav(100));
        file("refs/loose.wav", wav(100));
        file("_scratch.wav", wav(100));
        // The store draws new ids from this iterator in order. Running past its end throws, so the
        // list bounds how many ids may be drawn.
        Iterator<String> ids = List.of("0826-3", "gone", "fresh", "later").iterator();
        VoiceStore store = new VoiceStore(app, ids::next);
        // Two loose WAVs are adopted, the root one and the one in refs. The underscore-prefixed
        // scratch file is not adopted.
        assertEquals(2, store.migrate());
        assertEquals("もゆる3", store.byId("0826-3").getString("label"));
        assertEquals("loose", store.byId("loose").getString("label"));
        assertNull(store.byId("_scratch"));

        store.set("loose", "originalFile", "voice-originals/take.wav");
        store.set("0826-3", "originalFile", "voice-originals/take.wav");
        file("voice-originals/take.wav", wav(100));
        store.add("gone", "refs/gone.wav", "x");
        file("refs/gone.wav", wav(100));
        store.deleteMany(Set.of("gone"));
        // "0826-3" is listed and "gone" was deleted, so neither id is handed out again.
        assertEquals("fresh", store.reserve().id);

        store.deleteMany(Set.of("loose"));
        assertTrue("still used by another voice", new File(app.getFilesDir(), "voice-originals/take.wav").exists());
        assertFalse(new File(app.getFilesDir(), "refs/loose.wav").exists());
        assertEquals("削除するキャラクターを選んでください", refusal(() -> store.deleteMany(Set.of())));
        // Naming an id that is not listed refuses the whole request.
        assertEquals("一覧が変わっています。削除するキャラクターを選び直してください",
                refusal(() -> store.deleteMany(Set.of("0826-3", "nobody"))));
        // The presetAge field marks the voice as bundled, so it cannot be deleted.
        store.add("preset", "refs/presets/a.wav", "p", new JSONObject().put("presetAge", "adult"));
        assertEquals("同梱の声は削除できません", refusal(() -> store.deleteMany(Set.of("preset"))));

        assertEquals("名前のない声", VoiceStore.clampLabel("   "));
        // A 25-character label is clipped to 20.
        assertEquals(20, VoiceStore.clampLabel("あ".repeat(25)).length());

        // A voices.json holding only a version is treated as broken: the list comes back empty and
        // the notice names the moved-aside file.
        file("voices.json", "{\"version\":1}".getBytes());
        VoiceStore broken = new VoiceStore(app);
        assertEquals(0, broken.list(true).length());
        assertTrue(broken.recoveryNotice().contains("voices.json.broken-"));
    }

    @Test
    public void clipRules() throws Exception {
        // 48000 * 3 samples is 3 s of 16-bit mono, so 288000 data bytes.
        File src = file("clip.wav", wav(48000 * 3));
        File out = new File(app.getFilesDir(), "out.wav");
        assertEquals("WAV 形式ではありません", refusal(() -> WavClip.inspect(file("x.wav", new byte[64]))));
        byte[] truncated = Arrays.copyOf(wav(100), 100);
        // The header claims 1000 data bytes but only 56 remain after the 44-byte header, so the
        // file is truncated.
        assertEquals("WAV が途中で終わっています", refusal(() -> WavClip.inspect(file("t.wav", fixSize(truncated, 1000)))));
        byte[] stereoClaim = wav(100);
        // Byte 22 is the channel count; claiming 2 channels is refused as an unsupported format.
        stereoClaim[22] = 2;
        assertEquals("対応していない WAV 形式です", refusal(() -> WavClip.inspect(file("s.wav", fixSize(stereoClaim, 200)))));

        // Selections past the 3 s end, and the empty 2 to 2 selection, all give the same refusal.
        assertEquals("声に使う区間を短く選び直してください", refusal(() -> WavClip.trim(src, out, 0, 10.5)));
        assertEquals("声に使う区間を短く選び直してください", refusal(() -> WavClip.trim(src, out, 1, 3.5)));
        assertEquals("声に使う区間を短く選び直してください", refusal(() -> WavClip.trim(src, out, 2, 2)));
        assertEquals("原本へは上書きできません", refusal(() -> WavClip.trim(src, src, 0, 1)));
        // 0.25 to 0.75 s is 24000 samples, which is 48000 bytes plus the 44-byte header. The
        // copied bytes start at 44 + 24000, the byte offset of 0.25 s.
        assertEquals(0.5, WavClip.trim(src, out, 0.25, 0.75), 0.0);
        assertEquals(44 + 48000, out.length());
        byte[] whole = Files.readAllBytes(src.toPath()), cut = Files.readAllBytes(out.toPath());
        assertTrue(Arrays.equals(Arrays.copyOfRange(whole, 44 + 24000, 44 + 72000), Arrays.copyOfRange(cut, 44, cut.length)));

        File joined = new File(app.getFilesDir(), "joined.wav");
        // Two 0.5 s clips with a 250 gap give 1.25 s; the gap adds 12000 samples, which is 24000
        // bytes.
        assertEquals(1.25, WavClip.join(List.of(out, out), 250, joined), 1e-9);
        assertEquals(44 + 2 * 48000 + 24000, joined.length());
        File other = file("44k.wav", fixRate(wav(100), 44100));
        assertEquals("音声の形式が揃っていません", refusal(() -> WavClip.join(List.of(out, other), 0, joined)));
    }

    /**
     * Overwrites only the data-size field, to fake a size mismatch.
     */
    private static byte[] fixSize(byte[] wav, int dataBytes) {
        java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(40, dataBytes);
        return wav;
    }

    private static byte[] fixRate(byte[] wav, int rate) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Sets the sample rate, the byte rate (rate * 2 for 16-bit mono) and the true data size,
        // so only the rate differs from the other clip.
        b.putInt(24, rate).putInt(28, rate * 2).putInt(40, wav.length - 44);
        return wav;
    }

    @Test
    public void imageUrlsServeOnlyStoredImagesByGet() throws Exception {
        String id = "0123abcd-0000-4000-8000-00000000beef";
        file("character-images/" + id + ".png", new byte[]{1, 2, 3});
        String url = CharacterImages.url(id);
        assertEquals(200, CharacterImages.intercept(app, AndroidHost.request(url, null)).getStatusCode());
        WebResourceRequest post = AndroidHost.request(url, null);
        // The proxy reports POST for getMethod and forwards every other call to the real request,
        // so only the method differs.
        WebResourceRequest postRequest = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getMethod") ? "POST" : m.invoke(post, a));
        assertEquals(404, CharacterImages.intercept(app, postRequest).getStatusCode());
        assertEquals(404, CharacterImages.intercept(app, AndroidHost.request(
                "https://dorterel.character/i/../x.png", null)).getStatusCode());
        // A well-formed id with no stored image gives 404.
        assertEquals(404, CharacterImages.intercept(app, AndroidHost.request(
                CharacterImages.url(id.replace("beef", "dead")), null)).getStatusCode());
        assertEquals("", CharacterImages.url("not-a-uuid"));
        assertNull(CharacterImages.intercept(app, AndroidHost.request("https://example.org/i/a.png", null)));
    }

    @Test
    public void rememberKeepsTheNewerPreview() throws Exception {
        File model = file("models/m.gguf", GGUF);
        // Each clock read adds 1000, so successive jobs get strictly increasing times.
        long[] clock = {1000};
        // The stub engine always starts and returns 0.1 s of audio. Runnable::run runs handed-off
        // work on the calling thread.
        SynthesisJobs jobs = new SynthesisJobs(app.getFilesDir(), new SynthesisJobs.Engine() {
            @Override public File activeModelFile() { return model; }
            @Override public int threads() { return 4; }
            @Override public boolean startAndWait() { return true; }
            @Override public byte[] speech(SpeechRequest req, BooleanSupplier cancelled) { return wav(4800); }
            @Override public void stop(String code, String reason) { }
            @Override public void disconnectActive() { }
            @Override public String stateCode() { return ""; }
            @Override public String failureMessage() { return ""; }
        }, new EngineSession(() -> { }, () -> { }, () -> { }, () -> { }), null, Runnable::run,
                () -> clock[0] += 1000, new Random());
        VoiceStore voices = new VoiceStore(app);
        file("refs/v.wav", wav(4800));
        voices.add("v", "refs/v.wav", "声");
        VoicePreviews previews = new VoicePreviews(app.getFilesDir(), voices, jobs);
        SpeechRequest request = new SpeechRequest("tts", VoicePreviews.COMMON_TEXT, 8, true);
        String older = jobs.submit(request, "preview:v").jobId;
        String newer = jobs.submit(request, "preview:v").jobId;
        assertEquals(newer, voices.byId("v").getString("previewJobId"));
        // Remembering the older job must not replace the newer preview. Only one preview file
        // remains afterwards.
        previews.remember("v", older);
        assertEquals(newer, voices.byId("v").getString("previewJobId"));
        assertEquals(1, new File(app.getFilesDir(), "voice-previews").list().length);

        JSONObject reference = previews.get("v", 0, 8, "m.gguf");
        assertEquals("reference", reference.getString("source"));
        assertTrue(previews.resultFile(reference.getString("url").substring(26, 62)) != null);
        assertEquals("キャラクターが見つかりません", refusal(() -> previews.get("nobody", 0, 8, "m.gguf")));
    }
}
