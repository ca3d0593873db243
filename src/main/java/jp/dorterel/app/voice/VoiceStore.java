/*
 * Keeps a JSON ledger of reference voice recordings in voices.json under the app files directory.
 * The ledger is loaded lazily into the cached root and replaced only when a write succeeds. Each
 * mutating method copies the cached ledger, edits the copy and passes it to save, so a failed
 * write leaves the in-memory ledger unchanged. New recordings usually go through reserve, which
 * claims an id and an empty refs WAV, and then add, which registers them; migrate imports unlisted
 * WAV files as entries. Deletion commits the ledger, with the ids recorded and orphaned paths
 * queued, before removing any files; leftovers are retried by later cleanup or migrate calls.
 */
package jp.dorterel.app.voice;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dorterel.app.io.AtomicFiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音声台帳（voices.json）。
 * 各エントリ: { id, file, label, createdAt, favorite, archived, exportedAt, + 生成メタ }
 * ファイルは getFilesDir() からの相対パスで持つ。
 */
public final class VoiceStore {
    private static final String TAG = "VoiceStore";
    private static final String FILE = "voices.json";
    /**
     * Upper bound on id draws in reserve. A draw is skipped when the id is already in the ledger,
     * was deleted, or its WAV file already exists.
     */
    private static final int MAX_ID_ATTEMPTS = 16;
    /** ラベルの最大文字数 */
    public static final int LABEL_MAX = 20;

    private final Context ctx;
    /**
     * Source of candidate ids for reserve. The public constructor uses newId; the package-private
     * constructor accepts another generator.
     */
    private final Supplier<String> ids;
    /**
     * Cached ledger, null until root() first loads it. After that, only save replaces it, and only
     * after a successful write.
     */
    private JSONObject root;
    /**
     * Name of the quarantined copy of a corrupt ledger, set when root() rebuilds the ledger and
     * reported by recoveryNotice; otherwise null.
     */
    private String recoveredFrom;

    public VoiceStore(Context ctx) { this(ctx, VoiceStore::newId); }

    VoiceStore(Context ctx, Supplier<String> ids) {
        this.ctx = ctx;
        this.ids = ids;
    }

    private File file() { return new File(ctx.getFilesDir(), FILE); }

    /**
     * A missing file yields an empty ledger. A file that fails to parse, or has no voices array,
     * is moved aside and replaced by an empty ledger in memory. An I/O failure throws without
     * touching the file, and because root stays null the next call tries the load again.
     */
    private synchronized JSONObject root() {
        if (root != null) return root;
        File f = file();
        JSONObject r = null;
        JSONException broken = null;
        if (f.isFile()) {
            try {
                // The buffer is sized from the current file length, and the loop stops when the
                // buffer is full or the stream reports no more data.
                byte[] bytes = new byte[(int) f.length()];
                try (InputStream in = new FileInputStream(f)) {
                    int off = 0;
                    while (off < bytes.length) {
                        int n = in.read(bytes, off, bytes.length - off);
                        if (n <= 0) break;
                        off += n;
                    }
                }
                JSONObject parsed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Valid JSON without a voices array counts as corrupt, so it is quarantined
                // instead of being overwritten by the next save.
                if (parsed.optJSONArray("voices") == null) {
                    throw new JSONException("voices array is missing");
                }
                r = parsed;
            } catch (JSONException e) {
                broken = e;
            } catch (IOException e) {
                // 読めないだけなら触らずそのまま（権限・一時的な失敗）
                throw new IllegalStateException("voices.json を読めません: " + e.getMessage(), e);
            }
        }
        if (r == null) {
            if (broken != null) {
                // 読めない台帳はファイル削除ではなく退避する。
                File backup = quarantine(f);
                recoveredFrom = backup.getName();
                Log.w(TAG, "voices.json が壊れています。" + backup.getName()
                        + " に退避して作り直します: " + broken.getMessage());
            }
            // The rebuilt empty ledger is not written here; it reaches disk with the first
            // successful mutation.
            r = new JSONObject();
            try { r.put("version", 1).put("voices", new JSONArray()); } catch (JSONException ignored) {}
        }
        root = r;
        return root;
    }

    /**
     * Moves the corrupt file to voices.json.broken-<timestamp>, adding -1, -2 and so on up to -99
     * when a name is taken, so an earlier quarantine is not overwritten. Any other move failure,
     * or all 100 names being taken, throws and leaves the corrupt file where it is.
     */
    private static File quarantine(File f) {
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        String ts = stamp.format(new Date());
        for (int i = 0; i < 100; i++) {
            File dest = new File(f.getParentFile(), "voices.json.broken-" + ts + (i == 0 ? "" : "-" + i));
            if (dest.exists()) continue;
            try {
                Files.move(f.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE);
                return dest;
            } catch (FileAlreadyExistsException raced) {
                // 退避先が先に作られた。次の接尾辞で再試行し、既存退避を上書きしない。
            } catch (IOException moveError) {
                throw new IllegalStateException("voices.json が壊れていますが退避できません。既存の目録を保護しました: "
                        + moveError.getMessage(), moveError);
            }
        }
        throw new IllegalStateException("voices.json が壊れていますが退避先を作れません。既存の目録を保護しました");
    }

    /**
     * Returns null unless root() quarantined a corrupt ledger during this instance's lifetime.
     */
    public synchronized String recoveryNotice() {
        return recoveredFrom == null ? null
                : "参照ボイスの目録が壊れていたため " + recoveredFrom + " に退避し、音声ファイルから作り直しました。ラベル・お気に入り・しまった印は復元できません（ラベルはファイル名になります）";
    }

    /**
     * Writes the whole ledger with one-space indentation through AtomicFiles and adopts r as the
     * cache only after the write returns. Any exception is logged and reported as false, so
     * callers keep the previous state.
     */
    private boolean save(JSONObject r) {
        try {
            byte[] bytes = r.toString(1).getBytes("UTF-8");
            AtomicFiles.write(file(), out -> out.write(bytes));
            this.root = r;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "voices.json を書けません: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the live array inside the cache. Callers here only read it; changes go through
     * copies and save.
     */
    private JSONArray voices() { return root().optJSONArray("voices"); }

    /**
     * id で 1 件引く。
     * 防御コピーを返す（台帳は add/set 経由だけで更新する）。
     */
    public synchronized JSONObject byId(String id) {
        // Linear scan in which a null id matches nothing. The result is a copy made by re-parsing
        // the entry's text, so callers cannot alter the cache.
        JSONArray a = voices();
        for (int i = 0; i < a.length(); i++) {
            JSONObject v = a.optJSONObject(i);
            if (v != null && id != null && id.equals(v.optString("id"))) {
                try { return new JSONObject(v.toString()); }
                catch (JSONException unexpected) { throw new IllegalStateException(unexpected); }
            }
        }
        return null;
    }

    /** エントリの音声ファイル絶対パス */
    public File fileOf(JSONObject v) { return new File(ctx.getFilesDir(), v.optString("file")); }

    public static String newId() { return newId(System.currentTimeMillis(), new Random()); }

    /**
     * Builds an id from the minute-precision timestamp, a dash and a hex suffix. 0x1000 +
     * nextInt(0xf000) spans 0x1000 to 0xffff, so the suffix is always four digits; for example,
     * nextInt returning 0x2a gives 102a.
     */
    static String newId(long epochMillis, Random random) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmm", Locale.US);
        return sdf.format(new Date(epochMillis)) + "-" + Integer.toHexString(0x1000 + random.nextInt(0xf000));
    }

    /**
     * 音声ファイル名を予約する。refs/ に空ファイルを作って ID を確保する。
     * 台帳に登録済み・削除済みの ID は使わない。
     */
    public synchronized Reservation reserve() throws IOException {
        File refs = new File(ctx.getFilesDir(), "refs");
        if (!refs.isDirectory() && !refs.mkdirs())
            throw new IOException("保存先を作れません");
        for (int attempt = 0; attempt < MAX_ID_ATTEMPTS; attempt++) {
            String id = ids.get();
            // Ids that are in the ledger or in deletedIds are skipped, so a deleted voice's id,
            // and any of its files still queued for cleanup, are not reused.
            if (byId(id) != null || wasDeleted(id)) continue;
            File wav = new File(refs, id + ".wav");
            // createNewFile claims the name only if it does not exist yet. The empty file is not
            // in the ledger until add registers it; discard removes it otherwise.
            if (wav.createNewFile()) return new Reservation(id, wav);
            // 同名ファイルが既にあれば別の ID で再試行する。
        }
        throw new IOException("保存先の名前を確保できません（衝突が続きました）。元の音声は保持しています");
    }

    public synchronized JSONObject add(String id, String fileName, String label) {
        return add(id, fileName, label, null);
    }

    /** 台帳にエントリを追記して返す（失敗時 null）。extra は引き継ぐ生成メタ */
    public synchronized JSONObject add(String id, String fileName, String label, JSONObject extra) {
        try {
            JSONObject e = new JSONObject();
            if (extra != null) {
                // Only these generation metadata keys are copied, and null or JSON-null values are
                // dropped. id, file, label, createdAt and the flags are not in the list, so extra
                // cannot preset them.
                for (String k : new String[]{"origin", "caption", "profile", "seed", "sample", "model",
                        "originalFile", "originalSeconds", "selectionStart", "selectionEnd", "imageId", "builtin",
                        "presetAge", "presetTone", "characterId", "previewFile", "previewText", "previewJobId",
                        "previewFinishedAt"}) {
                    if (extra.has(k) && !extra.isNull(k)) e.put(k, extra.get(k));
                }
            }
            e.put("id", id).put("file", fileName).put("label", clampLabel(label));
            // createdAt is local time at minute precision, in a different format from the id
            // timestamp.
            e.put("createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date()));
            e.put("favorite", false).put("archived", false).put("exportedAt", JSONObject.NULL);
            // The edit goes into a deep copy made by a text round trip, so the cache changes only
            // if save succeeds. Duplicate ids are not checked here; reserve and scan screen ids
            // before calling add.
            JSONObject ledger = new JSONObject(root().toString());
            JSONArray arr = ledger.getJSONArray("voices");
            arr.put(e);
            return save(ledger) ? new JSONObject(e.toString()) : null;
        } catch (JSONException ex) { return null; }
    }

    /**
     * ラベルを前後の空白を除いて 1〜20 文字にそろえる（空は「名前のない声」）。
     */
    public static String clampLabel(String label) {
        // Length is counted in UTF-16 code units. For example, null or "   " becomes the default
        // name, and a trimmed 25-character label keeps its first 20 units.
        String l = (label == null ? "" : label.trim());
        if (l.isEmpty()) l = "名前のない声";
        return l.length() > LABEL_MAX ? l.substring(0, LABEL_MAX) : l;
    }

    /**
     * 1 件だけ field を書き換えて保存する。
     */
    public synchronized boolean set(String id, String field, Object value) {
        // Changes the first entry with a matching id and returns false if none matches or the
        // write fails. With org.json, a null value removes the field instead of storing it.
        try {
            JSONObject ledger = new JSONObject(root().toString());
            JSONArray arr = ledger.getJSONArray("voices");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject v = arr.getJSONObject(i);
                if (!v.optString("id").equals(id)) continue;
                v.put(field, value);
                return save(ledger);
            }
            return false;
        } catch (JSONException ex) { return false; }
    }

    /** ラベルと（任意で）画像 id を書き換える。imageId が非空なら差替え、null/空なら外す */
    public synchronized boolean updateProfile(String id, String label, String imageId) {
        return updateProfile(id, label, imageId, null);
    }

    /** profile が非 null なら先頭 4000 文字で書き換える（null は未変更） */
    public synchronized boolean updateProfile(String id, String label, String imageId, String profile) {
        // The label is always re-clamped, so a null label becomes the default name. For example, a
        // 4500-character profile keeps its first 4000 characters. A missing id falls through to
        // return false.
        try {
            JSONObject ledger = new JSONObject(root().toString());
            JSONArray arr = ledger.getJSONArray("voices");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject v = arr.getJSONObject(i);
                if (!v.optString("id").equals(id)) continue;
                v.put("label", clampLabel(label));
                if (profile != null)
                    v.put("profile", profile.substring(0, Math.min(profile.length(), 4000)));
                if (imageId != null && !imageId.isEmpty()) v.put("imageId", imageId);
                else v.remove("imageId");
                return save(ledger);
            }
        } catch (JSONException ignored) {}
        return false;
    }

    /**
     * An entry without previewFinishedAt reads as 0. An equal timestamp overwrites, and an entry
     * with a later timestamp is kept and reported as success, so a late-finishing older job does
     * not replace a newer preview.
     */
    public boolean setPreview(String id, String file, String text,
                              String jobId, long finishedAtMillis) {
        synchronized (this) {
            try {
                JSONObject ledger = new JSONObject(root().toString());
                JSONArray arr = ledger.getJSONArray("voices");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject v = arr.getJSONObject(i);
                    if (!v.optString("id").equals(id)) continue;
                    if (v.optLong("previewFinishedAt") > finishedAtMillis) return true; // より新しい試聴を優先
                    v.put("previewFile", file).put("previewText", text).put("previewJobId", jobId)
                            .put("previewFinishedAt", finishedAtMillis);
                    return save(ledger);
                }
                return false;
            } catch (JSONException e) { return false; }
        }
    }

    /** 削除済み id か */
    public boolean wasDeleted(String id) {
        synchronized (this) {
            // deletedIds is appended to only by deleteMany, and nothing in this class removes ids
            // from it.
            JSONArray a = root().optJSONArray("deletedIds");
            if (a == null) return false;
            for (int i = 0; i < a.length(); i++) if (id.equals(a.optString(i))) return true;
            return false;
        }
    }

    /** 台帳に登録済みの WAV なら保存名を返す。voice-selections/ 側のファイルなら接頭辞を付ける。 */
    public String registeredReadingPath(File wav) throws IOException {
        synchronized (this) {
            // For an entry stored as refs/abc.wav, the file itself returns refs/abc.wav and
            // files/voice-selections/refs/abc.wav returns voice-selections/refs/abc.wav.
            JSONObject voice = registeredReadingVoice(wav);
            if (voice == null) return null;
            String storedFile = voice.optString("file");
            boolean directFile = wav.getCanonicalFile()
                    .equals(fileOf(voice).getCanonicalFile());
            return directFile ? storedFile : "voice-selections/" + storedFile;
        }
    }

    /**
     * 選ばれた WAV が台帳の直接ファイルまたは voice-selections/ 側の同名ファイルなら
     * その台帳行を返す。
     */
    public JSONObject registeredReadingVoice(File wav) throws IOException {
        synchronized (this) {
            // Both sides are compared as canonical paths, so different spellings of the same file
            // match. Entries whose direct file is missing are skipped even when the selection copy
            // exists, and the match is returned as a fresh copy through byId.
            File uiWav = wav.getCanonicalFile();
            JSONArray arr = voices();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject voice = arr.optJSONObject(i);
                if (voice == null) continue;
                String storedFile = voice.optString("file");
                if (storedFile.isEmpty()) continue;
                File direct = fileOf(voice);
                if (!direct.isFile()) continue;
                String selectionFile = "voice-selections/" + storedFile;
                File selection = new File(ctx.getFilesDir(), selectionFile);
                if (uiWav.equals(direct.getCanonicalFile()) || uiWav.equals(selection.getCanonicalFile()))
                    return byId(voice.optString("id"));
            }
            return null;
        }
    }

    /** 台帳の行が所有するファイル（音声・原本・試聴・埋め込みキャッシュ・画像）。 */
    private Set<String> filesFor(JSONObject voice) {
        // Collects the files-relative paths an entry may own: file, originalFile, previewFile, the
        // voice-selections copy of file, the .npy and .key names from SpeakerEmbeddings.cacheBase
        // for both, and the image when CharacterImages.url returns something. Existence is not
        // checked; callers compare these sets as strings.
        Set<String> paths = new HashSet<>();
        for (String key : new String[]{"file", "originalFile", "previewFile"}) {
            String path = voice.optString(key);
            if (!path.isEmpty()) paths.add(path);
        }
        String imageId = voice.optString("imageId");
        String file = voice.optString("file");
        if (!file.isEmpty()) {
            String selection = "voice-selections/" + file;
            paths.add(selection);
            for (String path : new String[]{file, selection}) {
                paths.add(SpeakerEmbeddings.cacheBase(path) + ".npy");
                paths.add(SpeakerEmbeddings.cacheBase(path) + ".key");
            }
        }
        if (!CharacterImages.url(imageId).isEmpty()) paths.add("character-images/" + imageId + ".png");
        return paths;
    }

    /**
     * キャラクターと生成物を台帳から外し、台帳確定後にだけ実ファイルを削除する。
     * 残るエントリが参照するファイルは削除しない。
     */
    public synchronized JSONObject deleteMany(Set<String> ids) throws IOException {
        // Any failure before save throws, and the ledger and files stay untouched. A bundled voice
        // in the set aborts the whole deletion.
        if (ids.isEmpty()) throw new IOException("削除するキャラクターを選んでください");
        try {
            JSONObject ledger = new JSONObject(root().toString());
            JSONArray oldVoices = ledger.getJSONArray("voices");
            JSONArray next = new JSONArray();
            JSONArray deleted = ledger.optJSONArray("deletedIds");
            if (deleted == null) deleted = new JSONArray();
            Set<String> paths = new HashSet<>();
            Set<String> kept = new HashSet<>();
            Set<String> removedIds = new HashSet<>();
            for (int i = 0; i < oldVoices.length(); i++) {
                JSONObject voice = oldVoices.getJSONObject(i);
                String id = voice.optString("id");
                if (ids.contains(id)) {
                    // 同梱の声は削除させない
                    if (voice.has("presetAge")) throw new IOException("同梱の声は削除できません");
                    // If the ledger holds several entries with the same selected id, all of them
                    // are removed and the id is recorded once per entry.
                    removedIds.add(voice.getString("id"));
                    deleted.put(voice.getString("id"));
                    paths.addAll(filesFor(voice));
                } else {
                    next.put(voice);
                    kept.addAll(filesFor(voice));
                }
            }
            // Every requested id must be found. For example, asking for {a, b} when only a exists
            // gives removedIds {a}, and nothing is saved.
            if (!removedIds.equals(ids))
                throw new IOException("一覧が変わっています。削除するキャラクターを選び直してください");
            // Paths still owned by a kept entry are dropped, so files shared with surviving
            // entries are not queued.
            paths.removeAll(kept);
            // New paths are appended to any leftovers from earlier deletions.
            JSONArray pending = ledger.optJSONArray("pendingDeleteFiles");
            if (pending == null) pending = new JSONArray();
            for (String path : paths) pending.put(path);
            ledger.put("voices", next).put("deletedIds", deleted).put("pendingDeleteFiles", pending);
            // The ledger is committed before any file is touched. An interruption then leaves
            // queued paths for a later cleanup instead of entries that point at deleted files.
            if (!save(ledger)) throw new IOException("削除内容を保存できません。キャラクターは残っています");
            // cleanupPending is true when a file could not be removed or the shortened queue could
            // not be saved; the deletion itself already stands.
            boolean fileCleanupPending = !cleanupDeletedFiles();
            return new JSONObject().put("ok", true).put("deletedIds", new JSONArray(new ArrayList<>(ids)))
                    .put("cleanupPending", fileCleanupPending);
        } catch (JSONException e) {
            throw new IOException("削除内容を保存できません", e);
        }
    }

    /**
     * 台帳確定後に、まだ参照されていない削除待ち実ファイルだけを回収する。
     * 消せなかったものは pendingDeleteFiles に残し、false を返す。
     */
    public synchronized boolean cleanupDeletedFiles() {
        JSONArray pending = root().optJSONArray("pendingDeleteFiles");
        if (pending == null || pending.length() == 0) return true;
        try {
            Set<String> referenced = new HashSet<>();
            // References are recomputed from the current ledger. A queued path now owned by a
            // newly added entry is skipped and dropped from the queue.
            for (int i = 0; i < voices().length(); i++) referenced.addAll(filesFor(voices().getJSONObject(i)));
            JSONArray stillPending = new JSONArray();
            File filesRoot = ctx.getFilesDir().getCanonicalFile();
            for (int i = 0; i < pending.length(); i++) {
                String path = pending.getString(i);
                if (referenced.contains(path)) continue; // 再作成された同じ ID を上書き削除しない
                try {
                    File file = new File(filesRoot, path).getCanonicalFile();
                    // Only these shapes are deleted: single-segment .wav or .png names under refs,
                    // voice-originals, voice-previews or character-images, lowercase preset WAVs,
                    // top-level WAVs, and cache or selection copies. For example, refs/a/b.wav
                    // matches none, so it throws and stays queued.
                    boolean managed = path.matches("(?:refs|voice-originals|voice-previews|character-images)/[^/\\\\]+\\.(?:wav|png)")
                            || path.matches("refs/presets/[a-z0-9-]+\\.wav")
                            || path.matches("[^/\\\\]+\\.wav");
                    boolean cache = path.matches("(?:zonos-voices/(?:voice-selections/)?(?:refs/(?:presets/)?)?"
                            + "[^/\\\\]+\\.wav\\.(?:npy|key)|voice-selections/(?:refs/(?:presets/)?)?[^/\\\\]+\\.wav)");
                    // The canonical-path prefix check also keeps queued paths that resolve outside
                    // the files directory through a link.
                    if ((!managed && !cache) || !file.toPath().startsWith(filesRoot.toPath()))
                        throw new IOException("管理外のファイルです");
                    Files.deleteIfExists(file.toPath());
                } catch (IOException e) { stillPending.put(path); }
            }
            // Saves the remaining queue even when it is empty, and returns true only if that save
            // worked and nothing is left. An exception before this point returns false and keeps
            // the old queue on disk.
            return save(new JSONObject(root().toString()).put("pendingDeleteFiles", stillPending))
                    && stillPending.length() == 0;
        } catch (Exception e) { return false; }
    }

    /**
     * 削除待ちファイルを回収してから、getFilesDir() 直下と refs/ の WAV を台帳へ取り込む
     * （既登録・削除済みはスキップ）。取り込んだ件数を返す。
     */
    public synchronized int migrate() {
        // The cleanup result is ignored. Files it could not remove are still skipped by scan
        // because their ids are in deletedIds.
        cleanupDeletedFiles();
        int n = 0;
        n += scan(ctx.getFilesDir(), "");
        n += scan(new File(ctx.getFilesDir(), "refs"), "refs/");
        return n;
    }

    private int scan(File dir, String relPrefix) {
        File[] fs = dir.listFiles();
        if (fs == null) return 0;
        int n = 0;
        for (File f : fs) {
            if (!f.isFile() || !f.getName().toLowerCase(Locale.US).endsWith(".wav")) continue;
            if (f.getName().startsWith("_")) continue; // _ で始まるファイルは取り込まない
            // For example, refs/abc.wav gives id abc and stored file refs/abc.wav.
            String id = f.getName().replaceAll("\\.wav$", "");
            if (byId(id) != null || wasDeleted(id)) continue;
            // A failed save aborts the migration with an exception; files added before it stay in
            // the ledger.
            if (add(id, relPrefix + f.getName(), migratedLabel(id)) == null)
                throw new IllegalStateException("参照目録を保存できません");
            n++;
        }
        return n;
    }

    /**
     * 取り込み時の既定ラベル。既知の命名（0826-N / 0828-N）だけ読みやすい名前に変え、
     * それ以外は id をそのまま使う。
     */
    static String migratedLabel(String id) {
        // Only an exact prefix, dash and digits are renamed. For example, 0826-12 becomes もゆる12,
        // while 0826-12a is returned unchanged.
        Matcher m = Pattern.compile("^(0826|0828)-(\\d+)$").matcher(id);
        if (!m.matches()) return id;
        return ("0826".equals(m.group(1)) ? "もゆる" : "チェキ") + m.group(2);
    }

    /**
     * 一覧。各エントリに実在 path を付ける（ファイルの無いエントリは除外）。
     * includeArchived=true ならしまったエントリも含む。
     */
    public synchronized JSONArray list(boolean includeArchived) {
        // Rows are copies with extra fields. For example, 3.27 seconds is stored as
        // Math.round(32.7) / 10.0 = 3.3. originalPath is added only when that file exists, and an
        // entry whose copy fails to parse is skipped.
        JSONArray out = new JSONArray();
        JSONArray a = voices();
        for (int i = 0; i < a.length(); i++) {
            JSONObject v = a.optJSONObject(i);
            if (v == null || (!includeArchived && v.optBoolean("archived"))) continue;
            File f = fileOf(v);
            if (!f.isFile()) continue; // ファイルが無ければ一覧にも出さない
            try {
                JSONObject row = new JSONObject(v.toString());
                row.put("path", f.getAbsolutePath());
                row.put("imageUrl", CharacterImages.url(v.optString("imageId")));
                row.put("seconds", Math.round(seconds(f) * 10.0) / 10.0);
                String originalFile = v.optString("originalFile");
                File original = new File(ctx.getFilesDir(), originalFile);
                if (!originalFile.isEmpty() && original.isFile())
                    row.put("originalPath", original.getAbsolutePath());
                out.put(row);
            } catch (JSONException ignored) {}
        }
        return out;
    }

    /** 一覧を List で */
    public synchronized List<JSONObject> all(boolean includeArchived) {
        // Holds the same filtered copies as list, in ledger order.
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = list(includeArchived);
        for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    /**
     * WAV の長さ（秒）。44 バイトヘッダのサンプルレート・チャンネル数・ビット深度から求める。
     * 読めない形は 0。
     */
    static double seconds(File f) {
        // Reads fixed offsets: channels at 22, sample rate at 24, bits per sample at 34, and
        // counts everything after byte 44 as audio. For example, 48000 Hz mono 16-bit gives 96000
        // bytes per second, so a 480044-byte file measures 5.0 seconds.
        try (InputStream in = new FileInputStream(f)) {
            byte[] h = new byte[44]; // canonical な 44 バイトヘッダ
            // A first read shorter than 44 bytes is treated as unreadable.
            if (in.read(h) < 44) return 0;
            int channels = le16(h, 22);
            int rate = le32(h, 24);
            int bytesPerSample = le16(h, 34) / 8;
            int bytesPerSecond = rate * channels * bytesPerSample;
            if (bytesPerSecond <= 0) return 0; // 形式不明は測れない
            long data = Math.max(0, f.length() - 44);
            return (double) data / bytesPerSecond;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Little-endian unsigned 16-bit read; for example, bytes 0x44 and 0xAC give 0xAC44, which is
     * 44100.
     */
    private static int le16(byte[] b, int i) { return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8); }
    private static int le32(byte[] b, int i) { return le16(b, i) | (le16(b, i + 2) << 16); }

    /** reserve() で確保した refs 内ファイル。discard で削除する。 */
    public static final class Reservation {
        /**
         * A claimed id and its empty WAV under refs, as returned by reserve.
         */
        public final String id;
        public final File file;
        Reservation(String id, File file) {
            this.id = id;
            this.file = file;
        }
        /**
         * Ignores the result of delete and leaves the ledger alone. If the id was already added,
         * its entry points to a missing file and list hides it.
         */
        public void discard() { file.delete(); }
    }
}
