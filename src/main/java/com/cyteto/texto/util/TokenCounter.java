package com.cyteto.texto.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts tokens as words and single punctuation marks, e.g. "Hello, world!" has 4 tokens.
 */
public class TokenCounter {

    private static final Pattern TOKEN = Pattern.compile("\\w+|[^\\w\\s]", Pattern.UNICODE_CHARACTER_CLASS);

    public static int countTokens(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int count = 0;
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Returns the text from the start of the count-th last token to the end of the last token,
     * or from the first token when the text has fewer; empty when count is 0 or less.
     */
    public static String getLastTokens(String text, int count) {
        if (text == null || text.isEmpty() || count <= 0) {
            return "";
        }
        // Start offsets of the last count tokens, used as a ring buffer.
        int[] starts = new int[count];
        int found = 0;
        int end = 0;
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            starts[found % count] = matcher.start();
            end = matcher.end();
            found++;
        }
        if (found == 0) {
            return "";
        }
        int start = found < count ? starts[0] : starts[found % count];
        return text.substring(start, end);
    }
}
