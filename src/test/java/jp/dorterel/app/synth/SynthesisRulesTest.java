/*
 * Unit tests, run under Robolectric, for the rules that synthesis rests on. They check how job
 * requests are parsed and limited, the engine JSON bodies SpeechRequestJson builds, how JobStore
 * recovers and prunes jobs, WAV header repair, and how ResultUrls serves result files with byte
 * ranges. Each test builds its own files under a fresh temporary root. The small helpers build
 * inputs (refusal, job) and look up outcomes (find).
 */
package jp.dorterel.app.synth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static jp.dorterel.app.AppTestSupport.wav;

import jp.dorterel.app.audio.WavHeader;
import jp.dorterel.app.server.SpeechRequestJson;
import jp.dorterel.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4, J5: the rules synthesis rests on. */
@RunWith(RobolectricTestRunner.class)
public class SynthesisRulesTest {
    /**
     * Gives each test an empty directory and deletes it afterwards, so jobs.json and result files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expects parse to throw InvalidRequest and returns its message. If parse succeeds, fail
     * throws AssertionError, which this catch does not take, so the null return only satisfies the
     * compiler.
     */
    private static String refusal(String json) {
        try {
            JobRequestJson.parse(json);
            fail("accepted " + json);
            return null;
        } catch (JobRequestJson.InvalidRequest e) {
            return e.getMessage();
        }
    }

    @Test
    public void requestLimits() throws Exception {
        assertEquals("task が不正です", refusal("{\"task\":\"sing\",\"text\":\"a\"}"));
        assertEquals("読み上げテキストがありません", refusal("{\"task\":\"tts\",\"text\":\"  \"}"));
        // 4001 repetitions of one character must be refused as too long.
        assertEquals("テキストが長すぎます", refusal("{\"task\":\"tts\",\"text\":\"" + "あ".repeat(4001) + "\"}"));
        // An out-of-range number and a non-numeric string both give the same steps refusal.
        assertEquals("ステップ数が範囲外です", refusal("{\"task\":\"tts\",\"text\":\"a\",\"steps\":65}"));
        assertEquals("ステップ数が範囲外です", refusal("{\"task\":\"tts\",\"text\":\"a\",\"steps\":\"x\"}"));
        assertEquals("ゆらぎの値が不正です", refusal("{\"task\":\"tts\",\"text\":\"a\",\"seed\":4294967296}"));
        assertEquals("声のキャプションがありません", refusal("{\"task\":\"vdes\",\"text\":\"a\"}"));
        assertEquals("参照する声がありません", refusal("{\"task\":\"clon\",\"text\":\"a\"}"));
        assertEquals("分割単位が範囲外です", refusal("{\"task\":\"tts\",\"text\":\"a\",\"chunk\":-1}"));
        assertEquals("要求の形式が不正です", refusal("not json"));

        // The accepted request shows normalisation: " a " is trimmed to "a", a missing steps
        // becomes 0, a caption on a tts request is dropped, and chunk 20 becomes textChunkSize.
        SpeechRequest r = JobRequestJson.parse(
                "{\"task\":\"tts\",\"text\":\" a \",\"seed\":4294967295,\"caption\":\"x\",\"chunk\":20}");
        assertEquals("a", r.text);
        assertEquals(0, r.steps);
        assertEquals(Long.valueOf(4294967295L), r.seed);
        assertNull("caption is kept for vdes only", r.caption);
        assertEquals(20, r.textChunkSize);
    }

    @Test
    public void irodoriAndZonosBodies() throws Exception {
        SpeechRequest vdes = new SpeechRequest("vdes", "こんにちは", 8, true, 7L, "明るい声", null);
        JSONObject body = SpeechRequestJson.toJson(vdes, false, null);
        assertEquals("irodori-v4-vdes", body.getString("model"));
        JSONObject opt = body.getJSONObject("options");
        assertEquals(8, opt.getInt("num_inference_steps"));
        assertEquals("true", opt.getString("no_ref"));
        assertEquals("明るい声", opt.getString("caption"));
        assertEquals("japanese", opt.getString("text_chunk_mode"));
        // With the constructor used here, no chunk size is set, so the body carries only the chunk
        // mode.
        assertFalse(opt.has("text_chunk_size"));

        SpeechRequest clon = new SpeechRequest("clon", "こんにちは", 8, false, 7L, null, "/ref.wav");
        assertEquals("/ref.wav", SpeechRequestJson.toJson(clon, false, null).getString("voice_ref"));
        // With the second argument true and an embedding file, the model switches and the options
        // point at the embedding instead of a reference path.
        JSONObject zonos = SpeechRequestJson.toJson(clon, true, new File("/e.npy"));
        assertEquals("zonos3-clon", zonos.getString("model"));
        assertFalse("an embedding replaces voice_ref", zonos.has("voice_ref"));
        assertEquals("/e.npy", zonos.getJSONObject("options").getString("speaker_embedding_file"));
        assertEquals("embedding", zonos.getJSONObject("options").getString("speaker_mode"));
        // Asking for the embedding form without an embedding file must throw JSONException rather
        // than build a body.
        try {
            SpeechRequestJson.toJson(vdes, true, null);
            fail();
        } catch (org.json.JSONException expected) {
        }
    }

    /**
     * Builds a job in the given state, with createdAt as its ordering time and a tts request whose
     * text derives from the id.
     */
    private static SynthesisJob job(String id, SynthesisJob.State state, long at) {
        SynthesisJob j = new SynthesisJob(id);
        j.state = state;
        j.purpose = "read";
        j.createdAt = at;
        j.request = new SpeechRequest("tts", "t" + id, 8, true);
        return j;
    }

    @Test
    public void restartRecovery() throws Exception {
        File dir = tmp.getRoot();
        JobStore store = new JobStore(dir);
        // Expected outcomes: "running" has no result, so it becomes INTERRUPTED. "finished" is
        // still RUNNING but has a result on disk, so it becomes SUCCEEDED. "lost" claims a result
        // that is absent, so it gets result_missing.
        SynthesisJob running = job("running", SynthesisJob.State.RUNNING, 1);
        SynthesisJob finished = job("finished", SynthesisJob.State.RUNNING, 2);
        SynthesisJob lost = job("lost", SynthesisJob.State.SUCCEEDED, 3);
        lost.resultRel = store.resultRel("lost");
        List<JSONObject> records = new ArrayList<>();
        for (SynthesisJob j : new SynthesisJob[]{running, finished, lost}) records.add(j.toRecord());
        store.save(records);
        store.resultsDir().mkdirs();
        Files.write(store.resultFile("finished").toPath(), wav(4800));
        // A result file with no record, which recovery is expected to adopt as a SUCCEEDED job.
        Files.write(store.resultFile("orphan").toPath(), wav(4800));
        Files.write(store.refCopyFile("running").toPath(), wav(10));

        List<SynthesisJob> jobs = store.recoverOnStart(store.load(), 99);
        assertEquals("INTERRUPTED", find(jobs, "running").state.name());
        assertEquals("interrupted", find(jobs, "running").errorCode);
        assertEquals("SUCCEEDED", find(jobs, "finished").state.name());
        // wav(4800) holds 4800 samples, read as 0.1 s, which matches the 48000-samples-per-second
        // rate implied by headerRepair.
        assertEquals(0.1, find(jobs, "finished").seconds, 1e-9);
        assertEquals("result_missing", find(jobs, "lost").errorCode);
        assertEquals("SUCCEEDED", find(jobs, "orphan").state.name());
        assertFalse(store.refCopyFile("running").exists());

        // A broken record is moved aside and the results are adopted again.
        Files.write(new File(dir, "jobs.json").toPath(), "{\"jobs\":".getBytes());
        // After the truncated jobs.json, the notice names the moved-aside file. The two results
        // still on disk, finished and orphan, are adopted again, giving 2.
        SynthesisJobs ledger = new SynthesisJobs(dir, null, null, null, Runnable::run, () -> 5, new Random());
        assertTrue(ledger.recoveryNotice().contains("jobs.json.broken-"));
        assertEquals(2, ledger.completedJobs().length());
    }

    @Test
    public void pruneKeepsTwentyRecordsAndFiveResults() throws Exception {
        JobStore store = new JobStore(tmp.getRoot());
        store.resultsDir().mkdirs();
        List<SynthesisJob> jobs = new ArrayList<>();
        // Jobs j0 to j24 get createdAt 0 to 24, and j0 alone is marked retained.
        for (int i = 0; i < 25; i++) {
            SynthesisJob j = job("j" + i, SynthesisJob.State.SUCCEEDED, i);
            j.resultRel = store.resultRel(j.id);
            Files.write(store.resultFile(j.id).toPath(), wav(10));
            if (i == 0) j.effects.add("retained");
            jobs.add(j);
        }
        // Expected split: 21 records survive, the retained j0 plus the twenty newest j5 to j24.
        // Only the five newest results, j20 to j24, keep their files besides j0. j5 to j19 stay as
        // records marked pruned.
        List<SynthesisJob> kept = store.prune(jobs);
        assertEquals(21, kept.size());
        assertEquals("j0", kept.get(0).id);
        assertTrue("retained stays", store.resultFile("j0").exists());
        assertFalse("beyond twenty records", store.resultFile("j4").exists());
        assertEquals("pruned", find(kept, "j19").errorCode);
        assertFalse(store.resultFile("j19").exists());
        assertTrue(store.resultFile("j20").exists());
    }

    /**
     * A linear search that throws AssertionError naming the id, so a dropped job fails the test
     * with a clear message.
     */
    private static SynthesisJob find(List<SynthesisJob> jobs, String id) {
        for (SynthesisJob j : jobs) if (j.id.equals(id)) return j;
        throw new AssertionError("no job " + id);
    }

    @Test
    public void headerRepair() {
        // A streamed WAV: its size fields claim more than it holds.
        byte[] streamed = wav(24000);
        // Offsets 4 (RIFF size) and 40 (data size) are overwritten with 0xFFFFFFFF.
        ByteBuffer.wrap(streamed).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
        WavHeader.Fixed fixed = WavHeader.fix(streamed);
        assertTrue(fixed.patched);
        // wav(24000) holds 48000 data bytes; at 2 bytes per sample and 48000 samples per second
        // that is 0.5 s.
        assertEquals(0.5, fixed.seconds, 1e-9);
        ByteBuffer b = ByteBuffer.wrap(fixed.bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(48000, b.getInt(40));
        assertEquals(fixed.bytes.length - 8, b.getInt(4));
        // Fixing an already repaired header must report no patch, so the repair is idempotent.
        assertFalse(WavHeader.fix(fixed.bytes).patched);
    }

    @Test
    public void rangesAndMissingResults() throws Exception {
        File dir = tmp.getRoot();
        byte[] data = new byte[1000];
        // Each byte holds its offset mod 256, so the first byte of a range reveals where the range
        // began.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        new File(dir, "results").mkdirs();
        Files.write(new File(dir, "results/job1.wav").toPath(), data);
        SynthesisJobs jobs = new SynthesisJobs(dir, null, null, null, Runnable::run, () -> 5, new Random());
        String url = ResultUrls.urlFor("job1");

        WebResourceResponse whole = ResultUrls.intercept(jobs, AndroidHost.request(url, null));
        assertEquals(200, whole.getStatusCode());
        assertEquals(1000, whole.getData().readAllBytes().length);
        WebResourceResponse part = ResultUrls.intercept(jobs, AndroidHost.request(url, "bytes=100-199"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 100-199/1000", part.getResponseHeaders().get("Content-Range"));
        assertEquals(100, part.getData().readAllBytes()[0]);
        // A suffix range of -200 selects the last 200 of the 1000 bytes, that is 800 to 999.
        WebResourceResponse tail = ResultUrls.intercept(jobs, AndroidHost.request(url, "bytes=-200"));
        assertEquals("bytes 800-999/1000", tail.getResponseHeaders().get("Content-Range"));
        // A range starting at the file length is unsatisfiable, so the status is 416.
        assertEquals(416, ResultUrls.intercept(jobs, AndroidHost.request(url, "bytes=1000-")).getStatusCode());
        assertEquals(404, ResultUrls.intercept(jobs, AndroidHost.request(ResultUrls.urlFor("nope"), null)).getStatusCode());
        // An encoded ../ in the name must not escape the results directory.
        assertEquals(404, ResultUrls.intercept(jobs, AndroidHost.request(ResultUrls.BASE + "..%2Fx.wav", null)).getStatusCode());
        assertEquals(404, ResultUrls.intercept(jobs, AndroidHost.request("https://dorterel.result/d/" + "a".repeat(36) + "-1.wav", null)).getStatusCode());
        // A foreign host yields null, meaning the request is not handled here.
        assertNull(ResultUrls.intercept(jobs, AndroidHost.request("https://example.org/a.wav", null)));
    }
}
