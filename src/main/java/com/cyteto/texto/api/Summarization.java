package com.cyteto.texto.api;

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
import java.util.Arrays;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ingestion step between text extraction and chunking: asks the site's summarizer LLM for a
 * summary of each text under workdir/texts and writes it as a further text, mapped to the same
 * source, so chunking also yields overview chunks.
 */
public class Summarization {

    private static final Logger log = LogManager.getLogger( Summarization.class );

    private static final String SUMMARY_SUFFIX = "-summary.txt";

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

        File textsDir = new File( tempDir + "/texts" );
        File[] texts = textsDir.listFiles( f -> f.isFile() && f.getName().endsWith( ".txt" ) && !f.getName().endsWith( SUMMARY_SUFFIX ) );
        if ( texts == null || texts.length == 0 ) {
            log.info( "No texts to summarize in " + textsDir );
            return 0;
        }
        Arrays.sort( texts );

        LlmClientConfig summarizer = siteConfig.getIngestion() != null ? siteConfig.getIngestion().getSummarizerLlmServer() : null;
        if ( summarizer == null ) {
            summarizer = siteConfig.getChatLlmServer();
        }
        if ( summarizer == null ) {
            log.error( "No summarizer-llm-server or chat llm-server configured, summaries skipped" );
            return 2;
        }
        LlmClient llm = LlmClientFactory.create( summarizer );

        File mappingFile = new File( textsDir, "sources-mapping.properties" );
        Map<String, String> mapping = Chunking.loadSourceMapping( mappingFile );

        if ( tracker != null ) {
            tracker.start( texts.length );
        }

        int successCount = 0;
        int failureCount = 0;
        for ( File text : texts ) {
            String name = text.getName();
            String summaryName = name.substring( 0, name.length() - ".txt".length() ) + SUMMARY_SUFFIX;
            try {
                log.info( "Summarizing: " + name );
                String content = Files.readString( text.toPath(), StandardCharsets.UTF_8 );
                String summary = llm.chat( SUMMARIZE_PROMPT, content ).getText().trim();
                if ( verbose ) {
                    log.info( "  Summary: " + summary );
                }
                Files.writeString( new File( textsDir, summaryName ).toPath(), summary + "\n", StandardCharsets.UTF_8 );
                String source = mapping.get( name );
                if ( source != null ) {
                    Files.writeString( mappingFile.toPath(), summaryName + "=" + source.replace( "\\", "\\\\" ) + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.APPEND );
                }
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
