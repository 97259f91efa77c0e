/*
 * Checks that words and punctuation marks count as separate tokens, including words with non-ASCII
 * letters, and that getLastTokens returns a text's trailing tokens.
 */
package com.cyteto.texto.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TokenCounterTest {

    @Test
    void tokensAreWordsAndPunctuationMarks() {
        assertEquals(4, TokenCounter.countTokens("Hello, world!"));
        assertEquals(3, TokenCounter.countTokens("Gr\u00fc\u00dfe aus K\u00f6ln"));
        assertEquals(0, TokenCounter.countTokens(""));

        // "a b, c. " has tokens a, b, ",", c, "." so the last three are ", c." and the trailing
        // space is dropped.
        assertEquals(", c.", TokenCounter.getLastTokens("a b, c. ", 3));
        assertEquals("a b", TokenCounter.getLastTokens("a b", 5));
        assertEquals("", TokenCounter.getLastTokens("a b", 0));
    }
}
