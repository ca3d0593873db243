/*
 * Drives MainActivity under Robolectric as an interactive console session. The JUnit method run()
 * prepares the host, builds the activity, then spins the main looper in a loop while two daemon
 * threads read standard input and carry out each line as a command. Commands that touch the
 * activity are queued on onMain, and the command thread blocks until the loop has run them. Bridge
 * calls and URL loads run directly on the command thread, as page calls in a real WebView would.
 * Events the app pushes through scripts are collected in events for until to scan; quitting ends
 * the loop, then the activity and the engine server are shut down.
 */
package jp.dorterel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.dorterel.app.EngineHost;
import jp.dorterel.app.MainActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * HOST SIDE, not the app: the start. Runs MainActivity under Robolectric the way a device would
 * (engine stand-in from stubs/, app files kept in one folder between starts), keeps the main
 * looper and the fake clock moving with real time, prints every event the app pushes to its page
 * ("> name json") and the app's log, and reads page calls from standard input, one a line:
 * {@code <bridgeMethod> <JSON args...>}, called off the main thread as a WebView would, printing
 * what they return ("< json"). Host commands: see {@link #HELP}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.RecordingWebView.class)
public class Start {
    /**
     * Printed once at start and again whenever a line names no known command and there is no page
     * bridge to send it to.
     */
    static final String HELP = "host commands: back [true|false] | quit | wait <ms>"
            + " | until <text> [seconds] | clock <minutes> | open <url> <file> [Range header]"
            + " | pick [file...] | permit yes|no | mic <wav>|silence | screen off|on";

    /**
     * Runs only the run test through JUnitCore, so the Robolectric runner sets up the Android
     * environment first; the exit status is 0 when the test passes and 1 when it fails.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Request.method(Start.class, "run")).wasSuccessful() ? 0 : 1);
    }

    /**
     * Work handed from the command thread to the thread running the main loop; the loop takes at
     * most one item per turn.
     */
    private final BlockingQueue<Runnable> onMain = new LinkedBlockingQueue<>();
    /**
     * Each entry has the form "name json". The list is locked on itself because the script sink
     * adds entries on the main thread while until reads them on the command thread.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Index of the first event that until has not consumed yet. A match moves it past the matching
     * event, so waiting twice for the same text needs two separate events.
     */
    private int untilCursor;
    /**
     * Written by the command thread and read by both the main loop and the command loop, hence
     * volatile.
     */
    private volatile boolean quit;
    /**
     * True while the activity is paused and stopped; shutdown reads it so an already stopped
     * activity is not paused a second time.
     */
    private boolean screenOff;
    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to standard output, where it is mixed with the event and
        // reply lines.
        ShadowLog.stream = System.out;
        // Folder set by the dorterel.data system property, or .appdata under the working directory
        // when the property is not set.
        File data = new File(System.getProperty("dorterel.data", ".appdata")).getAbsoluteFile();
        // Must happen before the activity is built, so the app's first file and preference access
        // already goes to the kept folders.
        keepAppData(data);
        AndroidHost.prepare(new File(data, "media"));
        // Keeps only scripts in the callJs form. For example "window.onJob &&
        // window.onJob({"id":"a"})" becomes the event "onJob {"id":"a"}"; any other script yields
        // null and is skipped.
        AndroidHost.scriptSink = script -> {
            String event = AndroidHost.event(script);
            if (event == null) return;
            synchronized (events) {
                events.add(event);
            }
            System.out.println("> " + event);
        };
        System.out.println("app data: " + data + "   (" + HELP + ")");
        // setup() takes the activity through creation to resumed and visible before any command is
        // read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // When the activity shows something other than a WebView, its text is printed so the
        // session shows what appeared instead of the page.
        printExpiryScreen();

        // Filled by the reader thread. At end of input or on a read error it adds "quit", so
        // closing standard input ends the session.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "host-stdin");
        // Daemon threads, so a reader still blocked on standard input does not keep the JVM
        // running after run() returns.
        reader.setDaemon(true);
        reader.start();
        // Every command runs here, off the main thread. An exception from one line, such as a
        // missing argument, is printed with "! " and the next line is still read.
        Thread commands = new Thread(() -> {
            while (!quit) {
                try {
                    command(lines.take().trim());
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
            }
        }, "JavaBridge");
        commands.setDaemon(true);
        commands.start();

        // Each turn waits up to 20 ms for one queued task, then moves the fake clock by the real
        // time since the previous turn. For example, a 20 ms poll plus 5 ms of work gives
        // idle(25), so app timers fire close to wall-clock time and service start and stop
        // requests are handled each turn.
        long last = System.currentTimeMillis();
        while (!quit) {
            Runnable r = onMain.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (r != null) r.run();
            long now = System.currentTimeMillis();
            AndroidHost.idle(now - last);
            last = now;
        }
        // With the screen off the activity is already paused and stopped, so only destroy is left;
        // idle(0) then lets work posted during destruction, including service stops, be handled
        // before the engine server is shut down.
        if (!screenOff) controller.pause().stop();
        controller.destroy();
        AndroidHost.idle(0);
        EngineHost.get(RuntimeEnvironment.getApplication()).server.shutdown();
    }

    /** The app's files and settings live in data/, kept between starts as on a device. */
    private static void keepAppData(File data) throws Exception {
        // For "files" and "shared_prefs", the folder Robolectric gives the app is replaced by a
        // symbolic link to data/<name>, so whatever the app writes outlives this run. Files.delete
        // requires the replaced folder to be empty.
        File dataDir = RuntimeEnvironment.getApplication().getDataDir();
        for (String name : new String[]{"files", "shared_prefs"}) {
            File kept = new File(data, name);
            kept.mkdirs();
            File link = new File(dataDir, name);
            if (link.isDirectory()) Files.delete(link.toPath());
            Files.createSymbolicLink(link.toPath(), kept.toPath());
        }
    }

    /**
     * Collects the text of every TextView below the content view, each preceded by a space, but
     * only when webView() finds no WebView.
     */
    private void printExpiryScreen() {
        View content = controller.get().findViewById(android.R.id.content);
        if (webView() != null) return;
        StringBuilder text = new StringBuilder();
        collectText(content, text);
        System.out.println("screen:" + text);
    }

    /**
     * Walks the view tree depth-first, so text comes out in child order.
     */
    private static void collectText(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(" ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Only the first child of the content view is checked; the page counts as shown only when that
     * child is a WebView.
     */
    private WebView webView() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        View child = content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
        return child instanceof WebView ? (WebView) child : null;
    }

    /**
     * Blocks the calling thread until the main loop has run r, so it must never be called from the
     * loop thread itself. done is locked before the task is queued, and wait() releases that lock,
     * so the task cannot notify before the caller waits. The finally wakes the caller even when r
     * throws; the exception itself surfaces on the loop thread.
     */
    private void onMainThread(Runnable r) throws InterruptedException {
        Object done = new Object();
        synchronized (done) {
            onMain.add(() -> {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        done.notifyAll();
                    }
                }
            });
            done.wait();
        }
    }

    private void command(String line) throws Exception {
        // Blank lines and lines starting with # are skipped, so scripted input can carry comments.
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "quit":
                quit = true;
                return;
            case "wait":
                // Sleeps only the command thread; the main loop and the fake clock keep moving
                // meanwhile.
                Thread.sleep(Long.parseLong(words[1]));
                return;
            case "until":
                // Only the second word is searched for, and the wait lasts 120 seconds unless a
                // third word gives another number of seconds.
                until(words[1], words.length > 2 ? Long.parseLong(words[2]) : 120);
                return;
            case "clock":
                // Jumps the fake clock on the main thread; for example "clock 5" runs
                // idle(300000).
                onMainThread(() -> AndroidHost.idle(Long.parseLong(words[1]) * 60_000L));
                System.out.println("clock moved " + words[1] + " min");
                return;
            case "back":
                // The word after "back" becomes what the page's result callback receives, so "back
                // true" simulates a page that handled the press. When the activity finishes
                // instead, the session ends as it would on a device.
                AndroidHost.scriptAnswer = words.length > 1 ? words[1] : "false";
                onMainThread(() -> controller.get().onBackPressed());
                System.out.println("back: " + (controller.get().isFinishing() ? "finished" : "handled by page"));
                if (controller.get().isFinishing()) quit = true;
                return;
            case "open":
                // The Range text is the rest of the line from the fourth word on, so it may
                // contain spaces; "open u out.bin Range: bytes=0-99" passes "Range: bytes=0-99",
                // and AndroidHost.request strips the "Range:" prefix.
                open(words[1], new File(words[2]), words.length > 3 ? line.substring(line.indexOf(words[3])) : null);
                return;
            case "pick":
                pick(words);
                return;
            case "permit":
                permit("yes".equals(words[1]));
                return;
            case "screen":
                screen("off".equals(words[1]));
                return;
            case "mic":
                // "mic silence" clears the host microphone's input file; any other word is taken
                // as the path of a WAV file.
                AndroidHost.Microphone.input = "silence".equals(words[1]) ? null : new File(words[1]);
                System.out.println("microphone: " + words[1]);
                return;
            default:
                callBridge(line, words[0]);
        }
    }

    private void until(String text, long seconds) throws InterruptedException {
        // Deadline in wall-clock time, not fake-clock time; the list is checked every 50 ms until
        // then.
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (events) {
                for (int i = untilCursor; i < events.size(); i++) {
                    if (events.get(i).contains(text)) {
                        untilCursor = i + 1;
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        // On timeout untilCursor is left unchanged, so events that arrived meanwhile stay
        // available to the next until.
        System.out.println("! until: no event with " + text + " in " + seconds + " s");
    }

    /** Calls a @JavascriptInterface method of the "Android" object, as the page would. */
    private void callBridge(String line, String name) throws Exception {
        WebView web = webView();
        // The object the activity registered on its WebView under the name "Android"; without a
        // WebView or that object, nothing is called.
        Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface("Android");
        if (bridge == null) {
            System.out.println("! no page bridge (" + HELP + ")");
            return;
        }
        // Arguments are JSON values separated by whitespace after the method name; nextClean
        // returning 0 marks the end of the line. For example "preview "s" 42 8 "m"" yields four
        // values.
        JSONTokener tokens = new JSONTokener(line.substring(name.length()));
        List<Object> values = new ArrayList<>();
        while (tokens.more()) {
            if (tokens.nextClean() == 0) break;
            tokens.back();
            values.add(tokens.nextValue());
        }
        // The first public method with that name, that argument count and the JavascriptInterface
        // annotation is used, so overloads are told apart only by their number of parameters.
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != values.size()
                    || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] args = new Object[values.size()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                Object v = values.get(i);
                // JSON null becomes a Java null; objects and arrays reach String parameters as
                // their JSON text. Numbers are narrowed to the parameter type, so 42 and 8 in the
                // preview example become long 42 and int 8, and any other parameter type gets a
                // double.
                if (types[i] == String.class) args[i] = v == JSONObject.NULL ? null : v.toString();
                else if (types[i] == boolean.class) args[i] = v;
                else if (types[i] == int.class) args[i] = ((Number) v).intValue();
                else if (types[i] == long.class) args[i] = ((Number) v).longValue();
                else args[i] = ((Number) v).doubleValue();
            }
            // Prints whatever the bridge method returns, normally its JSON reply string.
            System.out.println("< " + m.invoke(bridge, args));
            return;
        }
        System.out.println("! no Android." + name + " with " + values.size() + " argument(s)");
    }

    /** Loads a URL through the activity's WebViewClient, as the WebView would. */
    private void open(String url, File out, String range) throws Exception {
        WebView web = webView();
        // Goes through the activity's WebViewClient; a null response means the app leaves the URL
        // to the network.
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, AndroidHost.request(url, range));
        if (r == null) {
            System.out.println("open: not served by the app (would load from the network)");
            return;
        }
        long bytes = 0;
        try (InputStream in = r.getData(); OutputStream o = new FileOutputStream(out)) {
            // A response without a body writes an empty file and reports 0 bytes.
            if (in != null) bytes = in.transferTo(o);
        }
        System.out.println("open: " + r.getStatusCode() + " " + r.getReasonPhrase() + " " + r.getMimeType()
                + " " + r.getResponseHeaders() + " -> " + out + " (" + bytes + " bytes)");
    }

    /** Answers the pending picker with the given local files (none: cancelled). */
    private void pick(String[] words) throws InterruptedException {
        // idle(0) first runs a startActivityForResult the bridge posted to the main thread. No
        // file names cancel the picker, one file is returned as the intent's data, and two or more
        // are returned as ClipData whose first item is the first file; every file is registered
        // with AndroidHost.picked so its content URI can be opened.
        onMainThread(() -> {
            AndroidHost.idle(0);
            ShadowActivity shadow = shadowOf(controller.get());
            ShadowActivity.IntentForResult pending = shadow.getNextStartedActivityForResult();
            if (pending == null) {
                System.out.println("! no picker is open");
                return;
            }
            if (words.length == 1) {
                shadow.receiveResult(pending.intent, Activity.RESULT_CANCELED, null);
                System.out.println("pick: cancelled");
                return;
            }
            Intent data = new Intent();
            Uri first = AndroidHost.picked(new File(words[1]).getAbsoluteFile());
            if (words.length == 2) {
                data.setData(first);
            } else {
                ClipData clip = ClipData.newRawUri("picked", first);
                for (int i = 2; i < words.length; i++)
                    clip.addItem(new ClipData.Item(AndroidHost.picked(new File(words[i]).getAbsoluteFile())));
                data.setClipData(clip);
            }
            shadow.receiveResult(pending.intent, Activity.RESULT_OK, data);
            System.out.println("pick: " + (words.length - 1) + " file(s)");
        });
    }

    /**
     * Answers the pending permission request as Android does: the REQUEST_PERMISSIONS activity
     * that the request started returns its result to the activity, which clears the pending
     * request and calls onRequestPermissionsResult.
     */
    private void permit(boolean yes) throws InterruptedException {
        // The pending request is only peeked first, so an open picker stays queued when no
        // permission request is waiting; only then is it taken. The permissions are granted in the
        // application shadow before the result is delivered, and the second idle(0) lets the app
        // act on the answer before the reply is printed.
        onMainThread(() -> {
            AndroidHost.idle(0);
            ShadowActivity shadow = shadowOf(controller.get());
            ShadowActivity.IntentForResult pending = shadow.peekNextStartedActivityForResult();
            if (pending == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(pending.intent.getAction())) {
                System.out.println("! no permission request");
                return;
            }
            shadow.getNextStartedActivityForResult();
            String[] names = shadow.getLastRequestedPermission().requestedPermissions;
            if (yes) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            int[] grants = new int[names.length];
            java.util.Arrays.fill(grants, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
            shadow.receiveResult(pending.intent, Activity.RESULT_OK, result);
            AndroidHost.idle(0);
            System.out.println("permit: " + (yes ? "granted" : "denied"));
        });
    }

    /** Turns the screen off (activity paused and stopped) or on (restarted, started, resumed). */
    private void screen(boolean off) throws InterruptedException {
        // Asking for the state the screen is already in changes nothing and only prints it.
        onMainThread(() -> {
            if (off != screenOff) {
                if (off) controller.pause().stop();
                else controller.restart().resume();
                screenOff = off;
                AndroidHost.idle(0);
            }
            System.out.println("screen: " + (off ? "off" : "on"));
        });
    }
}
