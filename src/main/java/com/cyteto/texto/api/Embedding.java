package com.cyteto.texto.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.cyteto.texto.cli.InputHelper;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.embedding.BM25Service;
import com.cyteto.texto.embedding.EmbeddingService;
import com.cyteto.texto.embedding.OllamaEmbeddingService;
import com.cyteto.texto.embedding.SparseVector;
import com.cyteto.texto.embedding.StopwordLoader;
import com.cyteto.texto.embedding.VocabularyStats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Embedding {

    private static final Logger log = LogManager.getLogger(Embedding.class);

    /**
     * Generate embeddings for files (BM25 sparse vectors and dense vectors).
     *
     * @param config app config
     * @param tempDir output directory or output file path
     * @param dataDir data directory containing vocab.json
     * @param input input file path
     * @param language language code used for stopwords
     * @param bm25K1 BM25 k1 parameter (term frequency saturation)
     * @param bm25B BM25 b parameter (length normalization)
     * @param verbose print verbose output
     * @param pretty format JSON with indentation
     * @param tracker progress tracker (may be null)
     */
    public static int embed(TextoConfig config,
      String tempDir,
      String dataDir,
      String input,
      String language,
      double bm25K1,
      double bm25B,
      boolean verbose,
      boolean pretty,
      ProgressTracker tracker ) {
        log.info("==============================================");
        log.info("embed - Create semantic and textual embeddings");
        log.info("==============================================");

        File tempFile = null;

        try {
            File inputFile = new File( input );

            String displayName = inputFile.getName();
            String outputPath = tempDir;
            File outputLocation = new File( outputPath );

            // A path with a file extension is used as the output file itself; otherwise it is
            // treated as a directory. Example: input "docs.jsonl" with tempDir "out" gives
            // "out/docs-embedded.jsonl", and input "docs.txt" gives "out/docs.txt-embedded.jsonl".
            if ( InputHelper.hasFileExtension( outputPath ) ) {
                // outputPath = .../embedded.jsonl -> use as-is
            } else {
                // outputPath = ... -> create directories, write to ...../embedded.jsonl
                outputLocation.mkdirs();
                String baseFilename;
                if ( displayName.endsWith( ".jsonl" ) ) {
                    // Strips the 6 characters of ".jsonl" before adding the suffix.
                    baseFilename = displayName.substring( 0, displayName.length() - 6 ) + "-embedded.jsonl";
                } else {
                    baseFilename = displayName + "-embedded.jsonl";
                }
                outputPath = new File( outputLocation, baseFilename ).getPath();
            }

            // Initialize embedding service
            EmbeddingService embeddingService = new OllamaEmbeddingService( config.getEmbeddingServer() );

            // Initialize BM25 service
            String vocabFile = dataDir + "/vocab.json";
            if ( verbose ) {
                log.info( "Loading vocabulary from: " + vocabFile );
                log.info( "Language: " + language );
            }
            VocabularyStats vocabStats = VocabularyStats.load( vocabFile );
            BM25Service bm25Service = new BM25Service( vocabStats, bm25K1, bm25B, StopwordLoader.getStopwords( language ) );

            if ( verbose ) {
                log.info( "Vocabulary size: " + vocabStats.getVocabularySize() );
                log.info( "BM25 parameters: k1=" + bm25K1 + ", b=" + bm25B );
            }

            // Process JSONL file
            if ( verbose ) {
                log.info( "\nProcessing: " + displayName );
            }
            processJsonlFile( inputFile.getAbsolutePath(), outputPath, embeddingService, verbose, bm25Service, pretty, tracker );
            log.info( "  -> " + outputPath );

            return 0;

        } catch ( IOException e ) {
            // Only IOException maps to exit code 2. A user stop, rethrown as RuntimeException, and
            // other runtime failures leave this method as exceptions.
            log.error( "processing file: " + e.getMessage() );
            return 2;

        } finally {
            if ( tempFile != null ) {
                tempFile.delete();
            }
        }
    }

    /*
	 * Process JSONL file: read chunks, generate embeddings and BM25 sparse vectors, write output
	 */

    private static void processJsonlFile(
		String inputPath,
		String outputPath,
		EmbeddingService embeddingService,
		boolean verbose,
		BM25Service bm25Service,
        boolean pretty,
        ProgressTracker tracker)
            throws IOException {
        File inputFile = new File( inputPath );

        // Checked before the output is opened, so a missing input does not leave an empty output
        // file.
        if ( !inputFile.exists() ) {
			throw new IOException(
				"Input file does not exist: " + inputPath );
        }

        // Create output file (parent directories if needed)
        File outputFile = new File( outputPath );
        File parentDir = outputFile.getParentFile();
        if ( parentDir != null ) {
            parentDir.mkdirs();
        }

        // Pre-count lines for progress indicator
        int totalLines = countLines( inputFile );
        // The total counts non-empty lines, the same lines the loop processes. It is 0 if counting
        // failed.
        if ( tracker != null ) { tracker.start( totalLines); }

        // Create Gson with optional pretty printing
        Gson gson;
        if ( pretty ) {
            gson = new GsonBuilder().setPrettyPrinting().create();
        } else {
            gson = new Gson();
        }
        int processedCount = 0;
        int errorCount = 0;

        // The reader decodes UTF-8, and the writer truncates an existing output file. With pretty
        // printing each record spans several lines, so the output is no longer one JSON object per
        // line.
        try ( BufferedReader reader = Files.newBufferedReader( Paths.get( inputPath ) );
                BufferedWriter writer = Files.newBufferedWriter( Paths.get( outputPath ) ) ) {

            String line;
            while ( ( line = reader.readLine( ) ) != null ) {

                // Blank lines are skipped without counting, matching countLines().
                if ( line.trim( ).isEmpty( ) ) {
                    continue;
                }

                // Any per-chunk failure (invalid JSON, a missing "text" field, an embedding
                // service error) is logged and counted below. The chunk is not written, the loop
                // continues, and progress is not stepped for it.
                try {
                    // Parse chunk
                    JsonObject jsonObject = gson.fromJson( line,
                            JsonObject.class );

                    // Extract text
                    String text = jsonObject.get( "text" ).getAsString( );

                    // Generate dense embedding
                    if ( verbose ) {
						// Logs the full chunk text.
						log.info( "Embedding chunk " + ( processedCount + 1 ) + ": " + text );
                    }
                    double[] embedding = embeddingService
                            .embed( text );

                    // Add embedding to JSON object
                    jsonObject.add( "embedding", gson.toJsonTree( embedding ) );

                    // Generate BM25 sparse vector
                    SparseVector sparseVector = bm25Service
                            .generateSparseVector( text );

                    // Add sparse vector to JSON object
                    // Convert sparse vector to {indices: [...], values: [...]} format
                    JsonObject sparseJson = new JsonObject( );
                    // indices and values are parallel arrays describing the same sparse vector.
                    sparseJson.add( "indices", gson.toJsonTree( sparseVector.getIndices( ) ) );
                    sparseJson.add( "values", gson.toJsonTree( sparseVector.getValues( ) ) );
                    jsonObject.add( "sparseVector", sparseJson );

                    // Write updated JSON line
                    writer.write( gson.toJson( jsonObject ) );
                    writer.newLine( );

                    processedCount++;

                    // Logged for every chunk, regardless of verbose.
                    log.info( "Embedded chunk " + processedCount + "/" + totalLines );

                    if ( tracker != null ) {
                        tracker.step( "Embedding chunk " + processedCount + "/" + totalLines );
                    }

                } catch ( StopProgressException e ) {
                    // Must stay before the generic catch; otherwise a user stop would be counted
                    // as a chunk error and processing would go on.
                    throw new RuntimeException( "Embedding was stopped by user.", e );

                } catch ( Exception e ) {
                    // Get detailed error message
                    String errorMsg = e.getMessage( );
                    // Exceptions such as NullPointerException can carry no message, so the class
                    // name is logged instead.
                    if ( errorMsg == null ) {
                        errorMsg = e.getClass( ).getName( );
                    }

                    log.error( "Error processing chunk "
						+ ( processedCount + 1 ) + ": "
						+ errorMsg );
                    errorCount++;
                }
            }
        }

        // Reached only when reading and writing finished without an IOException or a stop.
        if ( tracker != null ) {
            tracker.complete();
        }

        log.info( "  Generated " + processedCount + " embeddings" );
        if ( errorCount > 0 ) {
            log.info( "  Failed to process " + errorCount + " chunks" );
        }
    }

    /**
	 * Count the number of non-empty lines in a file for progress tracking.
	 */

    private static int countLines(
		File file ) {
        // On an IOException the count so far is returned and only a warning is logged. The
        // progress total may then be low while processing still runs.
        int count = 0;
        try ( BufferedReader reader = Files.newBufferedReader( file.toPath( ), StandardCharsets.UTF_8 ) ) {
            String line;
            while ( ( line = reader.readLine( ) ) != null ) {
                if ( !line.trim( ).isEmpty( ) ) {
                    count++;
                }
            }
        } catch ( IOException e ) {
			log.warn( "Could not count lines in " + file + ": "	+ e.getMessage( ) );
        }
        return count;
    }

}
