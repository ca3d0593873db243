/*
 * Tests thread tuning through the Bridge: a tuner run that blocks other synthesis and keeps the
 * count it picks, a cancel or session abort that puts the earlier count back, and setting threads
 * by hand. The last test also checks how CoreProfile parses core lists and what advice it gives.
 * Each test installs a model first, then drives the Bridge and waits for the events it pushes to
 * the page.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import jp.dorterel.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13: thread tuning through the bridge and the stand-in engine, and the core advice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class TuningTest extends AppTestSupport {

    @Test
    public void tunerEndsOkAndKeepsItsChoice() throws Exception {
        installModel();
        Bridge bridge = bridge();
        EngineHost host = EngineHost.get(app);
        ok(bridge.startTuning());
        // While the tuner runs, a submit is expected to be refused with code "busy", so no
        // synthesis can disturb the measurement.
        assertEquals("busy", new JSONObject(bridge.submit(SynthesisTest.tts("割り込み。"), "", false)).getString("code"));
        await("tuning", 120, () -> pushed("onTunerDone", "\"status\""));
        assertTrue(pushed("onTunerDone", "\"status\":\"ok\""));
        assertTrue(pushed("onTunerLog", "完了: スレッド"));
        JSONObject tuning = ok(bridge.tuning());
        assertFalse(tuning.getBoolean("running"));
        String summary = Prefs.of(app).getString(Prefs.KEY_TUNE_SUMMARY, "");
        // The stored summary marks each tried count as "[n:"; it must contain the count the engine
        // now runs with, so the tuner leaves the engine on its choice.
        assertTrue(summary, summary.contains("[" + host.server.getThreads() + ":"));
        assertEquals(summary, tuning.getString("summary"));
        assertTrue(pushed("onTunerDone", "\"threads\":" + host.server.getThreads()));
        assertEquals(host.server.getThreads(), Prefs.of(app).getInt(Prefs.KEY_THREADS, 0));
        // The tuner must release the session when it finishes, or later jobs would stay blocked.
        assertFalse(host.session.isHeld());
    }

    @Test
    public void cancelAndAbortRestoreTheOldCount() throws Exception {
        installModel();
        Bridge bridge = bridge();
        EngineHost host = EngineHost.get(app);
        host.server.setThreads(7);
        ok(bridge.startTuning());
        // Waiting for the restart log line means the cancel reaches the tuner in the middle of
        // measuring, after it has already changed the count.
        await("measuring", 60, () -> pushed("onTunerLog", "エンジン再起動中"));
        ok(bridge.cancelTuning());
        await("cancelled", 60, () -> pushed("onTunerDone", "\"status\":\"cancelled\""));
        assertEquals(7, host.server.getThreads());
        assertTrue(pushed("onTunerDone", "\"threads\":7"));

        // Clearing the recorded scripts stops the cancelled event from the first run from
        // satisfying the second run's await.
        AndroidHost.scripts.clear();
        ok(bridge.startTuning());
        await("measuring", 60, () -> pushed("onTunerLog", "エンジン再起動中"));
        // An aborted session must end the tuner the same way as a cancel: reported as "cancelled",
        // with 7 threads put back and the session released.
        host.abortSession("アプリを終了します");
        await("aborted", 60, () -> pushed("onTunerDone", "\"status\":\"cancelled\""));
        assertEquals(7, host.server.getThreads());
        assertFalse(host.session.isHeld());
    }

    @Test
    public void threadsByHandAndCoreAdvice() throws Exception {
        installModel();
        Bridge bridge = bridge();
        // A count of 9 is expected to be rejected as "invalid", while 3 is accepted and triggers
        // an engine restart.
        assertEquals("invalid", new JSONObject(bridge.setThreads(9)).getString("code"));
        ok(bridge.setThreads(3));
        await("restart", 60, () -> pushed("onOperation", "\"threads\":3"));
        assertEquals(3, EngineHost.get(app).server.getThreads());

        // Ranges are inclusive, an item that cannot be parsed ("x") is skipped, and a descending
        // range such as "5-4" adds nothing.
        assertEquals(Set.of(0, 1, 2, 3, 6), CoreProfile.parse("0-3,6"));
        assertEquals(Set.of(3), CoreProfile.parse("x,3"));
        assertTrue(CoreProfile.parse("5-4").isEmpty());
        // With no core lists stored, the advice is "unknown".
        assertEquals("unknown", ok(bridge.tuning()).getJSONObject("advice").getString("advice"));
        Prefs.of(app).edit().putString("cores.topApp", "0-7").putString("cores.foreground", "0-7").apply();
        assertEquals("off", new JSONObject(CoreProfile.describe(app)).getString("advice"));
        // Narrowing foreground to 0-5 while top-app keeps 0-7 loses cores 6 and 7, so advice turns
        // "on" with two lost cores and the message "8 → 6".
        Prefs.of(app).edit().putString("cores.foreground", "0-5").apply();
        JSONObject lost = new JSONObject(CoreProfile.describe(app));
        assertEquals("on", lost.getString("advice"));
        assertEquals(2, lost.getJSONArray("lostCores").length());
        assertTrue(lost.getString("message").contains("8 → 6"));
    }
}
