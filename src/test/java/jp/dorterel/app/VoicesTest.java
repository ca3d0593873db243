/*
 * Tests voices as the page sees them through the Bridge. A synthesized result is registered as a
 * voice, then edited, flagged, archived, exported and deleted. A picked image is attached to a
 * voice and served through CharacterImages. A random-voice preview is synthesized once, served
 * through ResultUrls, and reported as not ready when the request differs. Results are read back
 * through voices(), the stored prefs and the pushed events.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileOutputStream;

import jp.dorterel.app.synth.ResultUrls;
import jp.dorterel.app.voice.CharacterImages;
import jp.dorterel.host.AndroidHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J8, J9, J10: voices, their images and previews through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class VoicesTest extends AppTestSupport {

    /**
     * Fails unless the list holds exactly one voice, with the list's text as the failure message,
     * and returns that voice.
     */
    private static JSONObject only(JSONArray voices) throws Exception {
        assertEquals(voices.toString(), 1, voices.length());
        return voices.getJSONObject(0);
    }

    @Test
    public void generatedResultBecomesAVoiceThatCanBeManaged() throws Exception {
        installModel();
        Bridge bridge = bridge();
        // Twenty kana repeated seven times make 140 characters, which is enough for the result to
        // run past 15 seconds.
        String request = new JSONObject().put("task", "vdes").put("caption", "落ち着いた低い声")
                .put("text", "あいうえおかきくけこさしすせそたちつてと".repeat(7)).toString();
        JSONObject job = SynthesisTest.synthesize(bridge, request, "");
        assertTrue(job.getJSONObject("result").getDouble("seconds") > 15);

        // The label is padded with spaces, and the listing below is expected to show it trimmed.
        String id = ok(bridge.registerVoice(job.getString("id"), "  ナレーター  ", ""))
                .getJSONObject("voice").getString("id");
        JSONObject voice = only(ok(bridge.voices(false)).getJSONArray("voices"));
        assertEquals("ナレーター", voice.getString("label"));
        assertEquals("落ち着いた低い声", voice.getString("caption"));
        assertEquals("vdes", voice.getString("origin"));
        // The voice is expected to be exactly 15.0 seconds even though the result was longer, so
        // registration limits a reference clip to 15 seconds.
        assertEquals(15.0, voice.getDouble("seconds"), 0.0);

        ok(bridge.updateVoice(id, "語り手", "", "静かに語る"));
        ok(bridge.setVoiceFlag(id, "favorite", true));
        // Only some flags can be set; trying to set "label" this way returns the error message
        // instead.
        assertEquals("変更できない項目です", new JSONObject(bridge.setVoiceFlag(id, "label", true)).getString("error"));
        ok(bridge.setVoiceFlag(id, "archived", true));
        // An archived voice is left out of the listing unless voices(true) asks for archived
        // voices as well.
        assertEquals(0, ok(bridge.voices(false)).getJSONArray("voices").length());
        voice = only(ok(bridge.voices(true)).getJSONArray("voices"));
        assertEquals("語り手", voice.getString("label"));
        assertEquals("静かに語る", voice.getString("profile"));
        assertTrue(voice.getBoolean("favorite"));

        String path = ok(bridge.exportVoice(id)).getString("path");
        assertTrue(new File(media, path).isFile());
        assertTrue(path.startsWith("Music/Dorterel/voices/"));
        // Exporting also stamps exportedAt on the stored voice record.
        assertFalse(EngineHost.get(app).voices.byId(id).isNull("exportedAt"));

        // The WAV path is read before the delete so the test can check afterwards that the file
        // itself is gone.
        File wav = new File(voice.getString("path"));
        ok(bridge.deleteVoices(new JSONArray().put(id).toString()));
        assertEquals(0, ok(bridge.voices(true)).getJSONArray("voices").length());
        assertFalse(wav.exists());
        // Deleting an id that no longer exists is refused with a message asking the user to choose
        // again, rather than passing quietly.
        assertEquals("一覧が変わっています。削除するキャラクターを選び直してください",
                new JSONObject(bridge.deleteVoices(new JSONArray().put(id).toString())).getString("error"));
    }

    @Test
    public void pickedImageIsSetOnTheVoiceAndServed() throws Exception {
        EngineHost host = EngineHost.get(app);
        // The voice is created directly in the library, not through the Bridge: reserve an id and
        // file, write a WAV into it, then add it under a "refs/" relative path.
        var r = host.voices.reserve();
        java.nio.file.Files.write(r.file.toPath(), wav(4800));
        host.voices.add(r.id, "refs/" + r.file.getName(), "声");
        File png = new File(media, "face.png");
        // A non-square image in one solid colour is used, so any cropping or scaling done when the
        // image is set still yields a valid PNG.
        Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFC85028);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bridge bridge = bridge();
        ok(bridge.pickCharacterImage(r.id));
        // While the picker is open, the target voice id is kept in prefs, and it is cleared once
        // the result has been handled.
        assertEquals(r.id, Prefs.of(app).getString(Prefs.KEY_IMAGE_PICK, ""));
        bridge.characterImageResult(AndroidHost.picked(png));
        await("image", 30, () -> pushed("onCharacterImage", "\"ok\":true"));
        assertEquals("", Prefs.of(app).getString(Prefs.KEY_IMAGE_PICK, ""));
        JSONObject voice = only(ok(bridge.voices(false)).getJSONArray("voices"));
        String url = voice.getString("imageUrl");
        // The pushed JSON escapes forward slashes, so the URL is searched for in its "\/" form.
        assertTrue(pushed("onCharacterImage", url.replace("/", "\\/")));
        WebResourceResponse served = CharacterImages.intercept(app, AndroidHost.request(url, null));
        assertEquals(200, served.getStatusCode());
        assertEquals("image/png", served.getMimeType());

        // A null picker result must be reported as a cancel.
        bridge.characterImageResult(null);
        await("cancel", 10, () -> pushed("onCharacterImage", "\"cancelled\":true"));
    }

    @Test
    public void randomVoicePreviewIsMadeOnceThenServed() throws Exception {
        installModel();
        Bridge bridge = bridge();
        // The first call is not ready and returns the request to synthesize; that request is
        // submitted under the key "preview:__random".
        JSONObject first = ok(bridge.preview("__random", 1234, 8, "irodori-tts-v4-small-q8_0.gguf"));
        assertFalse(first.getBoolean("ready"));
        JSONObject job = SynthesisTest.synthesize(bridge, first.getJSONObject("request").toString(),
                "preview:__random");
        assertEquals("SUCCEEDED", job.getString("state"));
        JSONObject ready = ok(bridge.preview("__random", 1234, 8, "irodori-tts-v4-small-q8_0.gguf"));
        assertTrue(ready.getBoolean("ready"));
        String url = ready.getString("url");
        assertTrue(url.startsWith("https://dorterel.result/v/"));
        EngineHost host = EngineHost.get(app);
        assertEquals(200, ResultUrls.intercept(host.jobs, host.dialogue, host.previews, host.reading,
                AndroidHost.request(url, null)).getStatusCode());
        // Changing the second argument to 99 makes the preview not ready again, so the stored
        // preview belongs to the exact parameters it was made with.
        assertFalse(ok(bridge.preview("__random", 99, 8, "irodori-tts-v4-small-q8_0.gguf")).getBoolean("ready"));
    }
}
