package com.cyteto.texto.embedding;

import java.util.Set;

public class StopwordLoader {

    public static Set<String> getStopwords(String language) {
        throw new UnsupportedOperationException("issue 5");
    }
}
