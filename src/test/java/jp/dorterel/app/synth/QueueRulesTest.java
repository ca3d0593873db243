/*
 * Tests the rules that the dialogue and reading queues rely on: how TextChunks splits text into
 * sentences, the ReadingQueue start delay and recent real-time factor, and how saved queues come
 * back after an interruption. A temporary folder holds the jobs.json and queue files, which are
 * restored through SynthesisJobs with inline executors. It also checks that pruneAudio keeps the
 * current queue's audio.
 */
package jp.dorterel.app.synth;

import static jp.dorterel.app.AppTestSupport.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6, J7: the rules the queues rest on. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textSplitting() {
        // A closing bracket stays with the sentence it ends.
        assertEquals(List.of("「はい！」", "「いいえ。」"), TextChunks.split("「はい！」「いいえ。」"));
        // A closing bracket with no opening one still stays with the text before it.
        assertEquals(List.of("はい！」", "そう"), TextChunks.split("はい！」そう"));
        // CRLF ends a chunk without leaving a '\r' behind, and "？！" stays together.
        assertEquals(List.of("一行目", "二行目？！", "三"), TextChunks.split("一行目\r\n二行目？！三"));
        assertEquals(List.of("𠮷野家。", "𠮷"), TextChunks.split("𠮷野家。𠮷"));
        // 𠮷 is one surrogate pair, so it counts as one character: four in all, and splitting never
        // cuts the pair.
        assertEquals(4, TextChunks.count("𠮷野家。"));
        assertTrue(TextChunks.split(null).isEmpty());
        // Short text made of tiny sentences is not worth streaming.
        assertFalse(ReadingQueue.worthStreaming("短い。文。です。"));
    }

    @Test
    public void startAfterAndRecentRtf() throws Exception {
        JSONArray entries = new JSONArray()
                .put(new JSONObject().put("chars", 10).put("readyAtMs", 4000).put("seconds", 2.0))
                .put(new JSONObject().put("chars", 10));
        // Traced: 10 characters took 2.0 s, so 0.2 s per character; the next 10 characters need
        // 2000 ms × 2.2 × 1.25 = 5500 ms, giving 4000 + 5500 − 2000 − 930 = 6570.
        assertEquals(6570, ReadingQueue.startAfterMs(entries, 930, 2.2));
        // With no entries there is nothing to wait for, so the delay is 0.
        assertEquals(0, ReadingQueue.startAfterMs(new JSONArray(), 930, 2.2));
        // Generation faster than playback counts as real time: 1000 + 20000 * 1.25 - 2000 - 930.
        JSONArray slow = new JSONArray()
                .put(new JSONObject().put("chars", 10).put("readyAtMs", 1000).put("seconds", 2.0))
                .put(new JSONObject().put("chars", 100));
        assertEquals(23070, ReadingQueue.startAfterMs(slow, 930, 0.5));

        JSONArray done = new JSONArray();
        for (long synthMs : new long[]{1000, 3000, 2000, 4000, 0})
            done.put(new JSONObject().put("synthMs", synthMs).put("result", new JSONObject().put("seconds", 1.0)));
        // These five jobs, each with a 1-second result, are expected to give an RTF of 3.0; no
        // jobs give 0.
        assertEquals(3.0, ReadingQueue.recentRtf(done), 1e-9);
        assertEquals(0.0, ReadingQueue.recentRtf(new JSONArray()), 1e-9);
    }

    @Test
    public void interruptedQueuesKeepFinishedLinesAndPruneKeepsTheCurrentQueue() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "results").mkdirs();
        Files.write(new File(dir, "results/done1.wav").toPath(), wav(4800));
        // A finished job whose result file is gone leaves its line uncopied and the rest restored.
        Files.write(new File(dir, "jobs.json").toPath(), ("{\"jobs\":[{\"id\":\"gone1\",\"state\":\"SUCCEEDED\","
                + "\"resultRel\":\"results/gone1.wav\"}]}").getBytes());
        // Runnable::run makes the jobs' executor run tasks inline.
        SynthesisJobs jobs = new SynthesisJobs(dir, null, null, null, Runnable::run, () -> 5, new Random());
        String id = "0123abcd-0000-0000-0000-000000000000";
        JSONObject request = new JSONObject().put("task", "tts").put("text", "こんにちは");
        // Three lines: "a" finished and its file exists, "b" never started, and "c" finished but
        // its file is gone.
        JSONArray entries = new JSONArray()
                .put(new JSONObject().put("lineId", "a").put("key", "a").put("request", request).put("jobId", "done1"))
                .put(new JSONObject().put("lineId", "b").put("key", "b").put("request", request).put("jobId", ""))
                .put(new JSONObject().put("lineId", "c").put("key", "c").put("request", request).put("jobId", "gone1"));
        String running = new JSONObject().put("id", id).put("state", "RUNNING").put("entries", entries).toString();
        Files.write(new File(dir, "dialogue-queue.json").toPath(), running.getBytes());
        Files.write(new File(dir, "reading-queue.json").toPath(), running.getBytes());

        DialogueQueue dialogue = new DialogueQueue(dir, jobs, Runnable::run);
        JSONObject d = dialogue.snapshot(null);
        // A queue saved as RUNNING comes back as INTERRUPTED.
        assertEquals("INTERRUPTED", d.getString("state"));
        // The finished line's audio is copied into the queue's own audio, named after the queue id
        // plus "-0".
        assertEquals(DialogueQueue.AUDIO_BASE + id + "-0.wav",
                d.getJSONArray("entries").getJSONObject(0).getJSONObject("job").getJSONObject("result").getString("url"));
        // Neither the unstarted line nor the line whose file is gone gets an output.
        assertFalse(d.getJSONArray("entries").getJSONObject(1).has("outputId"));
        assertFalse(d.getJSONArray("entries").getJSONObject(2).has("outputId"));
        ReadingQueue reading = new ReadingQueue(dir, jobs, Runnable::run);
        assertEquals("INTERRUPTED", reading.snapshot(null).getString("state"));
        assertTrue(reading.resultFile(id + "-0") != null);

        // A stray file from another queue id is pruned, one named in the kept set survives, and
        // the current queue's own audio stays although it is not in the set.
        File stray = new File(dir, "dialogue-audio/" + id.replace("0123", "9999") + "-0.wav");
        Files.write(stray.toPath(), wav(10));
        File kept = new File(dir, "dialogue-audio/" + id.replace("0123", "8888") + "-0.wav");
        Files.write(kept.toPath(), wav(10));
        dialogue.pruneAudio(Set.of(DialogueQueue.AUDIO_BASE + kept.getName()));
        assertFalse(stray.exists());
        assertTrue(kept.exists());
        assertTrue(dialogue.resultFile(id + "-0") != null);

        Files.write(new File(dir, "reading-audio/" + stray.getName()).toPath(), wav(10));
        // Reading pruning takes no kept set; it removes other queues' audio but keeps the current
        // queue's.
        reading.pruneAudio();
        assertFalse(new File(dir, "reading-audio/" + stray.getName()).exists());
        assertTrue(reading.resultFile(id + "-0") != null);
    }
}
