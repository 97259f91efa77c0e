package com.cyteto.texto.embedding;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sparse vector: parallel arrays of vocabulary indices (ascending) and their weights.
 */
public class SparseVector {

    private final int[] indices;
    private final float[] values;

    public SparseVector(int[] indices, float[] values) {
        this.indices = indices;
        this.values = values;
    }

    public int[] getIndices() {
        return indices;
    }

    public float[] getValues() {
        return values;
    }

    /** Number of non-zero entries. */
    public int size() {
        return indices.length;
    }

    /** The {"indices": [...], "values": [...]} object Qdrant takes as a sparse vector. */
    public Map<String, Object> toQdrantFormat() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("indices", indices);
        map.put("values", values);
        return map;
    }
}
