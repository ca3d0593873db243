/*
 * Tests EngineSession's single-owner rule and how TtsForegroundService keeps running while either
 * the session or a queue holds it, including the safety cap that aborts an overlong session.
 * AndroidHost.idle advances Robolectric's looper so posted service starts and timers run.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import jp.dorterel.app.synth.EngineSession;
import jp.dorterel.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the engine session and the foreground service that it and the queues hold. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {

    @Test
    public void serviceRunsWhileSessionOrQueueHoldsIt() {
        EngineHost host = EngineHost.get(app);
        // Plain objects serve as owner tokens, so holders are told apart by identity.
        Object job = new Object(), queue = new Object();
        host.session.acquire(job);
        AndroidHost.idle(0);
        assertTrue(TtsForegroundService.isRunning());
        // The queue takes its hold before the session lets go, so the service always has a holder
        // and keeps running.
        TtsForegroundService.holdQueue(app, queue);
        host.session.release(job);
        AndroidHost.idle(0);
        assertTrue("a queue keeps it between its jobs", TtsForegroundService.isRunning());
        TtsForegroundService.releaseQueue(app, queue);
        AndroidHost.idle(0);
        assertFalse(TtsForegroundService.isRunning());
    }

    @Test
    public void thirtyMinuteCapAbortsTheSession() throws Exception {
        EngineHost host = EngineHost.get(app);
        host.session.acquire(new Object());
        AndroidHost.idle(0);
        // Advancing to 1000 ms short of SAFETY_CAP_MS leaves the session held; the next 1000 ms
        // reaches the cap, which aborts the session, stops the service and sets the server state
        // to "aborted".
        AndroidHost.idle(TtsForegroundService.SAFETY_CAP_MS - 1000);
        assertTrue(host.session.isHeld());
        AndroidHost.idle(1000);
        await("abort", 10, () -> !host.session.isHeld() && !TtsForegroundService.isRunning());
        assertEquals("aborted", host.server.stateCode());
    }

    @Test
    public void sessionHasOneOwnerAndRollsBackAFailedStart() {
        List<String> calls = new ArrayList<>();
        boolean[] failStart = {true};
        // The four callbacks record their order; the start callback throws while failStart[0] is
        // true.
        EngineSession s = new EngineSession(() -> calls.add("begin"), () -> {
            calls.add("start");
            if (failStart[0]) throw new IllegalStateException("no service");
        }, () -> calls.add("stop"), () -> calls.add("end"));
        try {
            s.acquire("a");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no service", e.getMessage());
        }
        // The failed start still runs stop and end after begin and start, leaving nothing held.
        assertEquals(List.of("begin", "start", "stop", "end"), calls);
        assertFalse(s.isHeld());

        failStart[0] = false;
        s.acquire("a");
        // A second owner is refused while "a" holds the session, and a release by "b" is ignored.
        try {
            s.acquire("b");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("別の処理を実行中です", e.getMessage());
        }
        s.release("b");
        assertTrue(s.isHeld());
        // close drops the holder, and any later acquire is refused with the screen-ended message.
        s.close();
        assertFalse(s.isHeld());
        try {
            s.acquire("b");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("画面は終了しています", e.getMessage());
        }
    }
}
