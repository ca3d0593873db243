/*
 * Splits text into trimmed, non-empty sentences by scanning it one code point at a time. A
 * sentence ends at a line break, or between a closing quote and a directly following opening
 * quote. It also ends after a sentence mark together with any run of trailing marks. split returns
 * an empty list for null, and count counts code points rather than chars.
 */
package jp.dorterel.app.synth;

import java.util.ArrayList;
import java.util.List;

/** Splits text into sentences at line breaks, sentence marks and adjacent closing/opening quotes. */
public final class TextChunks {
    private static final String OPENERS = "「『‘“";
    private static final String CLOSERS = "」』’”";
    private static final String SENTENCE_BREAKS = "!?。！？";
    private static final String TRAILING = "」』）］｝”’〉》】\"')]}…ー～!?！？。";
    private TextChunks() { }

    public static List<String> split(String text) {
        List<String> sentences = new ArrayList<>();
        if (text == null) return sentences;
        for (String sentence : sentences(text)) if (!sentence.isEmpty()) sentences.add(sentence);
        return sentences;
    }

    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        int start = 0, length = text.length();
        for (int index = 0; index < length; ) {
            // Stepping by code point keeps surrogate pairs whole.
            int code = text.codePointAt(index); index += Character.charCount(code);
            if (code == '\n' || code == '\r') {
                // For "\r\n", the break happens at "\r" and the "\n" then yields an empty part,
                // which is skipped.
                String part = text.substring(start, index).trim(); if (!part.isEmpty()) out.add(part);
                start = index; continue;
            }
            // "「あ」「い」" splits between the quotes into "「あ」" and "「い」".
            if (isBreak(code, CLOSERS) && index < length && isBreak(text.codePointAt(index), OPENERS)) {
                String part = text.substring(start, index).trim(); if (!part.isEmpty()) out.add(part);
                start = index; continue;
            }
            if (!isBreak(code, SENTENCE_BREAKS)) continue;
            // Trailing marks stay with the sentence: in "え!?」次", the break at "!" absorbs "?" and
            // "」", giving "え!?」" and "次".
            while (index < length) {
                int suffix = text.codePointAt(index); if (!isBreak(suffix, TRAILING)) break;
                index += Character.charCount(suffix);
            }
            String part = text.substring(start, index).trim(); if (!part.isEmpty()) out.add(part);
            start = index;
        }
        // Text after the last break is kept even without a closing mark.
        String tail = text.substring(start).trim(); if (!tail.isEmpty()) out.add(tail);
        return out;
    }

    private static boolean isBreak(int code, String marks) {
        // Only BMP characters are compared, so a supplementary code point is never truncated by
        // the cast into a false match.
        return code <= 0xffff && marks.indexOf((char) code) >= 0;
    }

    /**
     * A surrogate pair counts as one, and null counts as 0.
     */
    public static int count(String text) { return text == null ? 0 : text.codePointCount(0, text.length()); }
}
