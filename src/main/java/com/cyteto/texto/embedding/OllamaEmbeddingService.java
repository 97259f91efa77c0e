/*
 * Embeds one text per call through an Ollama endpoint and converts the reply's first vector to a
 * double array. embed builds the JSON body from the config's model, posts it to the config's url
 * and maps transport failures, non-2xx replies and replies without vectors to IOException.
 */
package com.cyteto.texto.embedding;

import com.cyteto.texto.llmclient.LlmClientConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Embeds texts through Ollama's /api/embed call: posts {"model", "input"} to the configured url
 * and returns the first vector of the reply's "embeddings".
 */
public class OllamaEmbeddingService implements EmbeddingService {

    private final LlmClientConfig config;
    /**
     * The client is reused across calls. Only a connect timeout is set, and the request carries no
     * timeout, so a slow reply is waited for.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(30))
            .build();
    private final Gson gson = new Gson();

    public OllamaEmbeddingService(LlmClientConfig config) {
        this.config = config;
    }

    @Override
    public double[] embed(String text) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.getModel());
        body.addProperty("input", text);

        // The configured url is used as the full endpoint address; no path is appended.
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.getUrl()))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            throw new IOException("Embedding request to " + config.getUrl() + " was interrupted", e);
        } catch (IOException e) {
            // A refused connection carries no message of its own.
            throw new IOException("Embedding request to " + config.getUrl() + " failed: " + e, e);
        }

        // Ollama reports errors as {"error": "..."}.
        JsonObject reply;
        try {
            // The reply is parsed before the status check so that an error reply's message can be
            // used. A body that is not a JSON object leaves reply null.
            reply = gson.fromJson(response.body(), JsonObject.class);
        } catch (RuntimeException e) {
            reply = null;
        }
        // Integer division groups statuses by class: 204 gives 2 and passes, while 404 gives 4 and
        // fails.
        if (response.statusCode() / 100 != 2) {
            String message = reply != null && reply.has("error") ? reply.get("error").getAsString() : response.body();
            throw new IOException("Embedding request to " + config.getUrl() + " failed: HTTP "
                    + response.statusCode() + ": " + message);
        }
        if (reply == null || !reply.has("embeddings") || reply.getAsJsonArray("embeddings").isEmpty()) {
            throw new IOException("Embedding reply from " + config.getUrl() + " holds no embeddings");
        }

        // Only one input is sent, so only the first vector is read.
        JsonArray vector = reply.getAsJsonArray("embeddings").get(0).getAsJsonArray();
        double[] result = new double[vector.size()];
        int i = 0;
        for (JsonElement value : vector) {
            result[i++] = value.getAsDouble();
        }
        return result;
    }
}
