/*
 * Tests startup as MainActivity does it: with a model installed, the activity either loads the
 * page and brings the engine to ready or, from EXPIRY on, shows the expiry screen instead. Also
 * checks that page state persists through Prefs, the appInfo fields, and where ExhibitionExpiry
 * places its boundary.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.dorterel.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J1, J2: the start as MainActivity does it, behind the exhibition expiry. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class StartTest extends AppTestSupport {
    @Test
    public void startReachesReadyEngineOrShowsTheExpiryScreen() throws Exception {
        installModel();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = c.get().findViewById(android.R.id.content);
        // The branch follows the wall clock, so only one path runs on a given day.
        if (System.currentTimeMillis() >= EXPIRY) {
            // The expiry screen is a LinearLayout whose second child shows the last day of use.
            LinearLayout screen = (LinearLayout) content.getChildAt(0);
            assertEquals("利用期限：2026年12月21日（日本時間）",
                    ((TextView) screen.getChildAt(1)).getText().toString());
            return;
        }
        WebView web = (WebView) content.getChildAt(0);
        assertEquals("file:///android_asset/ui/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof Bridge);
        await("ready", 60, () -> pushed("onServerState", "\"state\":\"ready\""));
        assertTrue(pushed("onServerState", "\"hasModel\":true"));

        // Back goes to the page first; the activity finishes only when the page leaves it.
        AndroidHost.scriptAnswer = "true";
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());
        AndroidHost.scriptAnswer = "false";
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void pageStateKeepsWorkAndFallsBackToTheLegacyWorkspace() throws Exception {
        // Only the legacy key is set, so loadState must fall back to it for the workspace.
        Prefs.of(app).edit().putString(Prefs.KEY_WORKSPACE_LEGACY, "{\"text\":\"old\"}").apply();
        Bridge bridge = bridge();
        assertEquals("{\"text\":\"old\"}", ok(bridge.loadState()).getString("workspace"));
        ok(bridge.saveWorkspace("{\"text\":\"new\"}"));
        ok(bridge.saveParams("{\"steps\":8}"));
        ok(bridge.setRandomFavorite("777"));
        // A fresh bridge reads back what the first one saved, so these values persist in storage,
        // not in bridge fields.
        org.json.JSONObject state = ok(bridge().loadState());
        assertEquals("{\"text\":\"new\"}", state.getString("workspace"));
        assertEquals("{\"steps\":8}", state.getString("params"));
        assertEquals("777", state.getString("randomFavorite"));
        org.json.JSONObject info = ok(bridge.appInfo());
        assertEquals(BuildConfig.VERSION_NAME, info.getString("version"));
        assertEquals("2026年12月21日", info.getString("lastDay"));
        assertTrue(info.getBoolean("exhibition"));
    }

    @Test
    public void expiryBoundary() {
        // Expiry is inclusive: one millisecond before EXPIRY is not expired and EXPIRY itself is;
        // a zero expiry reports not expired.
        assertFalse(ExhibitionExpiry.isExpired(EXPIRY, EXPIRY - 1));
        assertTrue(ExhibitionExpiry.isExpired(EXPIRY, EXPIRY));
        assertFalse(ExhibitionExpiry.isExpired(0, EXPIRY));
        assertEquals("2026年12月21日", ExhibitionExpiry.lastDayInJapan(EXPIRY));
    }
}
