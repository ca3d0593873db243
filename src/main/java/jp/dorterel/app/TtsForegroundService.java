/*
 * Keeps the app in the foreground while any holder needs it: a single session flag and a set of
 * queue owners, all static and guarded by one lock. start and holdQueue record a hold and then
 * request the service, while stop and releaseQueue stop it only when no hold remains. onCreate
 * posts the ongoing notification and arms the 30-minute timer. onStartCommand stops the service at
 * once if every hold was dropped before the request arrived, and onDestroy cancels the timer.
 */
package jp.dorterel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * 合成・キュー・調整のあいだアプリを前景サービスとして保つ。
 * セッション(start/stop)かキュー(holdQueue/releaseQueue)のどれかが保持している間は止めない。
 * 動き続けて 30 分経つと安全上限として登録済みの処理(セッション中止)を呼ぶ。
 */
public class TtsForegroundService extends Service {
    private static final String TAG = "TtsFgs";
    private static final String CHANNEL = "tts";
    private static final int NOTIFICATION_ID = 1;
    /**
     * 30 × 60,000 ms = 1,800,000 ms. The timer counts from onCreate, so later start requests to a
     * running service do not restart it.
     */
    static final long SAFETY_CAP_MS = 30 * 60_000L;

    private static final Object lock = new Object();
    /**
     * Owners are matched by equals and hashCode. Holding the same owner twice counts once, so a
     * single releaseQueue drops it.
     */
    private static final Set<Object> queues = new HashSet<>();
    private static boolean sessionHeld;
    /**
     * This field is volatile because isRunning reads it without the lock from any thread, while
     * onCreate and onDestroy write it.
     */
    private static volatile boolean running;
    private static Runnable safety;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable safetyCap = () -> {
        Runnable r;
        synchronized (lock) {
            r = safety;
        }
        Log.w(TAG, "safety cap reached");
        // 中止はエンジン停止など重い処理を含むのでメインスレッドの外で行う
        if (r != null) new Thread(r, "fgs-safety-cap").start();
    };

    /** セッションが前景サービスを求める。 */
    public static void start(Context c) {
        synchronized (lock) {
            sessionHeld = true;
        }
        launch(c);
    }

    /** セッションの保持を外す。キューが保持していれば動かしたままにする。 */
    public static void stop(Context c) {
        synchronized (lock) {
            sessionHeld = false;
            // A queue still holds the service, so it keeps running. The session flag is already
            // cleared, so the last releaseQueue will stop it.
            if (!queues.isEmpty()) return;
        }
        c.stopService(new Intent(c, TtsForegroundService.class));
    }

    public static boolean isRunning() {
        return running;
    }

    /** キューが実行中のあいだ、ジョブの合間も前景サービスを保つ。 */
    public static void holdQueue(Context c, Object owner) {
        synchronized (lock) {
            queues.add(owner);
        }
        launch(c);
    }

    public static void releaseQueue(Context c, Object owner) {
        synchronized (lock) {
            // Releasing an owner that was never held returns without stopping. The service stops
            // only once this release empties the set and no session holds.
            if (!queues.remove(owner) || !queues.isEmpty() || sessionHeld) return;
        }
        c.stopService(new Intent(c, TtsForegroundService.class));
    }

    /** 30 分の上限に達したときに呼ぶ処理(owner のセッション中止)を登録する。 */
    public static void setSafetyOwner(EngineHost owner, Runnable onCap) {
        synchronized (lock) {
            safety = onCap;
        }
    }

    private static void launch(Context c) {
        c.startForegroundService(new Intent(c, TtsForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "音声合成",
                NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Dorterel")
                .setContentText("音声を生成しています")
                .setOngoing(true)
                .build();
        // The service promotes itself here, right after startForegroundService, so it gets the
        // ongoing notification.
        startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        running = true;
        handler.postDelayed(safetyCap, SAFETY_CAP_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lock) {
            // 起動要求が届く前に保持がすべて外れていれば、すぐに止める
            if (sessionHeld || !queues.isEmpty()) return START_NOT_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending cap keeps a destroyed instance from aborting a session later.
        handler.removeCallbacks(safetyCap);
        running = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
