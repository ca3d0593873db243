/*
 * Names the Zonos bundle files. isCompanion hides every member except the backbone, plus two more
 * names, so listings show one entry per bundle. complete and modelBytes resolve members next to
 * the given backbone.
 */
package jp.dorterel.app.model;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The three files of a Zonos model, kept together in one directory. */
public final class ZonosBundle {
    public static final String DIRECTORY = "ZONOS3-Mini-GGUF";
    public static final String BACKBONE = "backbone-ptq.gguf";
    public static final List<String> FILES = Collections.unmodifiableList(Arrays.asList(
            BACKBONE, "spk-encoder.gguf", "zac-keep2.gguf"));

    private ZonosBundle() { }

    public static boolean isBackbone(File file) { return file != null && BACKBONE.equals(file.getName()); }

    public static boolean isCompanion(String name) {
        // && binds tighter than ||, so the last two names are companions even though they are not
        // bundle members.
        return FILES.contains(name) && !BACKBONE.equals(name)
                || "zac-encoder.gguf".equals(name) || "ssl-teacher.gguf".equals(name);
    }

    public static boolean complete(File backbone) {
        for (String name : FILES) {
            // Includes the backbone itself, so a backbone without the magic makes the bundle
            // incomplete.
            if (!ModelLibrary.looksLikeGguf(new File(backbone.getParentFile(), name))) return false;
        }
        return true;
    }

    public static long modelBytes(File backbone) {
        if (!isBackbone(backbone)) return backbone.length();
        long total = 0;
        // File.length returns 0 for a missing member, so a partial bundle gives a smaller total.
        for (String name : FILES) total += new File(backbone.getParentFile(), name).length();
        return total;
    }
}
