/*
 * Checks from source text alone, using regular expressions, that the page under src/main/assets/ui
 * and the Bridge agree. Every name the page calls must be a @JavascriptInterface method of Bridge,
 * and every event name the Java sources push through callJs must be assigned on window in the
 * page.
 */
package jp.dorterel.app;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/** The page (assets/ui) and the bridge agree: every call it makes exists, every event is handled. */
public class PageTest {
    /**
     * Collects capture group 1 of each match into a sorted set, so repeats collapse and failure
     * messages list names alphabetically.
     */
    private static Set<String> found(String text, String regex) {
        Set<String> out = new TreeSet<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /**
     * Joins every regular file under dir whose path ends with suffix; the empty suffix used for
     * the page takes all files.
     */
    private static String read(Path dir, String suffix) throws IOException {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.filter(f -> Files.isRegularFile(f) && f.toString().endsWith(suffix))::iterator)
                all.append(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
        }
        return all.toString();
    }

    @Test
    public void pageAndBridgeAgree() throws Exception {
        String page = read(Paths.get("src/main/assets/ui"), "");
        Set<String> offered = new TreeSet<>();
        for (Method m : Bridge.class.getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) offered.add(m.getName());
        Set<String> called = found(page, "Android\\.(\\w+)\\(");
        // Also collects names passed as the first quoted argument of A('...') calls.
        called.addAll(found(page, "\\bA\\('(\\w+)'"));
        called.removeAll(offered);
        assertTrue("the page calls what Bridge does not offer: " + called, called.isEmpty());

        Set<String> pushed = found(read(Paths.get("src/main/java"), ".java"), "callJs\\(\"(\\w+)\"");
        // An event counts as handled only when written exactly as "window.name = " with these
        // spaces.
        pushed.removeAll(found(page, "window\\.(\\w+) = "));
        assertTrue("events the page does not define: " + pushed, pushed.isEmpty());
        // onAppBack is required by name, apart from the callJs scan.
        assertTrue(page.contains("window.onAppBack = "));
    }
}
