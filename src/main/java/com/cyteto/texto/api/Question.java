package com.cyteto.texto.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.embedding.BM25Service;
import com.cyteto.texto.embedding.EmbeddingService;
import com.cyteto.texto.embedding.OllamaEmbeddingService;
import com.cyteto.texto.embedding.SparseVector;
import com.cyteto.texto.embedding.VocabularyStats;
import com.cyteto.texto.llmclient.ChatResponse;
import com.cyteto.texto.llmclient.LlmClient;
import com.cyteto.texto.llmclient.LlmClientFactory;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.vectordb.VectorDatabase;
import com.cyteto.texto.vectordb.VectorDatabaseFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Question {

    private static final Logger log = LogManager.getLogger( Question.class );

    /**
     * Performs a RAG (Retrieval-Augmented Generation) question answering workflow.
     * Embeds the question, searches for relevant context, and generates a grounded answer.
     *
     * @param config Configuration instance
     * @param siteConfig Site configuration for LLM and collection settings
     * @param question The question to answer
     * @param verbose If true, displays detailed information including context chunks
     * @param denseOnly If true, use dense-only search (skip BM25 sparse vectors)
     */
    public Answer perform(TextoConfig config, SiteConfig siteConfig, String question, boolean verbose,
                          boolean denseOnly) {

        try {
            // Write parameters to temp file
            java.util.Map<String, String> extraParams = new java.util.LinkedHashMap<>();
            extraParams.put("question", question);
            extraParams.put("searchMode", denseOnly ? "dense" : "hybrid");
            try {
                config.writeParametersFile(
                    new java.io.File(config.getSiteTempDir(siteConfig), "question-parameters.txt"),
                    "question", siteConfig.getName(), config.getCollectionName( siteConfig ), denseOnly,
                    siteConfig.getChatLlmServer(), extraParams
                );
            } catch (java.io.IOException e) {
                log.warn("Could not write parameters file: " + e.getMessage());
            }

            log.info( "Question: " + question );
            log.info("");

            // Initialize services
            EmbeddingService embeddingService = new OllamaEmbeddingService( config.getEmbeddingServer() );

            VectorDatabase vectorDb = VectorDatabaseFactory.create( config, config.getSiteDataDir( siteConfig ) );

            // Create LLM service using factory
            LlmClient llmClient = LlmClientFactory.create(siteConfig.getChatLlmServer());

            // Load vocabulary for sparse vectors
            String vocabFile = config.getSiteDataDir(siteConfig) + "/vocab.json";
            VocabularyStats vocabStats = null;
            BM25Service bm25Service = null;

            if (!denseOnly && new File(vocabFile).exists()) {
                vocabStats = VocabularyStats.load(vocabFile);
                bm25Service = new BM25Service(vocabStats);
            }
            if( verbose ) {
                log.info("Generating embedding for question...");
            }

            // Generate embedding for the question
            double[] questionEmbedding = embeddingService.embed(question);

            if( verbose ) {
                log.info("Retrieving relevant context from collection '" + config.getCollectionName( siteConfig ) + "'...");
            }

            // Search for relevant chunks
            JsonArray results;
            if (bm25Service != null) {
                // Use hybrid search with both dense and sparse vectors
                SparseVector sparseVector = bm25Service.generateSparseVector(question);
                com.google.gson.Gson gson = new com.google.gson.Gson();
                JsonObject sparseVectorJson = gson.toJsonTree(sparseVector.toQdrantFormat()).getAsJsonObject();
                results = vectorDb.hybridSearch( config.getCollectionName( siteConfig ),
                    questionEmbedding, sparseVectorJson, config.getContextWindow(), verbose);
            } else {
                // Fallback to dense-only search
                results = vectorDb.search( config.getCollectionName( siteConfig ),
                    questionEmbedding, config.getContextWindow(), verbose);
            }

            if (results.size() == 0) {
                log.info( "No relevant context found in the collection." );
                log.info( "Try ingesting some documents first with: texto ingest <document> -c "
                                + config.getCollectionName( siteConfig ) );
                return new Answer( "No relevant context found in the collection. Try ingesting some documents first with: texto ingest <document> -c " + config.getCollectionName( siteConfig ), Collections.emptyList() );
            }

            if (verbose) {
                log.info("");
                log.info("========================================");
                log.info("Search Results from Vector Database:");
                log.info("========================================");
                for (int i = 0; i < results.size(); i++) {
                    JsonObject result = results.get(i).getAsJsonObject();
                    double score = result.get("score").getAsDouble();
                    JsonObject payload = result.getAsJsonObject("payload");

                    log.info("Result " + (i + 1) + ":");
                    log.info("  Score: " + String.format("%.4f", score));

                    if (payload.has("source")) {
                        JsonObject source = payload.getAsJsonObject("source");
                        if (source.has("documentName")) {
                            log.info("  Document: " + source.get("documentName").getAsString());
                        }
                        if (source.has("sourceUrl")) {
                            log.info("  Source: " + source.get("sourceUrl").getAsString());
                        }
                    }

                    if (payload.has("id")) {
                        log.info("  Chunk ID: " + payload.get("id").getAsString());
                    }

                    if (payload.has("text")) {
                        String text = payload.get("text").getAsString();
                        log.info("  Text: " + text);
                    }

                    log.info("");
                }
                log.info("========================================");
                log.info("");
            }
            int windowSize = config.getContextWindow();            // Collect unique chunks from search results and their windows
            Map<String, JsonObject> expandedChunks = new TreeMap<>();  // Key: "documentName:sequenceNumber", zero-padded to sort in document order

            for (int i = 0; i < results.size(); i++) {
                JsonObject result = results.get(i).getAsJsonObject();
                JsonObject payload = result.getAsJsonObject("payload");

                if (payload.has("source")) {
                    JsonObject source = payload.getAsJsonObject("source");
                    if (source.has("documentName") && source.has("sequenceNumber")) {
                        String docName = source.get("documentName").getAsString();
                        int seq = source.get("sequenceNumber").getAsInt();

                        // Fetch chunks in the window around this match
                        int minSeq = Math.max(0, seq - windowSize);
                        int maxSeq = seq + windowSize;

                        if( verbose ) {
                            log.info("Expanding window for chunk seq=" + seq + " to range [" + minSeq + "-" + maxSeq + "]");
                        }

                        JsonArray windowChunks = vectorDb.getChunksBySequence(
                            config.getCollectionName( siteConfig ),
                            docName,
                            minSeq,
                            maxSeq
                        );

                        // Add all chunks from this window to our collection
                        for (int j = 0; j < windowChunks.size(); j++) {
                            JsonObject chunk = windowChunks.get(j).getAsJsonObject();
                            JsonObject chunkPayload = chunk.getAsJsonObject("payload");

                            if (chunkPayload.has("source")) {
                                JsonObject chunkSource = chunkPayload.getAsJsonObject("source");
                                if (chunkSource.has("sequenceNumber")) {
                                    int chunkSeq = chunkSource.get("sequenceNumber").getAsInt();
                                    String key = docName + ":" + String.format("%010d", chunkSeq);

                                    expandedChunks.put(key, chunkPayload);
                                }
                            }
                        }
                    }
                }
            }

            // Collect source URLs from all expanded chunks
            Set<String> sourceUrls = new LinkedHashSet<>();
            for (JsonObject payload : expandedChunks.values()) {
                if (payload.has("source")) {
                    JsonObject source = payload.getAsJsonObject("source");
                    if (source.has("sourceUrl")) {
                        sourceUrls.add(source.get("sourceUrl").getAsString());
                    }
                }
            }

            // Build context prompt using PromptBuilder
            String systemPrompt = PromptBuilder.buildAnsweringPrompt( siteConfig, expandedChunks );

            // Write complete LLM request to file
            File llmRequestFile = new File( config.getSiteTempDir( siteConfig ), "llm-question.txt");
            llmRequestFile.getParentFile().mkdirs();
            try (BufferedWriter writer = Files.newBufferedWriter(llmRequestFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("=== SYSTEM PROMPT ===\n\n");
                writer.write(systemPrompt);
                writer.write("\n=== USER QUESTION ===\n\n");
                writer.write(question);
                writer.write("\n");

                // Add source references if available
                if (!sourceUrls.isEmpty()) {
                    writer.write("\n=== SOURCES ===\n\n");
                    for (String sourceUrl : sourceUrls) {
                        writer.write("- " + sourceUrl + "\n");
                    }
                }
            }
            log.info("LLM request saved to: " + llmRequestFile.getPath());

            // Write complete API request to JSON file
            File llmJsonFile = new File( config.getSiteTempDir( siteConfig ), "llm-question.json" );

            com.google.gson.JsonArray messages = new com.google.gson.JsonArray();

            JsonObject systemMsg = new JsonObject();
            systemMsg.addProperty( "role", "system" );
            systemMsg.addProperty( "content", systemPrompt );
            messages.add(systemMsg);

            JsonObject userMsg = new JsonObject();
            userMsg.addProperty( "role", "user" );
            userMsg.addProperty( "content", question );
            messages.add(userMsg);

            JsonObject requestBody = new JsonObject();
            requestBody.addProperty( "model", siteConfig.getChatLlmServer().getModel() );
            requestBody.add("messages", messages);
            requestBody.addProperty( "stream", false );

            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
            try (java.io.BufferedWriter jsonWriter = java.nio.file.Files.newBufferedWriter(
                    llmJsonFile.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                gson.toJson(requestBody, jsonWriter);
            }
            log.info("Ollama API request saved to: " + llmJsonFile.getPath());
            log.info("");

            if (verbose) {
                log.info("========================================");
                log.info("Retrieved Context:");
                log.info("========================================");
                log.info(systemPrompt);
                log.info("========================================");
                log.info("");
            }

            if (verbose) {
                // Print the complete LLM request
                log.info("========================================");
                log.info("Complete LLM Request:");
                log.info("========================================");
                log.info("SYSTEM PROMPT:");
                log.info("----------------------------------------");
                log.info(systemPrompt);
                log.info("----------------------------------------");
                log.info("");
                log.info("USER QUESTION:");
                log.info("----------------------------------------");
                log.info(question);
                log.info("----------------------------------------");
                log.info("");
                log.info("Sending to LLM...");
                log.info("");
            }

            // Call LLM service with separated system prompt and user question
            ChatResponse chatResponse = llmClient.chat(systemPrompt, question);
            String answer = chatResponse.getText();

            // Display sources after the answer
            if (!sourceUrls.isEmpty()) {
                log.info("");
                log.info("Sources:");
                for (String sourceUrl : sourceUrls) {
                    log.info("  - " + sourceUrl);
                }
            }

            vectorDb.close();

            return new Answer( answer, new ArrayList<>( sourceUrls ), chatResponse.getTokenUsage() );

        } catch( IOException e ) {
            log.error( e.getMessage() );
            throw new RuntimeException( e );
        }
    }
}
