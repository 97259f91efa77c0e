package com.cyteto.texto.util;

public class TokenCounter {

    public static int countTokens(String text) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static String getLastTokens(String text, int count) {
        throw new UnsupportedOperationException("issue 4");
    }
}
