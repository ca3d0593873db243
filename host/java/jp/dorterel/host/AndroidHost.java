package jp.dorterel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import jp.dorterel.app.TtsForegroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * HOST SIDE, not the app: what Android itself would give the app when it runs under Robolectric.
 * The engine folder (nativeLibraryDir = stubs/), a MediaStore provider that writes files, a
 * documents provider serving picked local files, a microphone fed in real time, the foreground
 * service started and stopped as asked, and a record of every script the app runs in its WebView.
 * Shared by the start (Start) and the tests.
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    /** Every script the app evaluated in its WebView, in order. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();
    /** Called with each script as it is evaluated (the start prints them). */
    public static volatile Consumer<String> scriptSink = s -> { };
    /** The answer a page would give to scripts with a result callback (window.onAppBack). */
    public static volatile String scriptAnswer = "false";

    public static File stubs() {
        return new File(System.getProperty("dorterel.stubs", "stubs")).getAbsoluteFile();
    }

    /** Where MediaStore rows become files (RELATIVE_PATH below this folder). */
    public static volatile File mediaRoot;

    /** WebView whose evaluated scripts are recorded. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            scriptSink.accept(script);
            super.evaluateJavascript(script, null);
            if (callback != null) callback.onReceiveValue(scriptAnswer);
        }
    }

    /** Sets up what must be in place before MainActivity is created. */
    public static void prepare(File media) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = stubs().getPath();
        // The device's shared storage, which Environment.isExternalStorageManager() looks at.
        ShadowEnvironment.addExternalDir("emulated");
        mediaRoot = media;
        Robolectric.setupContentProvider(Media.class, "media");
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        ShadowAudioRecord.setSource(new Microphone());
        Microphone.delivered = 0;
        scripts.clear();
    }

    /** The events the app pushed with callJs: "name json" for each window.name(json) call. */
    public static String event(String script) {
        int and = script.indexOf(" && window.");
        if (!script.startsWith("window.") || and < 0) return null;
        String name = script.substring(7, and);
        String call = script.substring(and + 11 + name.length());
        return name + " " + call.substring(1, call.length() - 1);
    }

    private static ServiceController<TtsForegroundService> service;

    /** Starts and stops TtsForegroundService as Android does on the app's requests. */
    public static void pumpServices() {
        var shadow = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(TtsForegroundService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = shadow.getNextStoppedService()) != null; ) stopService();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopService();
    }

    private static void stopService() {
        if (service == null) return;
        service.destroy();
        service = null;
    }

    /** Runs the main looper, moving the fake clock by the given time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pumpServices();
    }

    /** A GET request as the WebView makes it, with an optional Range header. */
    public static WebResourceRequest request(String url, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range.replaceFirst("(?i)^Range:\\s*", ""));
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** A content URI for a local file, as the document picker would hand it. */
    public static Uri picked(File file) {
        PickedFiles.files.put(file.getAbsolutePath(), file);
        return new Uri.Builder().scheme("content").authority(PickedFiles.AUTHORITY)
                .path(file.getAbsolutePath()).build();
    }

    /** A provider that answers only what a subclass overrides. */
    abstract static class FileProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** MediaStore stand-in: an inserted row is a file under mediaRoot/RELATIVE_PATH. */
    public static class Media extends FileProvider {
        private final Map<String, File> rows = new ConcurrentHashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File dir = new File(mediaRoot, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            String id = String.valueOf(rows.size() + 1);
            rows.put(id, file);
            return uri.buildUpon().appendPath(id).build();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = rows.get(uri.getLastPathSegment());
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

    }

    /** Documents stand-in: serves picked local files with DISPLAY_NAME and SIZE. */
    public static class PickedFiles extends FileProvider {
        static final String AUTHORITY = "jp.dorterel.host.picked";
        static final Map<String, File> files = new ConcurrentHashMap<>();

        private static File file(Uri uri) throws FileNotFoundException {
            File f = files.get(uri.getPath());
            if (f == null || !f.isFile()) throw new FileNotFoundException(uri.toString());
            return f;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            try {
                File f = file(uri);
                MatrixCursor c = new MatrixCursor(projection);
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? f.getName()
                            : OpenableColumns.SIZE.equals(projection[i]) ? (Object) f.length() : null;
                c.addRow(row);
                return c;
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

    }

    /**
     * Microphone stand-in: delivers PCM16 at the rate real time allows, from the WAV named by
     * {@link #input} (its data chunk, looped) or silence.
     */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        public static volatile File input;
        /** Bytes this microphone has handed to the app so far. */
        public static volatile long delivered;
        public static final int BYTES_PER_SECOND = 44100 * 2;
        private byte[] pcm;
        private long position;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(Math.max(1, size * 1000L / BYTES_PER_SECOND));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (pcm == null) pcm = load();
            for (int i = 0; i < size; i++)
                data[offset + i] = pcm.length == 0 ? 0 : pcm[(int) (position++ % pcm.length)];
            delivered += size;
            return size;
        }

        private static byte[] load() {
            File f = input;
            if (f == null) return new byte[0];
            try {
                byte[] all = Files.readAllBytes(f.toPath());
                int at = new String(all, "ISO-8859-1").indexOf("data");
                byte[] out = new byte[(all.length - at - 8) & ~1];
                System.arraycopy(all, at + 8, out, 0, out.length);
                return out;
            } catch (IOException | RuntimeException e) {
                return new byte[0];
            }
        }
    }
}
