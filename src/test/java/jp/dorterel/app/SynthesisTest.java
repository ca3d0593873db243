/*
 * Tests single synthesis jobs through the Bridge: submitting, polling job state, serving the
 * result through ResultUrls, saving to shared storage, history, cancellation, refusals and
 * recovery notices for broken stores. The tts, synthesize and state helpers are static and
 * protected so the exhibition and model tests reuse them.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;

import jp.dorterel.app.synth.ResultUrls;
import jp.dorterel.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J4, J5: synthesis through the bridge, the jobs and the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class SynthesisTest extends AppTestSupport {

    protected static String tts(String text) throws Exception {
        return new JSONObject().put("task", "tts").put("text", text).toString();
    }

    /** Submits and waits for the job to end; returns the job's JSON. */
    protected static JSONObject synthesize(Bridge bridge, String request, String purpose) throws Exception {
        // Polls until the job reaches SUCCEEDED, FAILED or CANCELLED, waiting up to 120 s, and
        // returns the job's JSON whatever the outcome, so callers check its state themselves.
        String id = ok(bridge.submit(request, purpose, false)).getString("jobId");
        await("job " + id, 120, () -> state(bridge, id).matches("SUCCEEDED|FAILED|CANCELLED"));
        return ok(bridge.job(id)).getJSONObject("job");
    }

    /**
     * Returns "" when the job JSON cannot be read, so polling continues.
     */
    protected static String state(Bridge bridge, String jobId) {
        try {
            return new JSONObject(bridge.job(jobId)).getJSONObject("job").getString("state");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void ttsJobIsServedSavedAndKeptInHistory() throws Exception {
        installModel();
        Bridge bridge = bridge();
        JSONObject job = synthesize(bridge, tts("こんにちは、世界。"), "read");
        assertEquals("SUCCEEDED", job.getString("state"));
        String id = job.getString("id");
        String url = job.getJSONObject("result").getString("url");
        // The result URL is ResultUrls.BASE plus the job id and ".wav".
        assertEquals(ResultUrls.BASE + id + ".wav", url);
        assertTrue(pushed("onJob", "\"RUNNING\""));

        EngineHost host = EngineHost.get(app);
        // Serves the result as the WebView would; the body must start with "RIFF", and its length
        // must equal the bytes the job reported.
        WebResourceResponse r = ResultUrls.intercept(host.jobs, host.dialogue, host.previews, host.reading,
                AndroidHost.request(url, null));
        assertEquals(200, r.getStatusCode());
        byte[] wav = r.getData().readAllBytes();
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(wav.length, job.getJSONObject("result").getLong("bytes"));

        // saveResult copies the result into Music/Dorterel/ under the media root and returns that
        // relative path.
        String saved = ok(bridge.saveResult(id)).getString("path");
        assertTrue(saved.startsWith("Music/Dorterel/"));
        assertTrue(new File(media, saved).isFile());

        assertEquals(id, ok(bridge.history()).getJSONArray("items").getJSONObject(0).getString("id"));
        ok(bridge.deleteHistory(id, false));
        assertEquals(0, ok(bridge.history()).getJSONArray("items").length());
    }

    @Test
    public void otherPurposesSaveThemselvesAndLongerTextGivesLongerAudio() throws Exception {
        installModel();
        Bridge bridge = bridge();
        // With an empty purpose each job saves itself to externalPath; the longer text must give
        // more seconds than "あ。".
        JSONObject shortJob = synthesize(bridge, tts("あ。"), "");
        JSONObject longJob = synthesize(bridge, tts("あいうえお、かきくけこ。"), "");
        assertTrue(longJob.getJSONObject("result").getDouble("seconds")
                > shortJob.getJSONObject("result").getDouble("seconds"));
        String path = longJob.getJSONObject("result").getString("externalPath");
        assertTrue(path, new File(media, path).isFile());
    }

    @Test
    public void cancelDuringSynthesisEndsCancelledAndFreesTheSession() throws Exception {
        installModel();
        Bridge bridge = bridge();
        EngineHost host = EngineHost.get(app);
        // Twenty repeats keep synthesis running long enough for the cancel to land during the
        // synth stage.
        String text = "これは中止を試すための長い文です。".repeat(20);
        String id = ok(bridge.submit(tts(text), "read", false)).getString("jobId");
        // While the first job holds the session, a second submit is refused with code "busy".
        JSONObject busy = new JSONObject(bridge.submit(tts("もうひとつ。"), "read", false));
        assertEquals("busy", busy.getString("code"));
        assertEquals("べつの合成が進行中です", busy.getString("error"));

        await("synthesis", 60, () -> pushed("onJob", "\"stage\":\"synth\""));
        assertTrue(ok(bridge.cancel(id)).getBoolean("cancelled"));
        await("cancelled", 30, () -> pushed("onJob", "\"CANCELLED\""));
        // Cancelling must release the session and stop the service; the job then records errorCode
        // "cancelled".
        await("session freed", 10, () -> !host.session.isHeld() && !TtsForegroundService.isRunning());
        assertFalse(ok(bridge.isBusy()).getBoolean("busy"));
        assertEquals("cancelled", ok(bridge.job(id)).getJSONObject("job").getString("errorCode"));
    }

    @Test
    public void invalidRequestAndMissingModelAreRefusedWithTheirMessages() throws Exception {
        Bridge bridge = bridge();
        JSONObject noModel = new JSONObject(bridge.submit(tts("こんにちは。"), "read", false));
        assertEquals("no_model", noModel.getString("code"));
        // With no model installed, blank text still gets "invalid", so the text check runs before
        // the model check.
        JSONObject empty = new JSONObject(bridge.submit(tts("  "), "read", false));
        assertEquals("invalid", empty.getString("code"));
        assertEquals("読み上げテキストがありません", empty.getString("error"));
    }

    @Test
    public void recoveryNoticesReachThePage() throws Exception {
        // Both stores count as broken, even the well-formed "[]" for voices; each notice names the
        // file set aside with a .broken- suffix.
        Files.write(new File(app.getFilesDir(), "jobs.json").toPath(), "{broken".getBytes());
        Files.write(new File(app.getFilesDir(), "voices.json").toPath(), "[]".getBytes());
        JSONObject notices = ok(bridge().recoveryNotices());
        assertTrue(notices.getString("jobs").contains("jobs.json.broken-"));
        assertTrue(notices.getString("voices").contains("voices.json.broken-"));
    }
}
