/*
 * Builds a BM25 vocabulary in one pass: readTexts pulls the text of every chunk, each text is
 * tokenized with the language's stopwords removed, and per-term document frequencies and the total
 * token count are gathered. The terms are then ranked, cut to maxVocab, numbered by rank and
 * written with the chunk count and average length as VocabularyStats JSON. A given tracker gets
 * one step per chunk and is completed only after the file is written.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.embedding.BM25Service;
import com.cyteto.texto.embedding.StopwordLoader;
import com.cyteto.texto.embedding.VocabularyStats;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the BM25 vocabulary of a chunks file and writes it to dataDir/vocab.json.
 */
public class VocabularyBuilding {

    private static final Logger log = LogManager.getLogger(VocabularyBuilding.class);

    /**
     * Reads the "text" of every chunk, tokenizes it without the language's stopwords, keeps the
     * maxVocab terms of highest document frequency (ties in term order) and writes
     * dataDir/vocab.json. Returns 0, or 2 when the chunks file is missing or unreadable or
     * vocab.json cannot be written.
     */
    public static int build(String dataDir, File chunksFile, int maxVocab, String language, boolean verbose, boolean pretty, ProgressTracker tracker) {
        log.info("========================================");
        log.info("vocab - Build vocabulary");
        log.info("========================================");
        log.info("Reading chunks from " + chunksFile);

        // isFile is also false for a directory, which returns 2 like a missing file.
        if (!chunksFile.isFile()) {
            log.error("Chunks file not found: " + chunksFile);
            return 2;
        }

        List<String> texts;
        try {
            texts = readTexts(chunksFile);
        } catch (IOException | JsonParseException e) {
            log.error("reading chunks file: " + e.getMessage());
            return 2;
        }

        if (tracker != null) {
            tracker.start(texts.size());
        }

        Set<String> stopwords = StopwordLoader.getStopwords(language);
        Map<String, Integer> documentFrequencies = new HashMap<>();
        // A long, so the sum over many chunks does not overflow an int.
        long totalTokens = 0;
        try {
            for (int i = 0; i < texts.size(); i++) {
                List<String> tokens = BM25Service.tokenize(texts.get(i), stopwords);
                totalTokens += tokens.size();
                // The set counts each term once per chunk: "tax tax rate" adds 1 to tax and 1 to
                // rate.
                for (String term : new HashSet<>(tokens))
                    documentFrequencies.merge(term, 1, Integer::sum);
                if (tracker != null) {
                    tracker.step("Vocabulary: chunk " + (i + 1) + "/" + texts.size());
                }
            }
        } catch (StopProgressException e) {
            throw new RuntimeException("Vocabulary building was stopped by user.", e);
        }

        // Highest document frequency first; equal frequencies in term order, so the indices are
        // the same on every run.
        Map<String, Integer> vocabulary = new LinkedHashMap<>();
        Map<String, Integer> keptFrequencies = new LinkedHashMap<>();
        // Example: a=5, c=3, b=3 with maxVocab 2 keeps a then b; c loses the tie by term order and
        // is cut.
        documentFrequencies.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(maxVocab)
                .forEach(e -> {
                    // The index is the map size before the put, so indices run 0, 1, 2 in rank
                    // order.
                    vocabulary.put(e.getKey(), vocabulary.size());
                    keptFrequencies.put(e.getKey(), e.getValue());
                });

        // No chunks gives 0 instead of a division by zero, and an empty vocabulary is still
        // written.
        double avgDocLength = texts.isEmpty() ? 0 : (double) totalTokens / texts.size();
        var stats = new VocabularyStats(language, texts.size(), avgDocLength, vocabulary, keptFrequencies);

        File outputFile = new File(dataDir, "vocab.json");
        Gson gson = pretty ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
        try {
            // Creates the data directory if needed; a location that cannot be written fails in the
            // writer and returns 2.
            new File(dataDir).mkdirs();
            try (Writer writer = Files.newBufferedWriter(outputFile.toPath(), StandardCharsets.UTF_8)) {
                gson.toJson(stats, writer);
            }
        } catch (IOException e) {
            log.error("writing vocabulary: " + e.getMessage());
            return 2;
        }

        if (tracker != null) {
            tracker.complete();
        }

        log.info("Documents: " + texts.size());
        log.info("Vocabulary size: " + vocabulary.size() + " (of " + documentFrequencies.size() + " terms)");
        if (verbose) {
            log.info("Language: " + language);
            log.info("Avg doc length: " + String.format("%.1f tokens", avgDocLength));
        }
        log.info("  -> " + outputFile);
        return 0;
    }

    /**
     * Reads the file as a stream of JSON values, so both one chunk a line and pretty-printed
     * chunks spread over several lines are read. Values without a "text" are skipped.
     */
    private static List<String> readTexts(File chunksFile) throws IOException {
        List<String> texts = new ArrayList<>();
        try (JsonReader reader = new JsonReader(Files.newBufferedReader(chunksFile.toPath(), StandardCharsets.UTF_8))) {
            // Lenient mode lets the reader accept several top-level values in one file.
            reader.setStrictness(Strictness.LENIENT);
            // One JSON value per pass until the end of the file.
            while (reader.peek() != JsonToken.END_DOCUMENT) {
                JsonElement element = JsonParser.parseReader(reader);
                if (element.isJsonObject()) {
                    JsonObject chunk = element.getAsJsonObject();
                    // A text that is an object or array is skipped; a number or boolean is kept as
                    // its string form.
                    if (chunk.has("text") && chunk.get("text").isJsonPrimitive())
                        texts.add(chunk.get("text").getAsString());
                }
            }
        }
        return texts;
    }
}
