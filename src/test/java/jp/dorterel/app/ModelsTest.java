/*
 * Tests model handling: import through the activity's document picker, listing, switching and
 * deleting through the Bridge, the refusal rules of MainActivity's private importSelection, and
 * ZONOS3-Mini synthesis that caches a speaker embedding. Test files are written with the shared
 * GGUF bytes into the media directory and handed to the app as picked URIs via AndroidHost.picked.
 * Each test drives the bridge and then waits for the matching event among the scripts recorded
 * from the page.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.dorterel.app.model.ZonosBundle;
import jp.dorterel.app.voice.VoiceStore;
import jp.dorterel.host.AndroidHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** J3 and the ZONOS3-Mini parts of J4: models through the picker, the bridge and the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class ModelsTest extends AppTestSupport {

    /**
     * Writes the GGUF bytes to media/dir/name, creating the folder first, so the same name under
     * two folders gives two distinct files, as the duplicate-name case needs.
     */
    private File gguf(String dir, String name) throws Exception {
        File f = new File(media, dir + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), GGUF);
        return f;
    }

    /**
     * Finds a model by exact name in bridge.models(); the null it returns when nothing matches is
     * what the delete check asserts.
     */
    private static JSONObject model(Bridge bridge, String name) throws Exception {
        JSONArray models = ok(bridge.models()).getJSONArray("models");
        for (int i = 0; i < models.length(); i++)
            if (models.getJSONObject(i).getString("name").equals(name)) return models.getJSONObject(i);
        return null;
    }

    @Test
    public void importSwitchAndDeleteAModel() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        File picked = gguf("download", "my-voice-q8_0.gguf");
        File imported = new File(app.getFilesDir(), "models/my-voice-q8_0.gguf");
        Intent result = new Intent().setData(AndroidHost.picked(picked));
        // From EXPIRY on, the activity shows the expiry screen, so the result is delivered
        // straight to onActivityResult and nothing may be imported.
        if (System.currentTimeMillis() >= EXPIRY) {
            // The expiry screen takes no picker result.
            c.get().onActivityResult(MainActivity.REQ_PICK_MODEL, Activity.RESULT_OK, result);
            AndroidHost.idle(100);
            assertFalse(imported.exists());
            return;
        }
        // Takes the bridge registered as "Android" on the WebView that setup placed first in the
        // content view, so the test uses the same instance as the page.
        Bridge bridge = (Bridge) shadowOf((android.webkit.WebView) ((android.view.ViewGroup)
                c.get().findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("Android");
        ok(bridge.pickModel());
        AndroidHost.idle(0);
        // pickModel must start the picker for a result with REQ_PICK_MODEL and allow multiple
        // files, because a ZONOS3-Mini import takes three.
        ShadowActivity.IntentForResult pending = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_PICK_MODEL, pending.requestCode);
        assertTrue(pending.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The import runs after the result arrives, so the test waits for onModelAdded before it
        // checks the file.
        shadowOf(c.get()).receiveResult(pending.intent, Activity.RESULT_OK, result);
        await("import", 30, () -> pushed("onModelAdded", "\"name\":\"my-voice-q8_0.gguf\""));
        assertTrue(imported.isFile());

        JSONObject listed = model(bridge, "my-voice-q8_0.gguf");
        assertTrue(listed.getBoolean("imported") && listed.getBoolean("valid"));
        // The listed size must equal the bytes written, and "rf_velocity" is the flow reported for
        // this file.
        assertEquals(GGUF.length, listed.getLong("bytes"));
        assertEquals("rf_velocity", listed.getString("flow"));

        // A switch finishes with an onOperation event; after it the model is active and the server
        // state is ready.
        ok(bridge.switchModel(imported.getPath()));
        await("switch", 60, () -> pushed("onOperation", "\"op\":\"switchModel\""));
        assertTrue(pushed("onOperation", "\"ok\":true"));
        assertTrue(model(bridge, "my-voice-q8_0.gguf").getBoolean("active"));
        assertTrue(pushed("onServerState", "\"state\":\"ready\""));

        // Deleting removes the imported file and drops it from the models list.
        ok(bridge.deleteModel(imported.getPath()));
        await("delete", 30, () -> pushed("onOperation", "\"op\":\"deleteModel\""));
        assertFalse(imported.exists());
        assertEquals(null, model(bridge, "my-voice-q8_0.gguf"));
    }

    /** MainActivity's import of a picked selection, the rule its picker result rests on. */
    private String importSelection(MainActivity activity, File... files) throws Exception {
        // Calls the private method reflectively with the picked URIs; a thrown exception is
        // unwrapped from InvocationTargetException and returned as "refused: " plus its message,
        // so every outcome can be compared as a string.
        List<Uri> uris = new ArrayList<>();
        for (File f : files) uris.add(AndroidHost.picked(f));
        Method m = MainActivity.class.getDeclaredMethod("importSelection", List.class);
        m.setAccessible(true);
        try {
            return (String) m.invoke(activity, uris);
        } catch (InvocationTargetException e) {
            return "refused: " + e.getCause().getMessage();
        }
    }

    @Test
    public void importSelectionRefusals() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The message returned for any selection that is not a single file or exactly the three
        // ZONOS3-Mini files.
        String both = "refused: Irodoriは1ファイル、ZONOS3-Miniは本体・話者・デコーダーのGGUFを3つ一緒に選んでください";
        File text = new File(media, "notes.txt");
        // The text file holds valid GGUF bytes yet is refused, so the check goes by file name, not
        // content.
        Files.write(text.toPath(), GGUF);
        assertEquals("refused: GGUFを選んでください", importSelection(activity, text));
        // Two files both named x.gguf, from different folders, are refused as duplicate names.
        assertEquals("refused: 同じ名前が複数あります",
                importSelection(activity, gguf("a", "x.gguf"), gguf("b", "x.gguf")));
        File backbone = gguf("z", ZonosBundle.BACKBONE), spk = gguf("z", "spk-encoder.gguf"),
                zac = gguf("z", "zac-keep2.gguf");
        // One, two or four files all get the count message; only the exact trio of backbone,
        // speaker encoder and decoder imports.
        assertEquals(both, importSelection(activity, spk));
        assertEquals(both, importSelection(activity, backbone, spk));
        assertEquals(both, importSelection(activity, backbone, spk, zac, gguf("z", "extra.gguf")));
        assertEquals("ZONOS3-Mini", importSelection(activity, backbone, spk, zac));
        // The import placed the trio under models/ZONOS3-Mini-GGUF, and complete() finds the
        // bundle whole there.
        assertTrue(ZonosBundle.complete(new File(app.getFilesDir(), "models/ZONOS3-Mini-GGUF/" + ZonosBundle.BACKBONE)));
        // Importing the same trio again is refused as already imported.
        assertEquals("refused: ZONOS3-Mini は取り込み済みです", importSelection(activity, backbone, spk, zac));
    }

    @Test
    public void zonosClonStreamsAndReusesTheSavedEmbedding() throws Exception {
        // Writes every file of ZonosBundle.FILES into the models directory directly, skipping the
        // picker.
        File dir = new File(app.getFilesDir(), "models/" + ZonosBundle.DIRECTORY);
        dir.mkdirs();
        for (String name : ZonosBundle.FILES) Files.write(new File(dir, name).toPath(), GGUF);
        EngineHost host = EngineHost.get(app);
        // Reserves a voice slot, writes a WAV to its file, then registers it under a refs/
        // relative path; add returns non-null when it succeeds.
        VoiceStore.Reservation r = host.voices.reserve();
        Files.write(r.file.toPath(), wav(48000));
        assertTrue(host.voices.add(r.id, "refs/" + r.file.getName(), "声") != null);
        Bridge bridge = bridge();
        String clon = new JSONObject().put("task", "clon").put("text", "こんにちは、ゾノスです。")
                .put("voiceRef", r.file.getPath()).toString();

        // The first clon job streams audio chunks and saves the speaker embedding as an .npy file
        // under zonos-voices/refs.
        JSONObject first = SynthesisTest.synthesize(bridge, clon, "");
        assertEquals(first.toString(), "SUCCEEDED", first.getString("state"));
        assertTrue(pushed("onSpeechChunk", "\"audio\""));
        File npy = new File(app.getFilesDir(), "zonos-voices/refs/" + r.file.getName() + ".npy");
        assertTrue(npy.isFile());
        // Keeps the .npy file's modification time, to prove that the second job reads the file
        // without rewriting it.
        long written = npy.lastModified();

        JSONObject second = SynthesisTest.synthesize(bridge, clon, "");
        assertEquals("SUCCEEDED", second.getString("state"));
        assertEquals(written, npy.lastModified());
        assertTrue(ShadowLog.getLogsForTag("SpeakerEmbeddings").stream()
                .anyMatch(l -> l.msg.equals("Using saved embedding")));
        // Bytes 24 to 27 of a standard RIFF WAV header hold the sample rate as a little-endian
        // int, expected to be 44100 here.
        try (var in = new java.io.FileInputStream(host.jobs.resultFile(second.getString("id")))) {
            byte[] header = in.readNBytes(28);
            assertEquals(44100, java.nio.ByteBuffer.wrap(header, 24, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        }

        // ZONOS3-Mini has no voice design.
        JSONObject vdes = SynthesisTest.synthesize(bridge, new JSONObject().put("task", "vdes")
                .put("text", "こんにちは").put("caption", "明るい声").toString(), "");
        // A vdes request fails rather than being refused at submit, and the job's error carries
        // the model's no-voice-design message.
        assertEquals("FAILED", vdes.getString("state"));
        assertTrue(vdes.getString("error").contains("ZONOS3-Mini はことばを指定するこえづくりに対応していません"));
    }
}
