package com.cyteto.texto.api;

import com.cyteto.texto.cli.InputHelper;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.llmclient.LlmClient;
import com.cyteto.texto.llmclient.LlmClientConfig;
import com.cyteto.texto.llmclient.LlmClientFactory;
import com.cyteto.texto.site.SiteConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ingestion step between text extraction and chunking: asks the site's summarizer LLM for a
 * summary of each text under workdir/texts and writes it as a further text, mapped to the same
 * source, so chunking also yields overview chunks.
 */
public class Summarization {

    private static final Logger log = LogManager.getLogger( Summarization.class );

    private static final String SUMMARY_SUFFIX = "-summary";

    private static final String SUMMARIZE_PROMPT =
            "Summarize the following document in a few short paragraphs. "
            + "Name its subject and its main points. Output only the summary.";

    /**
     * Returns 0 when every text was summarized, 1 when some summaries failed and 2 when all
     * failed. A failed summary is logged and the other texts are still summarized.
     */
    public static int summarize( TextoConfig config, SiteConfig siteConfig, String tempDir, boolean verbose, ProgressTracker tracker ) {

        log.info( "========================================" );
        log.info( "summarize - Summarize texts" );
        log.info( "========================================" );

        // The texts are those that text extraction mapped to a source; each summary takes a name
        // that none of them holds.
        File textsDir = new File( tempDir + "/texts" );
        File mappingFile = new File( textsDir, "sources-mapping.properties" );
        Map<String, String> mapping = Chunking.loadSourceMapping( mappingFile );
        Set<String> usedNames = new HashSet<>( mapping.keySet() );
        String[] texts = mapping.keySet().stream().sorted().toArray( String[]::new );
        if ( texts.length == 0 ) {
            log.info( "No texts to summarize in " + textsDir );
            return 0;
        }

        LlmClientConfig summarizer = siteConfig.getIngestion() != null ? siteConfig.getIngestion().getSummarizerLlmServer() : null;
        if ( summarizer == null ) {
            summarizer = siteConfig.getChatLlmServer();
        }
        if ( summarizer == null ) {
            log.error( "No summarizer-llm-server or chat llm-server configured, summaries skipped" );
            return 2;
        }
        LlmClient llm = LlmClientFactory.create( summarizer );

        if ( tracker != null ) {
            tracker.start( texts.length );
        }

        int successCount = 0;
        int failureCount = 0;
        for ( String name : texts ) {
            String summaryName = TextExtraction.uniqueName( InputHelper.removeExtension( name ) + SUMMARY_SUFFIX, usedNames );
            try {
                log.info( "Summarizing: " + name );
                String content = Files.readString( new File( textsDir, name ).toPath(), StandardCharsets.UTF_8 );
                String summary = llm.chat( SUMMARIZE_PROMPT, content ).getText().trim();
                if ( verbose ) {
                    log.info( "  Summary: " + summary );
                }
                Files.writeString( new File( textsDir, summaryName ).toPath(), summary + "\n", StandardCharsets.UTF_8 );
                Files.writeString( mappingFile.toPath(), summaryName + "=" + mapping.get( name ).replace( "\\", "\\\\" ) + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND );
                successCount++;
            } catch ( IOException e ) {
                log.error( "  Summary failed for " + name + ": " + e.getMessage() );
                failureCount++;
            }
            if ( tracker != null ) {
                try {
                    tracker.step( "Summarized: " + name );
                } catch ( StopProgressException e ) {
                    throw new RuntimeException( "Summarization was stopped by user.", e );
                }
            }
        }

        if ( tracker != null ) {
            tracker.complete();
        }
        log.info( "Summaries: " + successCount + " written, " + failureCount + " failed" );

        if ( failureCount == 0 ) {
            return 0;
        }
        return successCount > 0 ? 1 : 2;
    }
}
