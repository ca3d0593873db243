/*
 * Runs long reading and dialogue scripts through the Bridge with an installed model, polling
 * snapshot JSON until each queue reaches a final state. Every finished entry's result URL is
 * fetched through ResultUrls.intercept, the way the WebView would fetch it, to prove it is served.
 * The tests also cover the one-synthesis-at-a-time rule, cancellation and a failing line.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import jp.dorterel.app.synth.ResultUrls;
import jp.dorterel.host.AndroidHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J6, J7: long reading and dialogue scripts through the bridge and the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class QueuesTest extends AppTestSupport {
    /**
     * Four sentences; the reading test expects four chunk entries from it.
     */
    private static final String TEXT = "今日はとても良い天気ですね。散歩に出かけましょう。公園には花が咲いています。"
            + "帰りに小さな喫茶店で温かいお茶を飲みましょう。";

    /**
     * Any parse failure yields "", so await keeps polling instead of throwing.
     */
    private static String state(String snapshot) {
        try {
            return new JSONObject(snapshot).getJSONObject("queue").optString("state");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each entry's URL must start with the given prefix and return status 200 from intercept; the
     * entry count is returned for the caller to check.
     */
    private static int served(EngineHost host, JSONArray entries, String prefix) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            String url = entries.getJSONObject(i).getJSONObject("job").getJSONObject("result").getString("url");
            assertTrue(url, url.startsWith(prefix));
            WebResourceResponse r = ResultUrls.intercept(host.jobs, host.dialogue, host.previews,
                    host.reading, AndroidHost.request(url, null));
            assertEquals(200, r.getStatusCode());
        }
        return entries.length();
    }

    @Test
    public void longReadingCompletesInChunksAndLandsInHistory() throws Exception {
        installModel();
        Bridge bridge = bridge();
        EngineHost host = EngineHost.get(app);
        assertTrue(ok(bridge.readingWorthStreaming(TEXT)).getBoolean("worth"));
        ok(bridge.readingSubmit(new JSONObject().put("task", "tts").put("text", TEXT).toString()));
        await("reading", 120, () -> state(bridge.readingSnapshot()).equals("COMPLETE"));
        JSONObject queue = ok(bridge.readingSnapshot()).getJSONObject("queue");
        // Reading chunks are served under the c/ prefix, and dialogue lines under d/.
        assertEquals(4, served(host, queue.getJSONArray("entries"), "https://dorterel.result/c/"));
        JSONArray history = ok(bridge.history()).getJSONArray("items");
        assertEquals(1, history.length());
        // The whole reading becomes one history item, whose id is the queue's resultJobId.
        assertEquals(queue.getString("resultJobId"), history.getJSONObject(0).getString("id"));
        await("service stopped", 60, () -> !TtsForegroundService.isRunning());
    }

    /**
     * Each line gets lineId "lineN" and key "kN"; a text starting with "/" becomes a clon request
     * that uses it as the voiceRef path.
     */
    private static String script(String... texts) throws Exception {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < texts.length; i++) {
            JSONObject request = new JSONObject().put("task", "tts").put("text", texts[i]);
            if (texts[i].startsWith("/")) request.put("task", "clon").put("voiceRef", texts[i]);
            entries.put(new JSONObject().put("lineId", "line" + i).put("key", "k" + i).put("request", request));
        }
        return new JSONObject().put("entries", entries).toString();
    }

    @Test
    public void dialogueScriptCompletesOneJobALine() throws Exception {
        installModel();
        Bridge bridge = bridge();
        ok(bridge.dialogueSubmit(script("おはよう。", "おはようございます。", "いい朝ですね。")));
        await("script", 120, () -> state(bridge.dialogueSnapshot()).equals("COMPLETE"));
        JSONObject queue = ok(bridge.dialogueSnapshot()).getJSONObject("queue");
        assertEquals(3, served(EngineHost.get(app), queue.getJSONArray("entries"), "https://dorterel.result/d/"));
    }

    @Test
    public void cancelAndFailureEndTheQueue() throws Exception {
        installModel();
        Bridge bridge = bridge();
        EngineHost host = EngineHost.get(app);
        // A script whose only line is empty is refused at submit with the no-text error.
        JSONObject bad = new JSONObject(bridge.dialogueSubmit(script("")));
        assertEquals("読み上げテキストがありません", bad.getString("error"));

        // Thirty repeats keep the first line in synthesis long enough to test the busy refusal and
        // the cancel.
        String longLine = "とても長い台詞です。".repeat(30);
        ok(bridge.dialogueSubmit(script(longLine, longLine, longLine)));
        await("first line", 60, () -> pushed("onJob", "\"stage\":\"synth\""));
        // While the dialogue queue runs, a reading submit is refused as another synthesis in
        // progress.
        assertEquals("べつの合成が進行中です", new JSONObject(bridge.readingSubmit(
                new JSONObject().put("task", "tts").put("text", TEXT).toString())).getString("error"));
        ok(bridge.dialogueCancel());
        await("cancelled", 60, () -> state(bridge.dialogueSnapshot()).equals("CANCELLED"));
        await("session freed", 60, () -> !host.isBusy() && !TtsForegroundService.isRunning());

        // The second line points at a reference file that does not exist, so the queue fails on
        // it; the first entry still has its outputId.
        ok(bridge.dialogueSubmit(script("最初の行です。", "/missing/reference.wav")));
        await("failed", 60, () -> state(bridge.dialogueSnapshot()).equals("FAILED"));
        JSONObject queue = ok(bridge.dialogueSnapshot()).getJSONObject("queue");
        assertTrue(queue.getString("error"), queue.getString("error").startsWith("合成に失敗しました"));
        assertTrue(queue.getJSONArray("entries").getJSONObject(0).has("outputId"));
    }
}
