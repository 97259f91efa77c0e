package com.cyteto.texto.embedding;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Turns text into BM25 sparse vectors over the indices of a vocabulary.
 */
public class BM25Service {

    public static final double DEFAULT_K1 = 1.5;
    public static final double DEFAULT_B = 0.75;

    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

    private final VocabularyStats stats;
    private final double k1;
    private final double b;
    private final Set<String> stopwords;

    /** Default k1 and b, and the stopwords of the vocabulary's own language (used for queries). */
    public BM25Service(VocabularyStats stats) {
        this(stats, DEFAULT_K1, DEFAULT_B, StopwordLoader.getStopwords(stats.getLanguage()));
    }

    public BM25Service(VocabularyStats stats, double k1, double b, Set<String> stopwords) {
        this.stats = stats;
        this.k1 = k1;
        this.b = b;
        this.stopwords = stopwords;
    }

    /**
     * Splits text into lower-case tokens at every character that is not a letter or digit and
     * leaves out the stopwords. The vocabulary is built with the same tokenizing.
     */
    public static List<String> tokenize(String text, Set<String> stopwords) {
        List<String> tokens = new ArrayList<>();
        for (String token : NON_WORD.split(text.toLowerCase(Locale.ROOT))) {
            if (!token.isEmpty() && !stopwords.contains(token))
                tokens.add(token);
        }
        return tokens;
    }

    /**
     * BM25 weight of every vocabulary term in the text, keyed by its index:
     * idf * tf * (k1 + 1) / (tf + k1 * (1 - b + b * docLen / avgDocLen)),
     * with idf = ln(1 + (N - df + 0.5) / (df + 0.5)). Unknown terms and stopwords give nothing.
     */
    public SparseVector generateSparseVector(String text) {
        List<String> tokens = tokenize(text, stopwords);
        Map<String, Integer> termFrequencies = new TreeMap<>();
        for (String token : tokens)
            termFrequencies.merge(token, 1, Integer::sum);

        double norm = k1 * (1 - b + b * tokens.size() / stats.getAvgDocLength());
        double n = stats.getTotalDocuments();
        Map<Integer, Float> weights = new TreeMap<>();
        for (var entry : termFrequencies.entrySet()) {
            Integer index = stats.getIndex(entry.getKey());
            if (index == null)
                continue;
            int df = stats.getDocumentFrequency(entry.getKey());
            double idf = Math.log(1 + (n - df + 0.5) / (df + 0.5));
            int tf = entry.getValue();
            weights.put(index, (float) (idf * tf * (k1 + 1) / (tf + norm)));
        }

        int[] indices = new int[weights.size()];
        float[] values = new float[weights.size()];
        int i = 0;
        for (var entry : weights.entrySet()) {
            indices[i] = entry.getKey();
            values[i++] = entry.getValue();
        }
        return new SparseVector(indices, values);
    }
}
