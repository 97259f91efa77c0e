package com.cyteto.texto.embedding;

import java.io.IOException;

/**
 * Turns a text into a dense embedding vector.
 */
public interface EmbeddingService {

    double[] embed(String text) throws IOException;
}
