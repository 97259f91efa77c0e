/*
 * Checks that BM25Service turns a text into a sparse vector of vocabulary indexes with BM25
 * weights, using a fixed set of vocabulary statistics. One test recomputes one weight by hand and
 * compares how rarity, chunk length and repetition change weights; the other shows which stopwords
 * are dropped, taken from the vocabulary's language or passed in, and that the result serialises
 * into the indices/values form Qdrant expects.
 */
package com.cyteto.texto.embedding;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BM25ServiceTest {

    // 4 documents of 4 tokens on average; "qdrant" is rare, "vector" common. "der" and "the" are
    // in the vocabulary so that only the stopword rule can drop them.
    private final VocabularyStats stats = new VocabularyStats("de", 4, 4.0,
            Map.of("qdrant", 0, "vector", 1, "der", 2, "the", 3),
            Map.of("qdrant", 1, "vector", 3, "der", 2, "the", 2));

    /**
     * NaN for an absent index makes any comparison with it fail instead of quietly matching zero.
     */
    private static float weight(SparseVector v, int index) {
        for (int i = 0; i < v.size(); i++)
            if (v.getIndices()[i] == index)
                return v.getValues()[i];
        return Float.NaN;
    }

    @Test
    void weightsFollowBm25() {
        // k1 1.5 and b 0.75 with no stopwords, so every vocabulary term counts.
        var bm25 = new BM25Service(stats, 1.5, 0.75, Set.of());
        SparseVector v = bm25.generateSparseVector("Vector qdrant");
        assertArrayEquals(new int[] {0, 1}, v.getIndices());
        // docLen 2, avgDocLen 4: tf * 2.5 / (tf + 1.5 * (0.25 + 0.75 * 0.5))
        double idf = Math.log(1 + (4 - 1 + 0.5) / (1 + 0.5));
        assertEquals(idf * 2.5 / (1 + 0.9375), weight(v, 0), 1e-5);
        assertTrue(weight(v, 0) > weight(v, 1), "rarer term weighs more");

        SparseVector longer = bm25.generateSparseVector("vector qdrant alpha beta gamma delta");
        assertTrue(weight(longer, 0) < weight(v, 0), "longer chunk weighs less");
        SparseVector repeated = bm25.generateSparseVector("qdrant qdrant");
        assertTrue(weight(repeated, 0) > weight(bm25.generateSparseVector("qdrant alpha"), 0),
                "more occurrences weigh more");
    }

    @Test
    void queryUsesVocabularyLanguageAndMeetsChunk() {
        // This constructor takes its stopwords from the statistics' language, German here.
        var query = new BM25Service(stats);
        // German stopwords of the vocabulary's language drop "der"; unknown terms give nothing
        assertEquals(0, query.generateSparseVector("der unbekannte Begriff").size());
        // Case and punctuation are stripped; "the" is no German stopword, so its index 3 stays.
        SparseVector q = query.generateSparseVector("The QDRANT?");
        assertArrayEquals(new int[] {0, 3}, q.getIndices());

        var chunk = new BM25Service(stats, 1.5, 0.75, StopwordLoader.getStopwords("en"));
        // English stopwords drop "the"; "vectors" is not the vocabulary term "vector", so only
        // qdrant's index 0 remains.
        SparseVector c = chunk.generateSparseVector("The store of Qdrant: vectors.");
        assertArrayEquals(new int[] {0}, c.getIndices());

        // toQdrantFormat must serialise to "indices" and "values" arrays whose values equal the
        // vector's own weights.
        JsonObject json = new Gson().toJsonTree(q.toQdrantFormat()).getAsJsonObject();
        assertEquals(0, json.getAsJsonArray("indices").get(0).getAsInt());
        assertEquals(weight(q, 0), json.getAsJsonArray("values").get(0).getAsFloat(), 1e-6);
    }
}
