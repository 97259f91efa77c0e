package com.cyteto.texto.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.vectordb.VectorDatabase;
import com.cyteto.texto.vectordb.VectorDatabaseFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Importing {

    private static final Logger log = LogManager.getLogger(Importing.class);

    /**
     * Import embeddings into vector database.
     *
     * @param config           application configuration
     * @param dataDir         data directory
     * @param inputFile       JSONL file containing embedded chunks
     * @param collectionName  collection name / namespace
     * @param batchSize       batch size for import
     * @param denseOnly       whether to import dense vectors only
     * @param verbose         verbose output
     * @param tracker         progress tracker
     * @return exit code (0=success, 2=error)
     */
    public static int perform(TextoConfig config,
                                  String dataDir,
                                  File inputFile,
                                  String collectionName,
                                  int batchSize,
                                  boolean denseOnly,
                                  boolean verbose,
                                  ProgressTracker tracker) {
        log.info("===============================================");
        log.info("import - Import embeddings into vector database");
        log.info("===============================================");

        try {
            String displayName = inputFile.getName();

            // Initialize vector database
            VectorDatabase vectorDb = VectorDatabaseFactory.create(config, dataDir);

            // Process JSONL file
            log.info("\nProcessing: " + displayName);
            log.info("Collection: " + collectionName);
            if (verbose) {
                log.info("Mode: " + (denseOnly ? "Dense vectors only" : "Hybrid (dense + sparse vectors, default)"));
            }

            // The vector database is closed whether or not the import succeeds.
            try {
                importJsonlFile(inputFile.getAbsolutePath(), collectionName, vectorDb, batchSize, denseOnly, verbose, tracker );
            } finally {
                vectorDb.close();
            }

            return 0;

        } catch (IOException e) {
            // Only IOException maps to exit code 2. A user stop and runtime failures from the
            // database leave this method as exceptions.
            log.error("importing file: " + e.getMessage());
            return 2;
        }
    }

    private static void importJsonlFile(String inputPath,
                                       String collectionName,
                                       VectorDatabase vectorDb,
                                       int batchSize,
                                       boolean denseOnly,
                                       boolean verbose,
                                       ProgressTracker tracker)
                                           throws IOException {
        File inputFile = new File(inputPath);

        if (!inputFile.exists()) {
            throw new IOException("Input file does not exist: " + inputPath);
        }

        // Pre-count lines for progress indicator
        int totalLines = countLines(inputFile);

        // The tracker steps once per batch, so its total is the number of batches. A batch size
        // below 1 flushes every chunk on its own.
        if ( tracker != null ) {
            int chunksPerBatch = Math.max(1, batchSize);
            tracker.start((totalLines + chunksPerBatch - 1) / chunksPerBatch);
        }

        Gson gson = new Gson();
        int importedCount = 0;
        int errorCount = 0;

        JsonArray batch = new JsonArray();
        // Stays -1 until the first chunk with an embedding. That chunk fixes the vector size and
        // collection schema for the whole file, and later chunks are not checked against it.
        int vectorSize = -1; // Will be determined from first chunk
        // Stays null if no chunk carries an embedding.
        Boolean useHybrid = null; // Will be determined from first chunk

        try (BufferedReader reader = Files.newBufferedReader(Paths.get(inputPath))) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                try {
                    JsonObject jsonObject = gson.fromJson(line, JsonObject.class);

                    // Verify embedding exists
                    if (!jsonObject.has("embedding")) {
                        // Such chunks count as errors and are never sent to the database.
                        log.error("Skipping chunk without embedding");
                        errorCount++;
                        continue;
                    }

                    // Determine vector size and hybrid mode from first chunk
                    if (vectorSize == -1) {
                        // If "embedding" is not an array, this throws before vectorSize is set, so
                        // the next chunk tries again.
                        vectorSize = jsonObject.getAsJsonArray("embedding").size();
                        boolean hasSparseVectors = jsonObject.has("sparseVector");

                        // Determine if we should use hybrid mode
                        useHybrid = !denseOnly && hasSparseVectors;

                        if (verbose) {
                            log.info("Vector size: " + vectorSize);
                            log.info("Sparse vectors detected: " + hasSparseVectors);
                            log.info("Using hybrid mode: " + useHybrid);
                        }

                        // Create collection with appropriate schema
                        if (useHybrid) {
                            // Runs once. If creating the collection throws, vectorSize is already
                            // set, so creation is not retried and the chunk counts as one error.
                            vectorDb.createHybridCollectionIfNotExists(collectionName, vectorSize);
                        } else {
                            vectorDb.createCollectionIfNotExists(collectionName, vectorSize);
                        }
                    }

                    // Add to batch
                    batch.add(jsonObject);

                    // Import batch when full
                    if (batch.size() >= batchSize) {
                        // useHybrid is set here, because every chunk reaching the batch passed
                        // through the first-chunk block.
                        if (useHybrid) {
                            vectorDb.importHybridChunksBatch(collectionName, batch);
                        } else {
                            vectorDb.importChunksBatch(collectionName, batch);
                        }
                        // If the import call throws, the batch is kept and resent together with
                        // the next chunk. errorCount then rises by one, not by the batch size.
                        importedCount += batch.size();
                        if (verbose) {
                            log.info("Imported " + importedCount + " chunks...");
                        }
                        if (tracker != null) {
                            tracker.step("Imported " + importedCount + "/" + totalLines + " chunks");
                        }
                        batch = new JsonArray();
                    }

                } catch (StopProgressException e) {
                    throw new RuntimeException("Import was stopped by user.", e);

                } catch (Exception e) {
                    // The number is the position among imported chunks, not the line number.
                    log.error("Error processing chunk " + (importedCount + 1) + ": " + e.getMessage());
                    errorCount++;
                }
            }

            // Import remaining chunks in batch
            if (batch.size() > 0) {
                // A failure in this final flush is not handled per chunk; it propagates out of
                // this method.
                if (useHybrid != null && useHybrid) {
                    vectorDb.importHybridChunksBatch(collectionName, batch);
                } else if (useHybrid != null) {
                    vectorDb.importChunksBatch(collectionName, batch);
                }
                importedCount += batch.size();
            }
        }

        // Reached only when the whole file was read and the final flush succeeded.
        if (tracker != null) {
            tracker.complete();
        }

        log.info("  Imported " + importedCount + " chunks to collection '" + collectionName + "'");
        if (errorCount > 0) {
            log.info("  Failed to import " + errorCount + " chunks");
        }
    }

    /**
     * Count the number of non-empty lines in a file for progress tracking.
     */
    private static int countLines(File file) {
        // On an IOException the count so far is returned with a warning, so the progress total may
        // be low.
        int count = 0;
        try (BufferedReader reader = Files.newBufferedReader(
                file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    count++;
                }
            }
        } catch (IOException e) {
            log.warn("Could not count lines in " + file + ": " + e.getMessage());
        }
        return count;
    }
}
