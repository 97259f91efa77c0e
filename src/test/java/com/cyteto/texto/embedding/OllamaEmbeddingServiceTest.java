/*
 * Sends texts to the embedding service through a local HTTP server started from llm_server.py,
 * reached by setting the embedding server URL to its /api/embed path. It checks that vectors have
 * 64 dimensions, repeat for the same text and lie closer for similar sentences by cosine, and that
 * a 400 reply's message appears in the IOException.
 */
package com.cyteto.texto.embedding;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.config.TextoConfig;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class OllamaEmbeddingServiceTest {

    /**
     * Plain cosine similarity; a zero vector would make it NaN.
     */
    private static double cosine(double[] a, double[] b) {
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return dot / Math.sqrt(na * nb);
    }

    @Test
    void embedsThroughTheConfiguredServer() throws Exception {
        try (StandIn s = StandIn.start("llm_server.py")) {
            TextoConfig config = new TextoConfig();
            config.getEmbeddingServer().setUrl(s.url() + "/api/embed");
            EmbeddingService service = new OllamaEmbeddingService(config.getEmbeddingServer());

            double[] a = service.embed("Install the printer driver");
            double[] near = service.embed("Download the printer driver");
            double[] far = service.embed("Football match results");
            assertEquals(64, a.length);
            assertArrayEquals(a, service.embed("Install the printer driver"));
            // Requires a clear margin of 0.3, not just a higher score, and prints both values on
            // failure.
            assertTrue(cosine(a, near) > cosine(a, far) + 0.3, cosine(a, near) + " vs " + cosine(a, far));

            // The server's error message travels in the exception.
            config.getEmbeddingServer().setModel("");
            IOException e = assertThrows(IOException.class,
                    () -> new OllamaEmbeddingService(config.getEmbeddingServer()).embed("text"));
            assertTrue(e.getMessage().contains("HTTP 400: model is required"), e.getMessage());
        }
    }
}
