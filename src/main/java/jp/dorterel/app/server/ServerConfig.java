/*
 * Prepares the files the local speech server reads. prepareSpecs copies the bundled model spec
 * JSON from app assets into files/model_specs. write builds server-v4.json with the listen
 * address, backend, thread count and model entries. The model list depends on the chosen file: a
 * ZONOS3 backbone yields two streaming entries once its bundle passes a completeness check. Any
 * other file yields three offline irodori_tts entries that share one path and carry per-task
 * defaults. Both methods replace existing files, and JSON build errors are rethrown as
 * IOException.
 */
package jp.dorterel.app.server;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.dorterel.app.Prefs;
import jp.dorterel.app.model.ModelGeneration;
import jp.dorterel.app.model.ZonosBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Writes Xross Core's JSON config. Only loopback HTTP is enabled. */
public final class ServerConfig {
  /**
   * Prefix for the offline entry ids, giving irodori-v4-clon, irodori-v4-vdes and irodori-v4-tts.
   */
  public static final String MODEL_PREFIX = "irodori-v4-";

  private ServerConfig() {}

  /** Extract the bundled model specs and return their directory. */
  public static File prepareSpecs(Context context) throws IOException {
    File specsDir = new File(context.getFilesDir(), "model_specs");
    // An existing directory is reused, and its two spec files are overwritten on every call.
    if (!specsDir.exists() && !specsDir.mkdirs()) {
      throw new IOException("model_specs を作れません");
    }
    copyAsset(context, "model_specs/irodori_tts.json", new File(specsDir, "irodori_tts.json"));
    copyAsset(context, "model_specs/zonos3.json", new File(specsDir, "zonos3.json"));
    return specsDir;
  }

  private static void copyAsset(Context context, String assetName, File target) throws IOException {
    // If the asset cannot be opened, the target file is never created, because the input is opened
    // first.
    try (InputStream in = context.getAssets().open(assetName);
         OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
  }

  /**
   * Write server-v4.json into the app's files directory. Model paths are
   * absolute.
   */
  public static File write(Context context, File modelFile, int threads, int port) throws IOException {
    File config = new File(context.getFilesDir(), "server-v4.json");
    // Memory saver defaults to on when unset; it only affects the offline entries.
    boolean memSaver = Prefs.debugBool(context, Prefs.KEY_MEM_SAVER, true);
    try {
      JSONObject root = new JSONObject();
      root.put("host", "127.0.0.1").put("port", port);
      // The backend defaults to cpu, and lazy_load is always written as true.
      root.put("backend", Prefs.debugString(context, Prefs.KEY_BACKEND, "cpu"))
          .put("threads", threads).put("lazy_load", true);
      JSONArray models = new JSONArray();
      if (ZonosBundle.isBackbone(modelFile)) {
        // An incomplete bundle aborts before anything is written, so any earlier config file stays
        // as it was.
        if (!ZonosBundle.complete(modelFile)) {
          throw new IOException("ZONOS3-Mini のGGUFが3つ揃っていません");
        }
        // One streaming entry per ZONOS3 task.
        for (String task : new String[] {"tts", "clon"}) {
          models.put(new JSONObject()
              .put("id", "zonos3-" + task).put("family", "zonos3")
              .put("path", modelFile.getAbsolutePath()).put("task", task)
              .put("mode", "streaming"));
        }
      } else {
        // All three entries point at the same file and differ only in id and task.
        for (String task : new String[] {"clon", "vdes", "tts"}) {
          models.put(modelEntry(MODEL_PREFIX + task, modelFile, task, memSaver));
        }
      }
      root.put("models", models);
      try (OutputStream out = new FileOutputStream(config)) {
        // Written with two-space indentation as UTF-8, truncating any previous config.
        out.write(root.toString(2).getBytes("UTF-8"));
      }
      return config;
    } catch (JSONException e) {
      throw new IOException("設定を作れません: " + e.getMessage(), e);
    }
  }

  private static JSONObject modelEntry(String id, File modelFile, String task, boolean memSaver)
      throws JSONException {
    JSONObject model = new JSONObject();
    model.put("id", id)
        .put("family", "irodori_tts").put("path", modelFile.getAbsolutePath())
        .put("task", task).put("mode", "offline");
    // Defaults are taken from the file's generation profile, so different model files can get
    // different step counts and guidance.
    model.put("default_request_options", defaultRequestOptions(modelFile));
    JSONObject session = new JSONObject();
    // Codec weights are always requested as f16.
    session.put("irodori_tts.codec_weight_type", "f16");
    // mem_saver is only overridden when the setting turns it off.
    if (!memSaver) session.put("irodori_tts.mem_saver", false);
    model.put("session_options", session);
    return model;
  }

  private static JSONObject defaultRequestOptions(File modelFile) throws JSONException {
    JSONObject options = new JSONObject();
    ModelGeneration.Profile profile = ModelGeneration.forFile(modelFile);
    // The step count is the profile's own default for this file.
    options.put("num_inference_steps", profile.defaultSteps);
    // Non-MeanFlow models use alternating guidance from t = 0.3.
    if (!profile.flow.equals("meanflow")) {
      options.put("guidance_mode", "alternating").put("guidance_min_t", 0.3);
    }
    return options;
  }
}
