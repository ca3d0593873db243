/*
 * Builds and holds, once per process, the engine server controller, its local client, the voice
 * store, the synthesis jobs and the dialogue and reading queues, and wires them together at
 * construction. Synthesis jobs reach the server and client only through an adapter, which first
 * prepares a speaker embedding when cloning. Server state changes fan out to any number of
 * registered listeners. maintenance and abortSession coordinate the shared session lock, the
 * queues and an optional tuner abort callback.
 */
package jp.dorterel.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.dorterel.app.model.ModelLibrary;
import jp.dorterel.app.model.ZonosBundle;
import jp.dorterel.app.server.EngineClient;
import jp.dorterel.app.server.ServerController;
import jp.dorterel.app.store.MediaFiles;
import jp.dorterel.app.synth.DialogueQueue;
import jp.dorterel.app.synth.EngineSession;
import jp.dorterel.app.synth.ReadingQueue;
import jp.dorterel.app.synth.SpeechRequest;
import jp.dorterel.app.synth.SynthesisJobs;
import jp.dorterel.app.voice.SpeakerEmbeddings;
import jp.dorterel.app.voice.VoicePreviews;
import jp.dorterel.app.voice.VoiceStore;

/**
 * プロセス内の実体を 1 つ持つ。
 */
public final class EngineHost {

    private static final String TAG = "EngineHost";

    private static EngineHost instance;

    /**
     * Synchronized lazy creation keeps a single instance even when first calls happen
     * concurrently, and only the application context is stored.
     */
    public synchronized static EngineHost get(Context c) {
        if (instance == null) {
            instance = new EngineHost(c.getApplicationContext());
        }
        return instance;
    }

    public final Context app;
    public final ServerController server;
    public final EngineClient client;
    public final EngineSession session;
    public final VoiceStore voices;
    private final SpeakerEmbeddings embeddings;
    public final SynthesisJobs jobs;
    public final VoicePreviews previews;
    public final DialogueQueue dialogue;
    public final ReadingQueue reading;
    /**
     * Separate owner tokens let the dialogue and reading queues each hold and release the
     * foreground service independently.
     */
    private final Object dialogueForegroundOwner = new Object();
    private final Object readingForegroundOwner = new Object();
    /**
     * Each queue and the job worker get their own single daemon thread, so work on one executor
     * runs in submission order and these threads do not keep the process alive.
     */
    private final ExecutorService dialogueWorker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "dialogue-queue");
        thread.setDaemon(true);
        return thread;
    });
    private final ExecutorService readingWorker = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "reading-queue");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Copy-on-write lets listeners be added or removed from other threads while a state change is
     * being delivered.
     */
    private final CopyOnWriteArrayList<ServerController.Listener> serverListeners =
            new CopyOnWriteArrayList<>();

    private volatile Runnable tunerAbort;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(job -> {
        Thread t = new Thread(job, "tts-job");
        t.setDaemon(true);
        return t;
    });

    private EngineHost(Context app) {
        this.app = app;
        this.server = new ServerController(app);
        this.client = EngineClient.local(ServerController.PORT);
        this.session = EngineSession.forApp(app, server);
        this.voices = new VoiceStore(app);
        // Stored voices are migrated before SpeakerEmbeddings is built on the same store.
        this.voices.migrate();
        this.embeddings = new SpeakerEmbeddings(app, voices);
        this.jobs = new SynthesisJobs(app.getFilesDir(), new SynthesisJobs.Engine() {
            @Override
            public boolean startAndWait() {
                return server.startAndWait();
            }

            @Override
            public String failureMessage() {
                return server.stateMessage();
            }

            @Override
            public String stateCode() {
                return server.stateCode();
            }

            @Override
            public byte[] speech(SpeechRequest request, BooleanSupplier cancelled)
                    throws IOException {
                return speech(request, cancelled, null);
            }

            @Override
            public byte[] speech(SpeechRequest request,
                                 BooleanSupplier cancelled,
                                 Consumer<String> observer) throws IOException {
                File model = server.activeModelFile();
                File embedding = null;
                // クローンでは参照音声から話者埋め込みを用意して一緒に渡す。
                if ("clon".equals(request.task) && request.voiceRef != null
                        && ZonosBundle.isBackbone(model)) {
                    embedding = embeddings.prepare(new File(request.voiceRef),
                            model, server.getThreads(), cancelled);
                }
                // For any other task, a missing reference or a non-backbone model, the client
                // receives a null embedding.
                return client.speech(request, cancelled, model, embedding, observer);
            }

            @Override
            public void disconnectActive() {
                client.disconnectActive();
            }

            @Override
            public void stop(String reason, String code) {
                server.stop(reason, code);
            }

            @Override
            public File activeModelFile() {
                return server.activeModelFile();
            }

            @Override
            public int threads() {
                return server.getThreads();
            }
        }, session, (p, name) -> MediaFiles.saveWav(app, p, name), worker,
                () -> System.currentTimeMillis(), new Random());
        this.previews = new VoicePreviews(app.getFilesDir(), voices, jobs);
        this.dialogue = new DialogueQueue(app.getFilesDir(), jobs, dialogueWorker,
                () -> TtsForegroundService.holdQueue(app, dialogueForegroundOwner),
                () -> TtsForegroundService.releaseQueue(app, dialogueForegroundOwner));
        this.reading = new ReadingQueue(app.getFilesDir(), jobs, readingWorker,
                () -> TtsForegroundService.holdQueue(app, readingForegroundOwner),
                () -> TtsForegroundService.releaseQueue(app, readingForegroundOwner),
                () -> System.currentTimeMillis());

        // サーバーの状態を登録済みのリスナーすべてへ配る。
        server.setListener((state, message, code) -> {
            // A listener that throws a RuntimeException is logged and skipped, so the remaining
            // listeners still receive the state.
            for (ServerController.Listener l : serverListeners) {
                try {
                    l.onState(state, message, code);
                } catch (RuntimeException e) {
                    Log.w(TAG, "listener failed: " + e.getMessage());
                }
            }
        });

        // Registers abortSession as the foreground service's safety callback, with a message
        // saying the 30-minute limit was reached.
        TtsForegroundService.setSafetyOwner(this, () -> abortSession(
                "30分の上限に達したため処理を中止しました"));
    }

    public void addServerListener(ServerController.Listener l) {
        serverListeners.add(l);
    }

    public void removeServerListener(ServerController.Listener l) {
        serverListeners.remove(l);
    }

    /**
     * 登録された参照音声の話者埋め込みを先に用意する。動作中のモデルがバックボーンで
     * なければ、ライブラリ内の有効なバックボーンを使う。
     */
    public void prepareRegisteredVoice(File reference) {
        // Runs on the same worker executor that was handed to SynthesisJobs. If the active model
        // is not a backbone, the first valid backbone in scan order replaces it, and if none is
        // found the active model is passed unchanged. The cancellation check always returns false.
        worker.execute(() -> {
            File backbone = server.activeModelFile();
            if (!ZonosBundle.isBackbone(backbone)) {
                for (ModelLibrary.Entry e : ModelLibrary.scan(app)) {
                    if (e.valid && ZonosBundle.isBackbone(e.file)) {
                        backbone = e.file;
                        break;
                    }
                }
            }
            embeddings.prepare(reference, backbone, server.getThreads(), () -> false);
        });
    }

    /** セッション中止時に呼ぶチューナーの中止処理を登録する。 */
    public void setTunerAbort(Runnable r) {
        this.tunerAbort = r;
    }

    public void clearTunerAbort(Runnable r) {
        // Clearing only when the caller passes the currently registered runnable stops an older
        // owner from removing a newer registration.
        if (this.tunerAbort == r) {
            this.tunerAbort = null;
        }
    }

    public boolean isBusy() {
        return dialogue.isBusy() || reading.isBusy() || jobs.isBusy() || session.isHeld();
    }

    private final Object maintenanceOwner = new Object();

    /**
     * 保守作業を、生成と**同じ**排他の下で実行する。生成中は拒否する。
     */
    public <T> T maintenance(Callable<T> work) throws Exception {
        // The queues are checked first so the caller gets a message naming dialogue or reading,
        // while any other holder of the session shows up as the failed acquire below.
        if (dialogue.isBusy()) {
            throw new IllegalStateException("台本の生成中は操作できません");
        }
        if (reading.isBusy()) {
            throw new IllegalStateException("読み上げの生成中は操作できません");
        }
        try {
            session.acquire(maintenanceOwner);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("合成中は操作できません");
        }
        try {
            // The finally block releases the session whether work returns or throws, and any
            // exception from work propagates unchanged.
            return work.call();
        } finally {
            session.release(maintenanceOwner);
        }
    }

    /**
     * チューナー、キュー、ジョブ、サーバー、セッションをまとめて中止する。
     */
    public void abortSession(String message) {
        Log.w(TAG, "session aborted: " + message);
        // The field is read once into a local, so a concurrent clearTunerAbort cannot null it
        // between the check and the call, and a failing tuner abort is only logged so the later
        // steps still run.
        Runnable tunerNow = tunerAbort;
        if (tunerNow != null) {
            try {
                tunerNow.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "tuner abort failed", e);
            }
        }
        // Queues are cancelled, then every job is aborted with the message and the server is
        // stopped with the aborted code. The session is aborted last, and a RuntimeException there
        // is logged rather than thrown.
        dialogue.cancel();
        reading.cancel();
        jobs.abortAll(message);
        server.stop(message, ServerController.CODE_ABORTED);
        try {
            session.abort();
        } catch (RuntimeException e) {
            Log.e(TAG, "中止時のFGS解放に失敗しました", e);
        }
    }
}
