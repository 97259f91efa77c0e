package com.cyteto.texto.embedding;

import java.util.Map;

public class SparseVector {

    public int[] getIndices() {
        throw new UnsupportedOperationException("issue 5");
    }

    public float[] getValues() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int size() {
        throw new UnsupportedOperationException("issue 5");
    }

    public Map<String, Object> toQdrantFormat() {
        throw new UnsupportedOperationException("issue 5");
    }
}
