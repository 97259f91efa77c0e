package com.cyteto.texto.embedding;

import java.util.Set;

public class BM25Service {

    public BM25Service(VocabularyStats stats) {
    }

    public BM25Service(VocabularyStats stats, double k1, double b, Set<String> stopwords) {
    }

    public SparseVector generateSparseVector(String text) {
        throw new UnsupportedOperationException("issue 5");
    }
}
