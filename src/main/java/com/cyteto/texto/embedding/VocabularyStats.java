package com.cyteto.texto.embedding;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Corpus statistics for BM25, as stored in vocab.json: term index, document frequency per term,
 * total documents, average document length (tokens after stopword removal) and the language
 * whose stopwords were left out.
 */
public class VocabularyStats {

    private String language;
    private int totalDocuments;
    private double avgDocLength;
    private Map<String, Integer> vocabulary;
    private Map<String, Integer> documentFrequencies;

    public VocabularyStats(String language, int totalDocuments, double avgDocLength,
                           Map<String, Integer> vocabulary, Map<String, Integer> documentFrequencies) {
        this.language = language;
        this.totalDocuments = totalDocuments;
        this.avgDocLength = avgDocLength;
        this.vocabulary = vocabulary;
        this.documentFrequencies = documentFrequencies;
    }

    /** Reads a vocab.json; a file that is not valid JSON gives an IOException. */
    public static VocabularyStats load(String path) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, VocabularyStats.class);
        } catch (JsonParseException e) {
            throw new IOException("Invalid vocabulary file " + path + ": " + e.getMessage(), e);
        }
    }

    public int getVocabularySize() {
        return vocabulary.size();
    }

    public int getTotalDocuments() {
        return totalDocuments;
    }

    public double getAvgDocLength() {
        return avgDocLength;
    }

    public String getLanguage() {
        return language;
    }

    /** Vocabulary index of a term, or null when the term is not in the vocabulary. */
    public Integer getIndex(String term) {
        return vocabulary.get(term);
    }

    /** Number of documents containing the term (0 when unknown). */
    public int getDocumentFrequency(String term) {
        return documentFrequencies.getOrDefault(term, 0);
    }
}
