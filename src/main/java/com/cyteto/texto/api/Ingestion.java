/*
 * Runs one site's ingestion as a fixed chain of steps: discovery, text extraction, optional
 * summarization, chunking, vocabulary building, embedding and import. The steps hand work to each
 * other through files under the site's temp and data directories (sources.txt, chunks.jsonl,
 * vocab.json, chunks-embedded.jsonl), so their order matters. Discovery, extraction, chunking,
 * vocabulary, embedding and import each return an int code, and the first nonzero code ends the
 * run with a matching message in the IngestionStatus. Per-step timings, the chunk count and
 * vocabulary stats are collected in the same status. When a log file is given, a log4j file
 * appender is attached for the run and removed in a finally block.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.embedding.VocabularyStats;
import com.cyteto.texto.site.SiteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API class for performing the data ingestion pipeline:
 * 1. Discover files
 * 2. Extract text
 * 3. Chunk text
 * 4. Build vocabulary
 * 5. Create embeddings
 * 6. Import into the collection
 */
public class Ingestion {

    /**
     * While a log file is given, messages from this logger also reach that file, because the file
     * appender is attached to the root logger.
     */
    private static final Logger log = LogManager.getLogger( Ingestion.class );

    /**
     * Performs the full ingestion pipeline and returns the status.
     *
     * @param config         Texto configuration.
     * @param siteConfig     Site configuration.
     * @param verbose        Verbose logging.
     * @param denseOnly      If true, use dense vectors only (no hybrid).
     * @param batchSize      Batch size for the import.
     * @param progress       Progress flag passed to discovery.
     * @param summarize      If true, generate summaries (when the site enables them).
     * @param logFile        File to write logs to (null = no file logging).
     * @param progressTracker Optional progress tracker for UI feedback.
     * @return IngestionStatus object with results.
     * @throws ParseException If parsing fails.
     */
    public static IngestionStatus ingest( TextoConfig config, SiteConfig siteConfig,
            boolean verbose, boolean denseOnly, int batchSize, boolean progress, boolean summarize,
            File logFile, ProgressTracker progressTracker ) throws ParseException {

        // Creates the base temp and data directories up front. The boolean result of mkdirs is not
        // checked, so a directory that already exists or cannot be created is not reported here.
        new File( config.getTempDir() ).mkdirs();
        new File( config.getDataDir() ).mkdirs();

        String siteName = siteConfig.getName();
        // The config derives the collection name from the site config; the same name goes into the
        // parameters file, the status and the import step.
        String collectionName = config.getCollectionName( siteConfig );
        // Per-site subdirectories: tempDir holds the intermediate step files, and dataDir holds
        // vocab.json and the .site copy and is passed to the vocabulary, embedding and import
        // steps.
        String tempDir = config.getSiteTempDir( siteName );
        String dataDir = config.getSiteDataDir( siteName );

        // Write site config to data directory
        try {
            // Stores the site config as YAML in "<name>.site"; an IOException is only logged as a
            // warning, so the pipeline still runs.
            new File( dataDir ).mkdirs();
            Files.writeString( new File( dataDir, siteConfig.getName() + ".site" ).toPath(),
                siteConfig.toSiteYaml(), StandardCharsets.UTF_8 );
        } catch ( IOException e ) {
            log.warn( "Could not write site config to data directory: " + e.getMessage() );
        }

        // Write parameters file to temp dir at pipeline start
        Map<String, String> extraParams = new LinkedHashMap<>();
        // The LinkedHashMap keeps insertion order for the extra parameters; batchSize is stored as
        // its decimal string.
        extraParams.put( "batchSize", String.valueOf( batchSize ) );
        try {
            // Records the run's parameters in tempDir before any step starts; a write failure only
            // produces a warning.
            config.writeParametersFile(
                    new File( tempDir, "ingest-parameters.txt" ),
                    "ingest", siteName, collectionName, denseOnly,
                    siteConfig.getChatLlmServer(), extraParams );
        } catch ( IOException e ) {
            log.warn( "Could not write parameters file: " + e.getMessage() );
        }

        // The status is filled in as the steps run; statusCode starts at 0, so it reads as success
        // until a step sets a nonzero code.
        IngestionStatus status = new IngestionStatus();
        status.setCollectionName( collectionName );
        status.setLanguage( config.getLanguage() );

        // Taken before logging setup and the steps; the total is set in the finally block, so
        // early returns still get a total duration.
        long totalStart = System.currentTimeMillis();
        int returnCode = 0;

        // Setup file logging if specified
        org.apache.logging.log4j.core.appender.FileAppender fileAppender = null;
        org.apache.logging.log4j.core.LoggerContext ctx = null;
        // Without a logFile, fileAppender and ctx stay null, and the finally block skips the
        // removal.
        if ( logFile != null ) {
            // Casting to the core LoggerContext only works when log4j-core is the active backend;
            // getContext(false) asks for a context without matching it to the caller's class
            // loader.
            ctx = (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager.getContext( false );
            org.apache.logging.log4j.core.config.Configuration logConfig = ctx.getConfiguration();

            org.apache.logging.log4j.core.layout.PatternLayout layout =
                org.apache.logging.log4j.core.layout.PatternLayout.newBuilder()
                    .withPattern( "%d{HH:mm:ss.SSS} [%t] %-5level %logger{36} - %msg%n" )
                    .withConfiguration( logConfig )
                    .build();

            // The name "IngestionFileAppender" is used again in the finally block to remove this
            // appender, so both places must match.
            fileAppender = org.apache.logging.log4j.core.appender.FileAppender.newBuilder()
                .setName( "IngestionFileAppender" )
                .withFileName( logFile.getAbsolutePath() )
                .setLayout( layout )
                .setConfiguration( logConfig )
                .build();
            fileAppender.start();

            // The INFO level on the appender reference keeps DEBUG and TRACE events out of the
            // file.
            logConfig.getRootLogger().addAppender( fileAppender, org.apache.logging.log4j.Level.INFO, null );
            // updateLoggers makes loggers that already exist pick up the new appender.
            ctx.updateLoggers();

            log.info( "Logging to file: " + logFile.getAbsolutePath() );
        }

        try {
            // Step 1: Discover
            long taskStart = System.currentTimeMillis();
            // The extraction step below reads tempDir/sources.txt, so discovery must run first and
            // into the same tempDir.
            returnCode = Discovering.discover(
                tempDir,
                siteConfig,
                verbose,
                progress,
                progressTracker
            );
            // The duration is recorded before the return code is checked, so a failed step still
            // appears under Task Durations.
            status.setTaskDuration( "Discover", System.currentTimeMillis() - taskStart );

            // A nonzero code stops the pipeline. The finally block still sets the total duration
            // and detaches the file appender.
            if ( returnCode != 0 ) {
                status.setStatusCode( returnCode );
                status.setStatusMessage( "Discovery failed" );
                return status;
            }

            // Step 2: Extract Text (with discard phrase filtering)
            taskStart = System.currentTimeMillis();
            // Discard phrases from every source are merged and duplicates dropped, keeping the
            // order they were first seen; for example, sources with [A, B] and [B, C] give [A, B,
            // C].
            List<String> discardPhrases = siteConfig.getSources().stream()
                .flatMap( s -> s.getDiscardPhrases().stream() )
                .distinct()
                .collect( Collectors.toList() );
            returnCode = TextExtraction.extract(
                config,
                tempDir,
                tempDir + "/sources.txt",
                discardPhrases,
                verbose,
                progressTracker
            );
            status.setTaskDuration( "Text extraction", System.currentTimeMillis() - taskStart );

            if ( returnCode != 0 ) {
                status.setStatusCode( returnCode );
                status.setStatusMessage( "Text extraction failed" );
                return status;
            }

            // Step 2.5: Summarize (optional)
            if ( summarize && siteConfig.isCreateSummaries() ) {
                // Runs only when both the caller's flag and the site's createSummaries setting are
                // true; otherwise no "Summarization" entry appears in the durations.
                taskStart = System.currentTimeMillis();
                Summarization.summarize( config, siteConfig, tempDir, verbose, progressTracker );
                status.setTaskDuration( "Summarization", System.currentTimeMillis() - taskStart );
            }

            // Step 3: Chunk
            taskStart = System.currentTimeMillis();
            returnCode = Chunking.chunk(
                config,
                tempDir,
                verbose,
                false,
                progressTracker
            );
            status.setTaskDuration( "Chunking", System.currentTimeMillis() - taskStart );

            if ( returnCode != 0 ) {
                status.setStatusCode( returnCode );
                status.setStatusMessage( "Chunking failed" );
                return status;
            }

            // chunks.jsonl is read by the chunk count, the vocabulary step and the embedding step.
            File chunksFile = new File( tempDir + "/chunks.jsonl" );
            // The chunk count is the number of non-blank lines in chunks.jsonl, so one chunk per
            // line is assumed.
            status.setChunkCount( countLines( chunksFile ) );

            // Step 4: Build Vocabulary
            taskStart = System.currentTimeMillis();
            returnCode = VocabularyBuilding.build(
                dataDir,
                chunksFile,
                100000,
                config.getLanguage(),
                verbose,
                false,
                progressTracker
            );
            status.setTaskDuration( "Vocabulary", System.currentTimeMillis() - taskStart );

            if ( returnCode != 0 ) {
                status.setStatusCode( returnCode );
                status.setStatusMessage( "Vocabulary building failed" );
                return status;
            }

            // Get vocab stats
            try {
                // Reads vocab.json back from dataDir for the report only. On failure, vocabSize
                // stays 0 and the two document properties are left out.
                VocabularyStats vocabStats = VocabularyStats.load( dataDir + "/vocab.json" );
                status.setVocabSize( vocabStats.getVocabularySize() );
                status.setCollectionProperty( "Total documents", String.valueOf( vocabStats.getTotalDocuments() ) );
                // Formats with one decimal in the default locale, for example 123.456 becomes
                // "123.5 tokens".
                status.setCollectionProperty( "Avg doc length", String.format( "%.1f tokens", vocabStats.getAvgDocLength() ) );
            } catch ( IOException e ) {
                log.warn( "Could not load vocab stats: " + e.getMessage() );
            }

            // Step 5: Create Embeddings
            taskStart = System.currentTimeMillis();
            // Embedding is given the chunks file together with the language and the BM25 k1 and b
            // values from the config. The import step below reads tempDir/chunks-embedded.jsonl.
            returnCode = Embedding.embed(
                config,
                tempDir,
                dataDir,
                tempDir + "/chunks.jsonl",
                config.getLanguage(),
                config.getBm25K1(),
                config.getBm25B(),
                verbose,
                false,
                progressTracker
            );
            status.setTaskDuration( "Embedding", System.currentTimeMillis() - taskStart );

            if ( returnCode != 0 ) {
                status.setStatusCode( returnCode );
                status.setStatusMessage( "Embedding failed" );
                return status;
            }

            // Step 6: Import
            taskStart = System.currentTimeMillis();
            File inputFile = new File( tempDir + "/chunks-embedded.jsonl" );
            returnCode = Importing.perform(
                config,
                dataDir,
                inputFile,
                collectionName,
                batchSize,
                denseOnly,
                verbose,
                progressTracker
            );
            status.setTaskDuration( "Import", System.currentTimeMillis() - taskStart );

            // The import's code becomes the final status, so success means every checked step
            // returned 0.
            status.setStatusCode( returnCode );
            if ( returnCode == 0 ) {
                status.setStatusMessage( "Ingestion completed successfully" );
                // The "Mode" property is added only on success.
                status.setCollectionProperty( "Mode", denseOnly ? "Dense only" : "Hybrid (dense + sparse)" );
            } else {
                status.setStatusMessage( "Import failed" );
            }

            return status;

        } finally {
            // The finally block runs on every return and on exceptions, so the total duration is
            // always set and the appender never outlives this call.
            status.setTotalDuration( System.currentTimeMillis() - totalStart );

            // Remove file appender
            if ( fileAppender != null && ctx != null ) {
                org.apache.logging.log4j.core.config.Configuration logConfig = ctx.getConfiguration();
                logConfig.getRootLogger().removeAppender( "IngestionFileAppender" );
                // Stopping the appender closes its file after it has been removed from the root
                // logger.
                fileAppender.stop();
                ctx.updateLoggers();
            }
        }
    }

    /**
     * Counts the lines that contain something besides whitespace; for example "a\n\n  \nb\n" gives
     * 2. On an IOException it logs a warning and returns the count reached so far, which is 0 if
     * the file could not be opened.
     */
    private static int countLines( File file ) {
        int count = 0;
        try ( BufferedReader reader = Files.newBufferedReader( file.toPath(), StandardCharsets.UTF_8 ) ) {
            String line;
            while ( ( line = reader.readLine() ) != null ) {
                if ( !line.trim().isEmpty() ) {
                    count++;
                }
            }
        } catch ( IOException e ) {
            log.warn( "Could not count lines in " + file + ": " + e.getMessage() );
        }
        return count;
    }
}
