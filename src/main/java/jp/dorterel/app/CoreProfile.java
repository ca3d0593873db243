/*
 * Records which CPU cores the process may use in each phase, and turns the two records into advice
 * about keeping the screen on. sample reads the kernel's allowed-core list and stores it in shared
 * preferences under "cores." plus the phase name, but only when it is wider than what is already
 * stored. describe reads back the topApp and foreground records, finds the cores present only in
 * the first, looks up their maximum frequencies, and builds JSON with the advice and a ready-made
 * message.
 */
package jp.dorterel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 合成中の CPU 配置を 2 つのプロファイルとして記録し、UI に「画面を消すべきか」を
 * 判断させる材料を作る。
 */
public final class CoreProfile {

    private static final String TAG = "CoreProfile";

    /**
     * These values are both the phase names passed to sample, giving keys such as "cores.topApp",
     * and the field names in the JSON from describe.
     */
    public static final String TOP_APP = "topApp";
    public static final String FOREGROUND = "foreground";

    private CoreProfile() {}

    private static SharedPreferences prefs(Context c) {
        return Prefs.of(c);
    }

    /**
     * 自プロセスに今割り当てられているコア一覧。読めなければ空文字。
     */
    public static String currentMask() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = r.readLine()) != null) {
                // The line looks like "Cpus_allowed_list:\t0-7", and cutting the prefix and
                // trimming gives "0-7". If the line is absent the loop ends and the empty string
                // is returned.
                if (line.startsWith("Cpus_allowed_list:")) {
                    return line.substring("Cpus_allowed_list:".length()).trim();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cpus_allowed_list を読めません: " + e.getMessage());
        }
        return "";
    }

    /** "4-5,7" のような表記を {4,5,7} に直す。 */
    public static Set<Integer> parse(String mask) {
        // A LinkedHashSet keeps cores in written order and collapses repeats, so "0-3,2" gives
        // {0,1,2,3}. A null, blank or trailing-comma input produces empty parts, which are
        // skipped.
        Set<Integer> cores = new LinkedHashSet<>();
        if (mask == null) {
            return cores;
        }
        for (String part : mask.trim().split(",")) {
            if (part.isEmpty()) {
                continue;
            }
            try {
                int dash = part.indexOf('-');
                if (dash < 0) {
                    cores.add(Integer.parseInt(part.trim()));
                } else {
                    int from = Integer.parseInt(part.substring(0, dash).trim());
                    int to = Integer.parseInt(part.substring(dash + 1).trim());
                    // A reversed range such as "5-4" adds nothing, and a part that fails to parse
                    // is dropped without affecting the others.
                    for (int c = from; c <= to; c++) {
                        cores.add(c);
                    }
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return cores;
    }

    /**
     * 各局面で**最も広い**マスクを記録する。小さいマスクでは上書きせず、
     * 空マスクは記録しない。
     */
    public static void sample(Context context, String phase) {
        String mask = currentMask();
        if (mask.isEmpty()) {
            return;
        }
        SharedPreferences p = prefs(context);
        String key = "cores." + phase;
        String stored = p.getString(key, "");
        // Only a strictly larger core count replaces the record: with "0-3" (4 cores) stored,
        // "0-7" (8) overwrites it, while another 4-core mask leaves it unchanged.
        if (stored.isEmpty() || parse(stored).size() < parse(mask).size()) {
            p.edit().putString(key, mask).apply();
            Log.i(TAG, phase + " = " + mask);
        }
    }

    /** cpuinfo_max_freq を kHz で読む。読めなければ 0。 */
    private static int freqKhz(int core) {
        try (BufferedReader r = new BufferedReader(new FileReader(
                "/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq"))) {
            String line = r.readLine();
            return line == null ? 0 : Integer.parseInt(line.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String ghz(int khz) {
        // A value of 2400000 kHz becomes "2.40GHz", and Locale.US keeps the decimal point a
        // period.
        return String.format(Locale.US, "%.2fGHz", khz / 1e6);
    }

    /**
     * UI がそのまま出せる文を JSON で返す。
     *
     * advice:
     *   "on"      画面を消すと外れるコアがある
     *   "off"     画面を消しても同じコアが使える
     *   "unknown" どちらかの局面がまだ記録されていない
     */
    public static String describe(Context context) {
        SharedPreferences p = prefs(context);
        String top = p.getString("cores." + TOP_APP, "");
        String fg = p.getString("cores." + FOREGROUND, "");
        JSONObject o = new JSONObject();
        try {
            o.put(TOP_APP, top);
            o.put(FOREGROUND, fg);
            if (top.isEmpty() || fg.isEmpty()) {
                o.put("known", false);
                o.put("advice", "unknown");
                o.put("message", "画面オン/オフで速度が変わります。ふだん使う画面状態で実行してください"
                        + "（この端末の差は、合成中に画面を消すと自動で分かります）");
                return o.toString();
            }
            Set<Integer> topSet = parse(top);
            Set<Integer> fgSet = parse(fg);
            // Lost cores are those in the topApp mask that are absent from the foreground mask, so
            // top "0-7" and foreground "0-5" give [6, 7].
            List<Integer> lost = new ArrayList<>();
            for (int c : topSet) {
                if (!fgSet.contains(c)) {
                    lost.add(c);
                }
            }
            o.put("known", true);
            o.put("sameCores", lost.isEmpty());
            if (lost.isEmpty()) {
                o.put("advice", "off");
                o.put("lostCores", new JSONArray());
                o.put("message", "この端末は画面を消しても使えるコアが変わりません（" + topSet.size()
                        + "コア）。画面を消すと描画に取られる分が空くので、**画面を消した状態**で実行・合成するのが速いです");
                return o.toString();
            }
            JSONArray lostArr = new JSONArray();
            int fastest = 0;
            for (int c : lost) {
                int khz = freqKhz(c);
                fastest = Math.max(fastest, khz);
                lostArr.put(new JSONObject().put("cpu", c).put("khz", khz));
            }
            // A core whose frequency cannot be read counts as 0 in both maxima.
            int fastestKept = 0;
            for (int c : fgSet) {
                fastestKept = Math.max(fastestKept, freqKhz(c));
            }
            o.put("lostCores", lostArr);
            o.put("advice", "on");
            // For two lost cores at 2800000 kHz the label reads "2本（最速 2.80GHz）", and when no
            // frequency was read the speed part is left off.
            o.put("lostLabel", lost.size() + "本" + (fastest > 0
                    ? "（最速 " + ghz(fastest) + "）" : ""));
            StringBuilder m = new StringBuilder();
            // The wording that the lost core beats every remaining core appears only when fastest
            // is strictly greater than fastestKept.
            m.append("この端末は画面を消すと使えるコアが ").append(topSet.size())
                    .append(" → ").append(fgSet.size())
                    .append(" に減ります。外れるのは ").append(lostArr.length() == 0
                    ? "" : o.optString("lostLabel")).append(fastest > fastestKept
                    ? "で、残るどのコアより速いコアです。" : "です。")
                    .append(" **画面をつけたまま**実行・合成するほうが速くなります");
            o.put("message", m.toString());
        } catch (JSONException ignored) {
        }
        // If a JSONException was thrown, this returns only the fields put before it.
        return o.toString();
    }
}
