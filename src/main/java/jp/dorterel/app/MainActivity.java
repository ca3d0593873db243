/*
 * Hosts the app's web UI in a WebView and connects it to the shared engine. onCreate configures
 * the view, builds a Bridge exposed to JavaScript as "Android", serves result and character-image
 * URLs from native code, subscribes to server state changes and starts the server. Server state
 * and model-import outcomes flow back to the page as JSON through bridge.callJs. An exhibition
 * deadline is checked at creation, on every resume and by a reposted check. Once it has passed,
 * the WebView and listeners are torn down, the engine session is aborted on a background thread
 * and a static notice replaces the UI.
 */
package jp.dorterel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.dorterel.app.model.ModelImport;
import jp.dorterel.app.model.ModelLibrary;
import jp.dorterel.app.model.ZonosBundle;
import jp.dorterel.app.server.ServerController;
import jp.dorterel.app.synth.ResultUrls;
import jp.dorterel.app.voice.CharacterImages;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ホスト画面。WebView に UI を載せる。エンジン側の寿命は {@link EngineHost} が持つ。
 */
public class MainActivity extends Activity {
    private static final String TAG = "TunerMain";
    // モデル(GGUF)取り込み用のピッカー要求
    public static final int REQ_PICK_MODEL = 42;
    // キャラクター画像取り込み用のピッカー要求
    public static final int REQ_PICK_CHARACTER_IMAGE = 43;
    // 展示会版のマイク権限要求
    static final int REQ_EXHIBITION_MICROPHONE = 44;

    /**
     * Deadline in epoch milliseconds, compared with System.currentTimeMillis by
     * ExhibitionExpiry.isExpired and shown as the last day in Japan time on the expiry notice.
     */
    private static final long EXHIBITION_EXPIRY_MILLIS = 1_797_865_200_000L;

    /**
     * Obtained from EngineHost.get rather than constructed here; the server listener added to it
     * is removed again in closeScreen.
     */
    private EngineHost host;
    private ServerController server;
    /**
     * Null if onCreate stopped at the expiry check, and again after any teardown path, so later
     * callers test it first.
     */
    private WebView web;
    private Bridge bridge;
    /**
     * Set once the expiry notice is shown and never cleared; from then on expiry checks, resume
     * profiling and picker results are skipped.
     */
    private boolean showingExpiry;
    /**
     * A single stored Runnable, so onPause can remove exactly the callback that
     * checkExhibitionExpiry posted.
     */
    private final Runnable checkExpiry = this::checkExhibitionExpiry;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because this check runs before anything else, an expired build never creates the
        // WebView, the bridge or the engine host, and those fields stay null.
        if (ExhibitionExpiry.isExpired(EXHIBITION_EXPIRY_MILLIS, System.currentTimeMillis())) {
            showExhibitionExpiry();
            return;
        }

        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        // 固定 CSS 寸法に対して等倍表示する
        ws.setUseWideViewPort(false);
        ws.setLoadWithOverviewMode(false);
        // ネイティブのピンチズームを封じる
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        // 端末の文字サイズ設定に左右されないよう textZoom を固定する
        ws.setTextZoom(100);
        // ユーザー操作なしでも音声を再生できるようにする
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(true);
        ws.setAllowContentAccess(true);
        // DOM ストレージ(localStorage)を有効化
        ws.setDomStorageEnabled(true);

        // JS の console.* を logcat「TunerWeb」タグに流す
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("TunerWeb", cm.message() + " (" + cm.lineNumber() + ")");
                // Returning true marks the message as handled, so the WebView does not log it a
                // second time.
                return true;
            }
        });
        // 背景色をステータスバー・ナビゲーションバーと揃える
        web.setBackgroundColor(0xFFF6F1E7);
        getWindow().setStatusBarColor(0xFFF6F1E7);
        getWindow().setNavigationBarColor(0xFFF6F1E7);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        setContentView(web);
        // Must be set before the WebViewClient below, whose request interception reads the host's
        // jobs, dialogue, previews and reading stores.
        host = EngineHost.get(this);
        server = host.server;
        host.addServerListener(serverListener);

        // JS API の窓口。起動URLが同梱 UI かどうかを Bridge に伝える
        String url = DevUi.resolveUrl(this);
        // The last argument is true only when the resolved start URL equals the bundled asset URL.
        bridge = new Bridge(this, web, host, DevUi.ASSET_URL.equals(url));
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // 合成結果の URL を横取りして配信する
                WebResourceResponse resp = ResultUrls.intercept(
                        host.jobs, host.dialogue, host.previews, host.reading, request);
                // Result URLs are tried first and character images only when ResultUrls returns
                // null; if both return null, the WebView loads the request normally.
                if (resp == null)
                    // キャラクター画像の URL を保存済みの画像ファイルへ引き当てて配信する
                    resp = CharacterImages.intercept(MainActivity.this, request);
                return resp == null ? super.shouldInterceptRequest(view, request) : resp;
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
                // The renderer is gone, so the listener and bridge are released, the dead view is
                // destroyed and the activity finishes; returning true tells the WebView the app
                // handled the crash, so the process is not killed.
                closeScreen();
                destroyWebView(view);
                web = null;
                finish();
                return true;
            }
        });
        // Registered before loadUrl, so the loaded page sees window.Android.
        web.addJavascriptInterface(bridge, "Android");
        web.loadUrl(url);

        // bench 用設定のときだけ FGS を Java から起動する
        if (Prefs.debugBool(this, Prefs.KEY_BENCH_FGS, false)) {
            TtsForegroundService.start(this);
            Log.i(TAG, "bench mode: FGS started from Java");
        }

        // Started last, after the listener and bridge exist, so state pushes from the server have
        // a page to reach.
        server.startAsync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms the expiry check each time the screen comes to the front, because onPause
        // removed the pending one.
        checkExhibitionExpiry();
        // 期限切れ表示中でなければ前面時のプロファイルを採る
        if (!showingExpiry) CoreProfile.sample(this, CoreProfile.TOP_APP);
    }

    @Override
    protected void onPause() {
        // 期限チェックのポストを残さない
        getWindow().getDecorView().removeCallbacks(checkExpiry);
        super.onPause();
    }

    private void checkExhibitionExpiry() {
        // Stops re-entry once the notice is up, which also ends the chain of posted checks.
        if (showingExpiry) return;
        final long now = System.currentTimeMillis();
        if (ExhibitionExpiry.isExpired(EXHIBITION_EXPIRY_MILLIS, now)) {
            showExhibitionExpiry();
            return;
        }
        // 画面が開いたままでも最長1分ごとに期限を確認する
        final long remaining = EXHIBITION_EXPIRY_MILLIS - now;
        // Waiting min(remaining, 60 s) lands the next check at the deadline when it is closer than
        // a minute; with 25 000 ms left, the check runs after 25 s instead of 60 s.
        getWindow().getDecorView().postDelayed(checkExpiry, Math.min(remaining, 60_000L));
    }

    private void showExhibitionExpiry() {
        // Set first, so checks, resume profiling and picker results are ignored from here on.
        showingExpiry = true;
        if (web != null) {
            closeScreen();
            destroyWebView(web);
            web = null;
        }
        // セッションの中断は別スレッドで行う
        final EngineHost h = host;
        // The host is copied to a final local for the lambda; when onCreate returned early, host
        // is null and no abort is started.
        if (h != null) new Thread(() -> h.abortSession("展示会版の利用期限が終了しました"),
                "exhibition-expiry").start();

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels with the display density, e.g. 24 × 2.0 = 48 px; the detail
        // line uses half of this as its top gap.
        final int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFF6F1E7);
        final TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(0xFF182723);
        title.setTextSize(21);
        title.setText("展示会版の利用期限が終了しました");
        root.addView(title);
        final TextView detail = new TextView(this);
        detail.setGravity(Gravity.CENTER);
        detail.setTextColor(0xFF3D514B);
        detail.setTextSize(15);
        detail.setPadding(0, pad / 2, 0, 0);
        detail.setText("利用期限：" + ExhibitionExpiry.lastDayInJapan(EXHIBITION_EXPIRY_MILLIS) + "（日本時間）");
        root.addView(detail);
        // Replaces whatever content was set, so the notice is the only view left.
        setContentView(root);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Recording stops whenever the screen leaves the foreground; bridge is null if creation
        // stopped at the expiry check.
        if (bridge != null) bridge.stopExhibitionRecording();
        // サービスが動いているときだけ、背面化の少し後にプロファイルを採る
        if (!TtsForegroundService.isRunning()) return;
        final Handler h = new Handler(Looper.getMainLooper());
        // Takes two samples, 3 s and 15 s after backgrounding; each one checks again that the
        // service is running, since it may have stopped in between.
        for (int delayMs : new int[]{3_000, 15_000}) {
            h.postDelayed(() -> {
                if (TtsForegroundService.isRunning())
                    CoreProfile.sample(this, CoreProfile.FOREGROUND);
            }, delayMs);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single granted entry counts as a grant; an empty result array, as on an
        // interrupted request, is reported as denied.
        if (requestCode == REQ_EXHIBITION_MICROPHONE && bridge != null)
            bridge.exhibitionMicrophoneResult(grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Sends the lowercase state name, the message and code with null turned into "", and whether
     * the server knows a model, to the page's onServerState.
     */
    private void pushState(ServerController.State state, String message, String code) {
        JSONObject o = new JSONObject();
        // put cannot fail for these string and boolean values, so the exception is swallowed.
        try {
            o.put("state", state.name().toLowerCase(Locale.US));
            o.put("message", message != null ? message : "");
            o.put("code", code != null ? code : "");
            o.put("hasModel", server.hasKnownModel());
        } catch (JSONException ignored) {
        }
        bridge.callJs("onServerState", o);
    }

    /** ピッカーの結果。モデル取り込み(REQ_PICK_MODEL)とキャラクター画像(REQ_PICK_CHARACTER_IMAGE)を振り分ける。 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After expiry the bridge and page are gone, so picker results are dropped.
        if (showingExpiry) return;
        if (requestCode == REQ_PICK_CHARACTER_IMAGE) {
            // キャンセル時は Uri なしで返す
            Uri img = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            bridge.characterImageResult(img);
            return;
        }
        if (requestCode != REQ_PICK_MODEL || resultCode != RESULT_OK || data == null) return;
        // 複数選択(ClipData)または単一(Uri)を列挙する
        List<Uri> uris = new ArrayList<>();
        // A multi-select returns ClipData, which takes precedence over the single getData Uri.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // No URIs means no import thread is started and no onModelAdded is sent.
        if (uris.isEmpty()) return;
        // 大きなファイルのコピーなので別スレッドで実行し、完了を JS へ通知する
        new Thread(() -> {
            try {
                // Runs the import inside host.maintenance and reports the returned name, or the
                // exception message, through onModelAdded; a null message becomes the text "null"
                // through String.valueOf.
                final String importedName = host.maintenance(() -> importSelection(uris));
                notifyModelAdded(true, importedName, null);
            } catch (Exception e) {
                Log.e(TAG, "model import failed", e);
                notifyModelAdded(false, null, String.valueOf(e.getMessage()));
            }
        }).start();
    }

    // 選んだモデルを取り込み、その名前を返す。ZONOS3-Mini は3ファイルをまとめて取り込む
    private String importSelection(List<Uri> uris) throws IOException {
        // The first pass reads each URI's display name and size; an unreadable URI, a non-model
        // name or a repeated name aborts the whole selection before anything is copied.
        final Map<String, Uri> selected = new HashMap<>();
        final Map<String, Long> sizes = new HashMap<>();
        for (Uri uri : uris) {
            try (Cursor c = getContentResolver().query(uri,
                         new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                         null, null, null)) {
                if (c == null || !c.moveToFirst())
                    throw new IOException("ファイルを開けません");
                final String name = c.getString(0);
                if (name == null || !ModelLibrary.isModelName(name))
                    throw new IOException("GGUFを選んでください");
                if (selected.put(name, uri) != null)
                    throw new IOException("同じ名前が複数あります");
                // A null size column is passed to ModelImport.copy as -1.
                sizes.put(name, c.isNull(1) ? -1L : c.getLong(1));
            }
        }
        final File root = ModelLibrary.importDir(this);
        // Any key works here, because the single-file branch applies only when exactly one name
        // was selected.
        final String first = selected.keySet().iterator().next();
        // A lone file that is neither a bundle member nor a bundle companion is copied straight
        // into the import directory, and the name of the copied file is returned.
        if (selected.size() == 1 && !ZonosBundle.FILES.contains(first)
                && !ZonosBundle.isCompanion(first)) {
            try (InputStream in = getContentResolver().openInputStream(selected.get(first))) {
                return ModelImport.copy(root, first, in, sizes.get(first)).getName();
            }
        }
        // Otherwise the selection must be exactly the bundle's file set: two of the three files,
        // the three plus an extra, or a lone companion all fail here.
        if (selected.size() != ZonosBundle.FILES.size()
                || !selected.keySet().containsAll(ZonosBundle.FILES))
            throw new IOException("Irodoriは1ファイル、ZONOS3-Miniは本体・話者・デコーダーのGGUFを3つ一緒に選んでください");
        final File target = new File(root, ZonosBundle.DIRECTORY);
        // An existing bundle directory is never overwritten.
        if (target.exists()) throw new IOException("ZONOS3-Mini は取り込み済みです");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("モデルの保存先を作れません");
        // Files are first copied into a fresh temporary directory under the cache and then moved
        // into place in one step, so a failed copy leaves no bundle directory behind.
        final File staging = Files.createTempDirectory(
                getCacheDir().toPath(), "zonos-import-").toFile();
        try {
            for (String name : ZonosBundle.FILES) {
                try (InputStream in = getContentResolver().openInputStream(selected.get(name))) {
                    ModelImport.copy(staging, name, in, sizes.get(name));
                }
            }
            Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // Cleanup runs after success too; after the move the staging paths no longer exist,
            // and these deletes just return false.
            for (String name : ZonosBundle.FILES) new File(staging, name).delete();
            staging.delete();
        }
        return "ZONOS3-Mini";
    }

    /**
     * Runs on the import thread and sends ok, with the name on success or the error on failure, to
     * the page's onModelAdded.
     */
    private void notifyModelAdded(boolean ok, String name, String error) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", ok);
            if (name != null) o.put("name", name);
            if (error != null) o.put("error", error);
        } catch (JSONException ignored) {
        }
        bridge.callJs("onModelAdded", o);
    }

    @Override
    protected void onDestroy() {
        // Releases the listener and bridge even when web was already destroyed by a render crash
        // or by the expiry notice.
        closeScreen();
        if (web != null) {
            destroyWebView(web);
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Detaches the view from its parent and removes the Android interface before destroy(), so the
     * view is out of the hierarchy when it is destroyed.
     */
    private void destroyWebView(WebView target) {
        ViewParent p = target.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(target);
        target.removeJavascriptInterface("Android");
        target.destroy();
    }

    /**
     * The null checks let this run on every teardown path, including after an early return in
     * onCreate.
     */
    private void closeScreen() {
        if (host != null) host.removeServerListener(serverListener);
        if (bridge != null) bridge.close();
    }

    @Override
    public void onBackPressed() {
        // The page's window.onAppBack decides; only a script result of exactly "true" keeps the
        // activity open, so a missing handler, false or a script error finishes it.
        if (web != null) {
            // 戻る操作を JS に任せ、JS が処理しなければ終了する
            web.evaluateJavascript("Boolean(window.onAppBack && window.onAppBack())",
                    result -> { if (!"true".equals(result)) finish(); });
            return;
        }
        // Without a WebView, as on the expiry notice, default back handling applies.
        super.onBackPressed();
    }

    /**
     * A single stored method reference with Listener's (state, message, code) shape, so
     * removeServerListener matches the instance that was added.
     */
    private final ServerController.Listener serverListener = this::pushState;

}
