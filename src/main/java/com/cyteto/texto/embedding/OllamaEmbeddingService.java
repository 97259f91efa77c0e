package com.cyteto.texto.embedding;

import com.cyteto.texto.llmclient.LlmClientConfig;

import java.io.IOException;

public class OllamaEmbeddingService implements EmbeddingService {

    public OllamaEmbeddingService(LlmClientConfig config) {
    }

    @Override
    public double[] embed(String text) throws IOException {
        throw new UnsupportedOperationException("issue 6");
    }
}
