package com.cyteto.texto.embedding;

import java.io.IOException;

public class VocabularyStats {

    public static VocabularyStats load(String path) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getVocabularySize() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int getTotalDocuments() {
        throw new UnsupportedOperationException("issue 5");
    }

    public double getAvgDocLength() {
        throw new UnsupportedOperationException("issue 5");
    }
}
