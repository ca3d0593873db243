/*
 * Exercises exhibition recording and gallery upload through the Bridge under Robolectric.
 * AndroidHost supplies a microphone that reads a WAV file, a WebView that records the scripts
 * pushed to the page, and helpers that run the looper. The recording tests start a take, wait for
 * onRecording events, then register a span of the take as a voice and read it back from the voices
 * listing. The upload test starts a local gallery server process and points the event endpoint
 * property at the URL it prints. It then synthesizes a job and uploads it, first with the right
 * token and then with a wrong one.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dorterel.app.audio.WavClip;
import jp.dorterel.app.event.EventUploadClient;
import jp.dorterel.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J11, J12: a voice recorded at the exhibition, and results uploaded to the gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class ExhibitionTest extends AppTestSupport {

    /**
     * Walks every recorded script in order and keeps the payload of the last event whose text
     * starts with the name and a space, so a later event replaces an earlier one; returns null
     * when none matched.
     */
    private static JSONObject lastEvent(String name) throws Exception {
        JSONObject last = null;
        for (String script : AndroidHost.scripts) {
            String event = AndroidHost.event(script);
            // The substring skips the name and its single space: for "onRecording {...}" it starts
            // at index 12, where the JSON begins.
            if (event != null && event.startsWith(name + " ")) last = new JSONObject(event.substring(name.length() + 1));
        }
        return last;
    }

    @Test
    public void recordedTakeBecomesAVoiceFromItsSegment() throws Exception {
        // The permission is granted up front, so startExhibitionRecording reports "granted"
        // instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File input = new File(media, "speech.wav");
        Files.write(input.toPath(), wav(48000));
        AndroidHost.Microphone.input = input;
        Bridge bridge = bridge();
        assertEquals("granted", ok(bridge.startExhibitionRecording()).getString("permission"));
        await("recording", 60, () -> pushed("onRecording", "\"recording\""));
        // Waits for 1.5 seconds of delivered bytes; multiplying by 3 before dividing by 2 keeps
        // the half second when BYTES_PER_SECOND is odd.
        await("1.5 s of audio", 60, () -> AndroidHost.Microphone.delivered >= AndroidHost.Microphone.BYTES_PER_SECOND * 3 / 2);
        ok(bridge.stopRecording());
        await("take", 60, () -> pushed("onRecording", "\"stopped\""));
        JSONObject take = lastEvent("onRecording");
        // Stop came only after 1.5 s of audio was delivered, so the take must report at least a
        // second.
        assertTrue(take.toString(), take.getDouble("seconds") >= 1.0);
        assertEquals(WavClip.DEFAULT_REFERENCE_SECONDS, take.getDouble("defaultSeconds"), 0.0);
        String original = take.getString("id");
        assertTrue(new File(app.getFilesDir(), "voice-originals/" + original + ".wav").isFile());

        // A 0 to 10.5 second span is refused, and the bridge's error text for too long a span
        // comes back under "error".
        assertEquals("声に使う区間を短く選び直してください",
                new JSONObject(bridge.registerRecording(original, 0, 10.5, "x", "")).getString("error"));
        // The empty last argument creates a new voice; the listing then reports seconds as 1.0 -
        // 0.2 = 0.8.
        JSONObject voice = ok(bridge.registerRecording(original, 0.2, 1.0, "展示の声", "")).getJSONObject("voice");
        assertEquals("voice-originals/" + original + ".wav", voice.getString("originalFile"));
        String id = voice.getString("id");
        JSONObject listed = ok(bridge.voices(false)).getJSONArray("voices").getJSONObject(0);
        assertEquals(0.8, listed.getDouble("seconds"), 0.0);
        assertEquals(1.0, listed.getDouble("selectionEnd"), 0.0);

        // Passing the voice id as the last argument reworks that voice in place: the span 0.0 to
        // 0.5 gives 0.5 seconds and selectionEnd 0.5, and it is still the only entry.
        ok(bridge.registerRecording(original, 0.0, 0.5, "", id));
        listed = ok(bridge.voices(false)).getJSONArray("voices").getJSONObject(0);
        assertEquals(0.5, listed.getDouble("seconds"), 0.0);
        assertEquals(0.5, listed.getDouble("selectionEnd"), 0.0);
    }

    @Test
    public void refusedMicrophoneAndScreenStopEndTheTake() throws Exception {
        // The activity is only built, not set up, and RECORD_AUDIO is not granted, so starting
        // must ask for the permission.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        Bridge bridge = new Bridge(activity, new android.webkit.WebView(app), EngineHost.get(app), true);
        assertEquals("requested", ok(bridge.startExhibitionRecording()).getString("permission"));
        // Runs the posted request so the shadow records its request code.
        AndroidHost.idle(0);
        assertEquals(MainActivity.REQ_EXHIBITION_MICROPHONE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Feeds the refusal in the way the activity's permission callback would; the page must
        // then get onRecording with the refusal text.
        bridge.exhibitionMicrophoneResult(false);
        await("refusal", 60, () -> pushed("onRecording", "マイクの使用が許可されませんでした"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ok(bridge.startExhibitionRecording());
        // The pause lets the recorder start, so that stopExhibitionRecording ends a real take and
        // pushes "stopped".
        Thread.sleep(300);
        bridge.stopExhibitionRecording();
        await("take", 60, () -> pushed("onRecording", "\"stopped\""));
    }

    @Test
    public void resultIsUploadedToTheGalleryStandIn() throws Exception {
        File gallery = new File(media, "gallery");
        // Port 0 lets the system choose a free port, and errors are merged into stdout so the
        // first line read is the announced URL.
        Process server = new ProcessBuilder(new File(AndroidHost.stubs(), "gallery.py").getPath(),
                "--port", "0", "--token", "staff-token", "--dir", gallery.getPath())
                .redirectErrorStream(true).start();
        try {
            String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:\\d+/api/event/app/").matcher(first);
            assertTrue(first, m.find());
            // Points uploads at this server; the finally block clears it so later tests are
            // unaffected.
            System.setProperty("dorterel.eventEndpoint", m.group());
            installModel();
            Bridge bridge = bridge();
            String job = SynthesisTest.synthesize(bridge, SynthesisTest.tts("展示会に来てくれてありがとう。"), "").getString("id");

            // The surrounding spaces are trimmed before the token is written to TOKEN_FILE, which
            // the next assertion reads back.
            ok(bridge.setUploadToken(" staff-token "));
            assertEquals("staff-token", new String(Files.readAllBytes(
                    new File(app.getFilesDir(), EventUploadClient.TOKEN_FILE).toPath())));
            ok(bridge.upload(job, "展示の思い出", "ナレーター", true));
            await("upload", 30, () -> pushed("onUpload", "\"ok\":true"));
            // The entry id names both the .wav and the .json that the server stores in the gallery
            // directory.
            String entry = lastEvent("onUpload").getJSONObject("entry").getString("id");
            assertTrue(new File(gallery, entry + ".wav").isFile());
            assertEquals("ナレーター", new JSONObject(new String(Files.readAllBytes(
                    new File(gallery, entry + ".json").toPath()))).getString("speaker_name"));

            // setUploadToken accepts any token; only the server's refusal shows it is wrong, and
            // it arrives as an onUpload event with code UNAUTHORIZED.
            ok(bridge.setUploadToken("wrong-token"));
            ok(bridge.upload(job, "展示の思い出", "", false));
            await("refusal", 30, () -> pushed("onUpload", "\"code\":\"UNAUTHORIZED\""));
        } finally {
            // Destroyed in finally so the server process does not outlive a failing test.
            server.destroy();
            System.clearProperty("dorterel.eventEndpoint");
        }
    }
}
