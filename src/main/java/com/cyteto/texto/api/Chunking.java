/*
 * Chunks the .txt files in a work directory's texts folder into paragraph chunks and writes them
 * all to one JSON Lines file. chunk collects the input files and loads an optional mapping from
 * file name to source URL. It extracts each text file, splits it with ParagraphChunker, stamps the
 * mapped URL onto each chunk, and holds every chunk in memory for a single write to chunks.jsonl.
 * An optional ProgressTracker is started, stepped once per chunked file, then completed. The
 * return code is 0 on full success, 1 when some files failed, and 2 when nothing could be done.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.chunker.Chunk;
import com.cyteto.texto.chunker.ParagraphChunker;
import com.cyteto.texto.cli.InputHelper;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.extractor.ExtractedDocument;
import com.cyteto.texto.extractor.ExtractionException;
import com.cyteto.texto.extractor.TextExtractor;
import com.cyteto.texto.extractor.TextFileExtractor;
import com.cyteto.texto.writer.JsonLinesWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Chunking {

    private static final Logger log = LogManager.getLogger( Chunking.class );

    public static int chunk( TextoConfig config, String workdir, boolean verbose, boolean pretty, ProgressTracker tracker ) {

        String outputPath = workdir + "/chunks.jsonl";
        List<InputHelper.InputSource> sources = new ArrayList<>();

        File inputDir = new File( workdir + "/texts" );

        log.info( "========================================" );
        log.info( "chunk - Chunk texts" );
        log.info( "========================================" );
        log.info( "Chunk all *.txt files in " + inputDir );

        // The mapping file sits inside the texts folder. If it is missing, the map is empty and
        // chunks keep whatever source URL the chunker gave them.
        Map<String, String> sourceMapping = loadSourceMapping( new File( inputDir, "sources-mapping.properties" ) );

        InputHelper.collectFiles( inputDir, sources );

        // This returns before the tracker is started.
        if ( sources.isEmpty() ) {
            log.error( "No files to process" );
            return 2;
        }

        if ( tracker != null ) {
            // The total includes files the loop later skips as non-.txt, and those files get no
            // step.
            tracker.start( sources.size() );
        }

        ParagraphChunker chunker = new ParagraphChunker();
        JsonLinesWriter writer = new JsonLinesWriter( pretty );
        int successCount = 0;
        int failureCount = 0;
        List<Chunk> allChunks = new ArrayList<>();

        for ( InputHelper.InputSource source : sources ) {
            try {
                File fileToProcess = source.file;
                // The bare file name drives the .txt filter, which is case-sensitive, so "a.TXT"
                // is skipped. It is also the exact key into the source mapping.
                String displayName = source.file.getName();

                // Only .txt files are chunked
                if ( !displayName.endsWith( ".txt" ) ) {
                    if ( verbose ) {
                        log.info( "\nSkipping non-.txt file: " + displayName );
                    }
                    continue;
                }

                log.info( "\nProcessing: " + displayName );

                TextExtractor extractor = new TextFileExtractor( config );
                ExtractedDocument doc = extractor.extract( fileToProcess );

                doc.setDocumentName( displayName );
                List<Chunk> chunks = chunker.chunk( doc, config );

                // Look up sourceUrl from mapping and add to all chunks
                String sourceUrl = sourceMapping.get( displayName );
                // When a file has no mapping entry, its chunks are left unchanged. Chunks whose
                // source object is null are also left unchanged.
                if ( sourceUrl != null ) {
                    for ( Chunk chunk : chunks ) {
                        if ( chunk.getSource() != null ) {
                            chunk.getSource().setSourceUrl( sourceUrl );
                        }
                    }
                }

                if ( verbose ) {
                    log.info( "  Generated " + chunks.size() + " chunks" );
                    if ( sourceUrl != null ) {
                        log.info( "  Source: " + sourceUrl );
                    }
                }

                // No output is written until every file is processed, so memory grows with the
                // total chunk count.
                allChunks.addAll( chunks );
                successCount++;
                if ( tracker != null ) {
                    tracker.step( "Chunked: " + displayName + " (" + chunks.size() + " chunks)" );
                }
            }
            catch ( StopProgressException e ) {
                // A stop ends the whole run. The chunks gathered so far are discarded, and no
                // file, summary or tracker completion follows.
                throw new RuntimeException( "Chunking was stopped by user.", e );
            }
            catch ( ExtractionException e ) {
                // An extraction failure is counted and the remaining files are still processed.
                // Other runtime exceptions leave the method.
                log.error( "  Error: " + e.getMessage() );
                failureCount++;
            }
        }

        // Write all chunks to single JSONL file
        if ( !allChunks.isEmpty() ) {
            // With no chunks, the output file is not touched, so an earlier chunks.jsonl stays as
            // it was.
            try {
                File outputFile = new File( outputPath );
                writer.write( allChunks, outputFile );
                log.info( "Wrote " + allChunks.size() + " chunks to: " + outputFile );
            }
            catch ( IOException e ) {
                log.error( "writing output file: " + e.getMessage() );
                // This return skips tracker completion and the summary.
                return 2;
            }
        }

        if ( tracker != null ) {
            tracker.complete();
        }
        printSummary( successCount, failureCount );

        // Return error code
        if ( successCount == 0 && failureCount > 0 ) {
            // For example, 3 successes and 1 failure return 1, and 0 successes with 2 failures
            // return 2. When every file was skipped as non-.txt, both counts are 0 and the run
            // returns 0.
            return 2;
        }
        if ( failureCount > 0 ) {
            return 1;
        }
        return 0;
    }

    /**
     * Loads the source mapping file that maps filenames to source URLs/identifiers.
     *
     * @param mappingFile
     *            the mapping file to load
     * @return map of filename to source identifier
     */
    static Map<String, String> loadSourceMapping( File mappingFile ) {
        Map<String, String> mapping = new HashMap<>();
        if ( !mappingFile.exists() ) {
            return mapping;
        }
        try ( BufferedReader reader = Files.newBufferedReader( mappingFile.toPath(), StandardCharsets.UTF_8 ) ) {
            String line;
            while ( ( line = reader.readLine() ) != null ) {
                line = line.trim();
                if ( line.isEmpty() || line.startsWith( "#" ) ) {
                    continue;
                }
                int eqPos = line.indexOf( '=' );
                // Lines with no '=' or with an empty key (leading '=') are ignored.
                if ( eqPos > 0 ) {
                    String key = line.substring( 0, eqPos );
                    String value = line.substring( eqPos + 1 );
                    // A doubled backslash collapses to one, so the file text C:\\docs becomes
                    // C:\docs.
                    value = value.replace( "\\\\", "\\" );
                    mapping.put( key, value );
                }
            }
        }
        catch ( IOException e ) {
            // Entries parsed before the read error are still returned.
            log.error( "Warning: Could not read source mapping: " + e.getMessage() );
        }
        return mapping;
    }

    static void printSummary( int successCount, int failureCount ) {

        log.info( "" );
        log.info( "========================================" );
        log.info( "Summary" );
        log.info( "========================================" );
        log.info( "  Processed: " + successCount );
        log.info( "  Failed:    " + failureCount );
    }
}
