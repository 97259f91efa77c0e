package com.cyteto.texto.api;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.embedding.BM25Service;
import com.cyteto.texto.embedding.EmbeddingService;
import com.cyteto.texto.embedding.OllamaEmbeddingService;
import com.cyteto.texto.embedding.SparseVector;
import com.cyteto.texto.embedding.VocabularyStats;
import com.cyteto.texto.llm.Message;
import com.cyteto.texto.llmclient.ChatResponse;
import com.cyteto.texto.llmclient.LlmClient;
import com.cyteto.texto.llmclient.LlmClientFactory;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.vectordb.VectorDatabase;
import com.cyteto.texto.vectordb.VectorDatabaseFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Conversation session.
 * Holds state across multiple questions.
 * Implements RAG with conversation history.
 */
public class Conversation {

    private static final Logger log = LogManager.getLogger(Conversation.class);

    private final TextoConfig config;
    private final boolean verbose;
    private final boolean denseOnly;
    private final List<Message> history = new ArrayList<>();
    private final SiteConfig siteConfig;

    private ProgressTracker progressTracker;
    private boolean parametersWritten = false;

    private EmbeddingService embeddingService;
    private VectorDatabase vectorDb;
    private LlmClient llmClient;
    private BM25Service bm25Service;

    /**
     * Create a conversation session.
     *
     * @param config     the configuration
     * @param siteConfig the site configuration
     * @param verbose    whether to enable verbose output
     * @param denseOnly  whether to use dense-only search
     */
    public Conversation(TextoConfig config, SiteConfig siteConfig, boolean verbose, boolean denseOnly) {
        this(config, siteConfig, verbose, denseOnly, null);
    }

    /**
     * Create a conversation session.
     *
     * @param config          the configuration
     * @param siteConfig      the site configuration
     * @param verbose         whether to enable verbose output
     * @param denseOnly       whether to use dense-only search
     * @param progressTracker optional progress tracker
     */
    public Conversation(TextoConfig config, SiteConfig siteConfig, boolean verbose, boolean denseOnly, ProgressTracker progressTracker) {
        this.config = config;
        this.siteConfig = siteConfig;
        this.verbose = verbose;
        this.denseOnly = denseOnly;
        this.progressTracker = progressTracker;
    }

    /**
     * Set the progress tracker for question progress.
     */
    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    private void initServices() throws IOException {
        if (embeddingService == null) {
            embeddingService = new OllamaEmbeddingService(config.getEmbeddingServer());
        }
        if (vectorDb == null) {
            vectorDb = VectorDatabaseFactory.create(config, config.getSiteDataDir(siteConfig));
        }
        if (llmClient == null) {
            llmClient = LlmClientFactory.create(siteConfig.getChatLlmServer());
        }
        if (bm25Service == null && !denseOnly) {
            String vocabFile = config.getSiteDataDir(siteConfig) + "/vocab.json";
            if (new File(vocabFile).exists()) {
                VocabularyStats vocabStats = VocabularyStats.load(vocabFile);
                bm25Service = new BM25Service(vocabStats);
            }
        }
    }

    /**
     * Ask a question. Handles the full RAG flow:
     * - Rewrites the question for search if there is conversation history
     * - Retrieves relevant chunks from the vector database
     * - Expands context with sequential window
     * - Builds system prompt with context
     * - Calls the LLM with the actual question (not rewritten)
     * - Adds turn to conversation history
     *
     * @param question the question to ask
     * @return the answer
     */
    public Answer ask(String question) {
        try {
            initServices();

            if (!parametersWritten) {
                parametersWritten = true;
                java.util.Map<String, String> extraParams = new java.util.LinkedHashMap<>();
                extraParams.put("searchMode", denseOnly ? "dense" : "hybrid");
                try {
                    config.writeParametersFile(
                        new java.io.File(config.getSiteTempDir(siteConfig), "conversation-parameters.txt"),
                        "conversation", siteConfig.getName(),
                        config.getCollectionName(siteConfig),
                        denseOnly,
                        siteConfig.getChatLlmServer(),
                        extraParams);
                } catch (IOException e) {
                    log.warn("Could not write parameters file: " + e.getMessage());
                }
            }

            // 5 steps when history exists (rewrite + 4), 4 steps for first question
            int totalSteps = history.isEmpty() ? 4 : 5;
            if (progressTracker != null) {
                progressTracker.start(totalSteps);
            }

            log.info("Question: " + question);
            log.info("");

            // 1. Optionally rewrite the question for search (works with history)
            String searchQuery = question;
            if (!history.isEmpty()) {
                if (progressTracker != null) {
                    progressTracker.step("Rewriting query for context");
                }
                searchQuery = rewriteQuery(question);
                if (verbose) {
                    log.info("Rewritten search query: " + searchQuery);
                }
            }

            // 2. Generate embedding for the search query
            if (progressTracker != null) {
                progressTracker.step("Generating embedding");
            }
            if (verbose) {
                log.info("Generating embedding for question...");
            }
            double[] questionEmbedding = embeddingService.embed(searchQuery);

            // 3. Retrieve relevant context from the vector database
            if (progressTracker != null) {
                progressTracker.step("Searching vector database");
            }
            if (verbose) {
                log.info("Retrieving relevant context from collection '" + config.getCollectionName(siteConfig) + "'...");
            }

            com.google.gson.JsonArray results;
            if (bm25Service != null) {
                // Use hybrid search
                SparseVector sparseVector = bm25Service.generateSparseVector(searchQuery);
                com.google.gson.Gson gson = new com.google.gson.Gson();
                com.google.gson.JsonObject sparseVectorJson =
                    gson.toJsonTree(sparseVector.toQdrantFormat()).getAsJsonObject();

                results = vectorDb.hybridSearch(
                    config.getCollectionName(siteConfig),
                    questionEmbedding,
                    sparseVectorJson,
                    config.getContextWindow(),
                    verbose
                );
            } else {
                // Use dense-only search
                results = vectorDb.search(
                    config.getCollectionName(siteConfig),
                    questionEmbedding,
                    config.getContextWindow(),
                    verbose
                );
            }

            appendSearchToLlmLog(searchQuery, bm25Service != null ? "hybrid" : "dense", results);

            if (results.size() == 0) {
                log.info("No relevant context found in the collection.");
                log.info("Try ingesting some documents first with: texto ingest <document> -c " + config.getCollectionName(siteConfig));
                if (progressTracker != null) {
                    progressTracker.complete();
                }
                return new Answer("No relevant context found in the collection. Try ingesting some documents first with: texto ingest <document> -c " + config.getCollectionName(siteConfig),
                    java.util.Collections.emptyList());
            }

            // Log search results
            if (verbose) {
                logSearchResults(results);
            }

            // 4. Expand context window sequentially
            if (progressTracker != null) {
                progressTracker.step("Expanding context window");
            }
            int windowSize = config.getContextWindow();

            java.util.Map<String, com.google.gson.JsonObject> expandedChunks = new java.util.TreeMap<>();

            for (int i = 0; i < results.size(); i++) {
                com.google.gson.JsonObject result = results.get(i).getAsJsonObject();
                com.google.gson.JsonObject payload = result.getAsJsonObject("payload");

                if (payload.has("source")) {
                    com.google.gson.JsonObject source = payload.getAsJsonObject("source");

                    if (source.has("documentName") && source.has("sequenceNumber")) {
                        String docName = source.get("documentName").getAsString();
                        int seq = source.get("sequenceNumber").getAsInt();

                        // Expand window: get chunks around this sequence number
                        int minSeq = Math.max(0, seq - windowSize);
                        int maxSeq = seq + windowSize;

                        if (verbose) {
                            log.info("Expanding window for chunk seq=" + seq + " to range [" + minSeq + "-" + maxSeq + "]");
                        }

                        // Query for additional chunks in this range
                        com.google.gson.JsonArray windowChunks = vectorDb.getChunksBySequence(
                            config.getCollectionName(siteConfig),
                            docName,
                            minSeq,
                            maxSeq
                        );

                        // Add all chunks (use a map to avoid duplicates)
                        for (int j = 0; j < windowChunks.size(); j++) {
                            com.google.gson.JsonObject chunk = windowChunks.get(j).getAsJsonObject();
                            com.google.gson.JsonObject chunkPayload = chunk.getAsJsonObject("payload");

                            if (chunkPayload.has("source")) {
                                com.google.gson.JsonObject chunkSource = chunkPayload.getAsJsonObject("source");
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

            // 5. Collect unique source URLs
            java.util.Set<String> sourceUrls = new java.util.LinkedHashSet<>();
            for (com.google.gson.JsonObject payload : expandedChunks.values()) {
                if (payload.has("source")) {
                    com.google.gson.JsonObject source = payload.getAsJsonObject("source");
                    if (source.has("sourceUrl")) {
                        sourceUrls.add(source.get("sourceUrl").getAsString());
                    }
                }
            }

            // 6. Build system prompt with context
            String systemPrompt = buildSystemPrompt(expandedChunks);

            // Write request to files
            writeLlmRequestFiles(systemPrompt, question, searchQuery, sourceUrls);

            // Log context and request
            if (verbose) {
                logContext(systemPrompt);
                logLlmRequest(systemPrompt, question);
            }

            // 7. Call LLM with the ACTUAL question (not the rewritten query)
            if (progressTracker != null) {
                progressTracker.step("Waiting for LLM response");
            }
            ChatResponse chatResponse = llmClient.chat(systemPrompt, history, question);

            if (progressTracker != null) {
                progressTracker.complete();
            }

            String answerText = chatResponse.getText();

            appendAnswerToLlmLog(answerText);

            // Add to history
            history.add(Message.user(question));
            history.add(Message.assistant(answerText));

            // Log sources
            if (!sourceUrls.isEmpty()) {
                log.info("");
                log.info("Sources:");
                for (String sourceUrl : sourceUrls) {
                    log.info("  - " + sourceUrl);
                }
            }

            return new Answer(answerText, new java.util.ArrayList<>(sourceUrls), chatResponse.getTokenUsage());

        } catch (StopProgressException e) {
            throw new RuntimeException("Conversation was stopped by user.", e);
        } catch (IOException e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Get the conversation history (unmodifiable).
     *
     * @return the list of messages
     */
    public List<Message> getHistory() {
        return Collections.unmodifiableList(history);
    }

    /**
     * Clear the conversation history.
     */
    public void clearHistory() {
        history.clear();
    }

    /**
     * Close the conversation and release resources.
     */
    public void close() throws IOException {
        if (vectorDb != null) {
            vectorDb.close();
            vectorDb = null;
        }
    }

    /**
     * Rewrite the question as a self-contained search query using conversation history.
     */
    private String rewriteQuery(String question) throws IOException {
        StringBuilder userMessage = new StringBuilder();
        userMessage.append("Conversation history:\n");
        for (Message msg : history) {
            userMessage.append(msg.getRole().getValue()).append(": ").append(msg.getContent()).append("\n");
        }
        userMessage.append("\nFollow-up question: ").append(question);

        String rewritten = llmClient.chat(
            "Rewrite the following follow-up question into a self-contained search query " +
            "that resolves all references from the conversation history. " +
            "Output only the rewritten query, nothing else.",
            userMessage.toString()
        ).getText();

        return rewritten.trim();
    }

    /**
     * Build the system prompt with retrieved context.
     */
    private String buildSystemPrompt(java.util.Map<String, com.google.gson.JsonObject> expandedChunks) {
        return PromptBuilder.buildAnsweringPrompt(siteConfig, expandedChunks);
    }

    /**
     * Log the search results returned from the vector database.
     *
     * @param results The search results from the vector database
     */
    private void logSearchResults(com.google.gson.JsonArray results) {
        log.info("");
        log.info("========================================");
        log.info("Search Results from Vector Database:");
        log.info("========================================");

        for (int i = 0; i < results.size(); i++) {
            com.google.gson.JsonObject result = results.get(i).getAsJsonObject();
            double score = result.get("score").getAsDouble();
            com.google.gson.JsonObject payload = result.getAsJsonObject("payload");

            log.info("Result " + (i + 1) + ":");
            log.info("  Score: " + String.format("%.4f", score));

            if (payload.has("source")) {
                com.google.gson.JsonObject source = payload.getAsJsonObject("source");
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
                // Log the full text, not truncated
                log.info("  Text: " + text);
            }

            log.info("");
        }
        log.info("========================================");
        log.info("");
    }

    /**
     * Log the context/system prompt being used.
     */
    private void logContext(String systemPrompt) {
        log.info("========================================");
        log.info("Retrieved Context:");
        log.info("========================================");
        log.info(systemPrompt);
        log.info("========================================");
        log.info("");
    }

    /**
     * Log what will be sent to the LLM.
     */
    private void logLlmRequest(String systemPrompt, String question) {
        log.info("========================================");
        log.info("Complete LLM Request:");
        log.info("========================================");

        // Log system prompt
        log.info("SYSTEM PROMPT:");
        log.info("----------------------------------------");
        log.info(systemPrompt);
        log.info("----------------------------------------");
        log.info("");

        // Log conversation history if present
        if (!history.isEmpty()) {
            log.info("CONVERSATION HISTORY:");
            log.info("----------------------------------------");
            for (Message msg : history) {
                log.info("[" + msg.getRole() + "] " + msg.getContent());
            }
            log.info("----------------------------------------");
            log.info("");
        }

        // Log actual question
        log.info("USER QUESTION:");
        log.info("----------------------------------------");
        log.info(question);
        log.info("----------------------------------------");
        log.info("");
        log.info("Sending to LLM...");
        log.info("");
    }

    /**
     * Write the LLM request to files.
     * Writes both a human-readable version and a true Ollama API JSON request,
     * and appends the interaction to llm.log.
     *
     * @param systemPrompt The system prompt
     * @param originalQuestion The original question asked by the user
     * @param rewrittenQuestion The rewritten question used for search (if different)
     * @param sourceUrls The source URLs used in the context
     */
    private void writeLlmRequestFiles(String systemPrompt, String originalQuestion, String rewrittenQuestion, java.util.Set<String> sourceUrls) throws IOException {
        // Write human-readable version
        File llmRequestFile = new File(config.getSiteTempDir(siteConfig), "llm-question.txt");

        // Ensure temp directory exists
        llmRequestFile.getParentFile().mkdirs();

        try (java.io.BufferedWriter writer = java.nio.file.Files.newBufferedWriter(
                llmRequestFile.toPath(),
                java.nio.charset.StandardCharsets.UTF_8)) {

            // Write system prompt
            writer.write("=== SYSTEM PROMPT ===\n\n");
            writer.write(systemPrompt);

            // Write conversation history if present
            if (!history.isEmpty()) {
                writer.write("\n=== CONVERSATION HISTORY ===\n\n");
                for (Message msg : history) {
                    writer.write("[" + msg.getRole() + "] " + msg.getContent() + "\n\n");
                }
            }

            // Write user question
            writer.write("\n=== USER QUESTION (original) ===\n\n");
            writer.write(originalQuestion);
            writer.write("\n");

            // Write rewritten question if different from original
            if (!originalQuestion.equals(rewrittenQuestion)) {
                writer.write("\n=== USER QUESTION (rewritten for search) ===\n\n");
                writer.write(rewrittenQuestion);
                writer.write("\n");
            }

            // Write sources
            if (!sourceUrls.isEmpty()) {
                writer.write("\n=== SOURCES ===\n\n");
                for (String sourceUrl : sourceUrls) {
                    writer.write("- " + sourceUrl + "\n");
                }
            }
        }

        log.info("LLM request saved to: " + llmRequestFile.getPath());

        // Write true Ollama API JSON request
        File llmJsonFile = new File(config.getSiteTempDir(siteConfig), "llm-question.json");

        // Build the messages array
        com.google.gson.JsonArray messages = new com.google.gson.JsonArray();

        // Add system message
        com.google.gson.JsonObject systemMsg = new com.google.gson.JsonObject();
        systemMsg.addProperty("role", "system");
        systemMsg.addProperty("content", systemPrompt);
        messages.add(systemMsg);

        // Add conversation history
        for (Message msg : history) {
            com.google.gson.JsonObject historyMsg = new com.google.gson.JsonObject();
            historyMsg.addProperty("role", msg.getRole().getValue());
            historyMsg.addProperty("content", msg.getContent());
            messages.add(historyMsg);
        }

        // Add user question (always use the original question)
        com.google.gson.JsonObject userMsg = new com.google.gson.JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", originalQuestion);
        messages.add(userMsg);

        // Build complete request
        com.google.gson.JsonObject requestBody = new com.google.gson.JsonObject();
        requestBody.addProperty("model", siteConfig.getChatLlmServer().getModel());
        requestBody.add("messages", messages);
        requestBody.addProperty("stream", false);

        // Add metadata about the conversation
        requestBody.addProperty("originalQuestion", originalQuestion);
        if (!originalQuestion.equals(rewrittenQuestion)) {
            requestBody.addProperty("rewrittenQuestion", rewrittenQuestion);
        }

        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
        try (java.io.BufferedWriter jsonWriter = java.nio.file.Files.newBufferedWriter(
                llmJsonFile.toPath(),
                java.nio.charset.StandardCharsets.UTF_8)) {
            gson.toJson(requestBody, jsonWriter);
        }

        log.info("Ollama API request saved to: " + llmJsonFile.getPath());
        log.info("");

        // Append full interaction to llm.log
        File logFile = new File(config.getSiteTempDir(siteConfig), "llm.log");
        String ts = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        try (java.io.BufferedWriter w = new java.io.BufferedWriter(
                new java.io.OutputStreamWriter(new java.io.FileOutputStream(logFile, true), java.nio.charset.StandardCharsets.UTF_8))) {
            w.write("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
            w.write("RAG ANSWER CALL  " + ts + "\n");
            w.write("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
            w.write("=== SYSTEM PROMPT ===\n\n");
            w.write(systemPrompt);
            w.write("\n");
            if (!history.isEmpty()) {
                w.write("=== HISTORY ===\n\n");
                for (Message msg : history) {
                    w.write("[" + msg.getRole().getValue() + "] " + msg.getContent() + "\n\n");
                }
            }
            w.write("=== USER QUESTION ===\n\n");
            w.write(originalQuestion);
            w.write("\n");
            if (!originalQuestion.equals(rewrittenQuestion)) {
                w.write("\n=== REWRITTEN QUERY ===\n\n");
                w.write(rewrittenQuestion);
                w.write("\n");
            }
        } catch (IOException e) {
            log.warn("Could not append to llm.log: " + e.getMessage());
        }
    }

    private void appendSearchToLlmLog(String searchQuery, String mode, com.google.gson.JsonArray results) {
        File logFile = new File(config.getSiteTempDir(siteConfig), "llm.log");
        try (java.io.BufferedWriter w = new java.io.BufferedWriter(
                new java.io.OutputStreamWriter(new java.io.FileOutputStream(logFile, true), java.nio.charset.StandardCharsets.UTF_8))) {
            w.write("--- VECTOR DB SEARCH (" + mode + ") ---\n\n");
            w.write("Query: " + searchQuery + "\n");
            w.write("Results: " + results.size() + "\n\n");
            for (int i = 0; i < results.size(); i++) {
                com.google.gson.JsonObject result = results.get(i).getAsJsonObject();
                double score = result.get("score").getAsDouble();
                com.google.gson.JsonObject payload = result.getAsJsonObject("payload");
                w.write("  [" + (i + 1) + "] score=" + String.format("%.4f", score));
                if (payload.has("source")) {
                    com.google.gson.JsonObject source = payload.getAsJsonObject("source");
                    if (source.has("documentName")) w.write("  doc=" + source.get("documentName").getAsString());
                    if (source.has("sequenceNumber")) w.write("  seq=" + source.get("sequenceNumber").getAsInt());
                    if (source.has("sourceUrl")) w.write("  url=" + source.get("sourceUrl").getAsString());
                }
                w.write("\n");
            }
            w.write("\n");
        } catch (IOException e) {
            log.warn("Could not append search results to llm.log: " + e.getMessage());
        }
    }

    private void appendAnswerToLlmLog(String answerText) {
        File logFile = new File(config.getSiteTempDir(siteConfig), "llm.log");
        try (java.io.BufferedWriter w = new java.io.BufferedWriter(
                new java.io.OutputStreamWriter(new java.io.FileOutputStream(logFile, true), java.nio.charset.StandardCharsets.UTF_8))) {
            w.write("=== LLM RESPONSE ===\n\n");
            w.write(answerText);
            w.write("\n\n");
        } catch (IOException e) {
            log.warn("Could not append LLM response to llm.log: " + e.getMessage());
        }
    }
}
