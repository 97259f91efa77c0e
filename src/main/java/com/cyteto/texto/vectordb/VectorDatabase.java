/*
 * Declares the operations a vector store offers to the rest of the program: creating a plain or
 * hybrid collection sized to the embedding dimension, importing chunks in batches, searching by a
 * dense vector, a sparse vector or both, fetching a document's chunks by sequence range, and
 * closing the store.
 */
package com.cyteto.texto.vectordb;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * A vector store holding embedded chunks. Results are arrays of {id, score, payload}, the payload
 * being the chunk without its vectors.
 */
public interface VectorDatabase {

    void createCollectionIfNotExists(String collection, int vectorSize) throws IOException;

    void createHybridCollectionIfNotExists(String collection, int vectorSize) throws IOException;

    void importChunksBatch(String collection, JsonArray chunks) throws IOException;

    void importHybridChunksBatch(String collection, JsonArray chunks) throws IOException;

    JsonArray search(String collection, double[] vector, int limit, boolean verbose) throws IOException;

    JsonArray sparseSearch(String collection, JsonObject sparseVector, int limit) throws IOException;

    JsonArray hybridSearch(String collection, double[] vector, JsonObject sparseVector, int limit, boolean verbose) throws IOException;

    /**
     * Selects chunks by document name and a sequence-number range instead of by vector similarity.
     */
    JsonArray getChunksBySequence(String collection, String documentName, int minSeq, int maxSeq) throws IOException;

    void close() throws IOException;
}
