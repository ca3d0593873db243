/*
 * Holds the name of the app's private SharedPreferences file and its keys, a getter for that file,
 * and debug lookups that take a context and key but return the fallback they are given.
 */
package jp.dorterel.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 端末ローカルの設定置き場(SharedPreferences 名 {@code dorterel})。
 */
public final class Prefs {
    public static final String NAME = "dorterel";

    public static final String KEY_BACKEND = "backend";
    public static final String KEY_BENCH_FGS = "benchFgs";
    public static final String KEY_FORK_MAIN = "forkMain";
    public static final String KEY_IDLE_STOP_SEC = "idleStopSec";
    public static final String KEY_IMAGE_PICK = "characterImagePick";
    public static final String KEY_MEM_SAVER = "memSaver";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_MODEL_PATH = "modelPath";
    public static final String KEY_PRELOAD_AFFINITY = "preloadAffinity";
    public static final String KEY_RANDOM_FAVORITE = "randomVoiceFavorite";
    public static final String KEY_THREADS = "threads";
    public static final String KEY_TUNE_SUMMARY = "tuneSummary";
    public static final String KEY_WORKSPACE = "workspace";
    public static final String KEY_WORKSPACE_LEGACY = "workspaceBeforeCharacters";

    /**
     * Every caller gets the same private file named NAME, so all the keys above share one
     * namespace.
     */
    public static SharedPreferences of(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // デバッグ用の設定。この版では常に既定値を返す
    public static boolean debugBool(Context ctx, String key, boolean fallback) {
        // Neither ctx nor key is read, so the result equals the fallback for any key; e.g.
        // debugBool(ctx, KEY_BENCH_FGS, false) is false.
        return fallback;
    }

    public static int debugInt(Context ctx, String key, int fallback) {
        return fallback;
    }

    public static String debugString(Context ctx, String key, String fallback) {
        return fallback;
    }

    /**
     * Private constructor, since the class has only static members.
     */
    private Prefs() {
    }
}
