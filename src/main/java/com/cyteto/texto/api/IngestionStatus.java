/*
 * A mutable result holder that Ingestion fills step by step and that toString renders as a
 * fixed-layout text report. Success depends only on statusCode being 0, so a new instance counts
 * as successful until a nonzero code is set. Collection properties and task durations are kept in
 * LinkedHashMaps, so the report lists them in the order they were added, which for durations is
 * pipeline order. Durations are stored in milliseconds and converted to readable units only when
 * printed.
 */
package com.cyteto.texto.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Status object returned by the ingestion process containing:
 * - Success/failure status
 * - Number of chunks processed
 * - Number of vocabulary entries
 * - Collection metadata
 * - Task execution times
 */
public class IngestionStatus {

    /**
     * 0 means success and any other value means failure; the int default of 0 makes a fresh status
     * successful.
     */
    private int statusCode;
    private String statusMessage;
    private int chunkCount;
    private int vocabSize;
    private String collectionName;
    /**
     * getCollectionProperties returns this map itself, so changes made through the getter show up
     * in the report.
     */
    private Map<String, String> collectionProperties;
    private String language;
    /**
     * Stage name to duration in milliseconds. Setting a name again replaces its value but keeps
     * its original position, because LinkedHashMap order is unaffected by reinsertion.
     */
    private Map<String, Long> taskDurations;
    /**
     * Printed only inside the Task Durations section, so it does not appear when no stage
     * durations were recorded.
     */
    private long totalDuration;

    public IngestionStatus() {
        this.collectionProperties = new LinkedHashMap<>();
        this.taskDurations = new LinkedHashMap<>();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode( int statusCode ) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage( String statusMessage ) {
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public void setChunkCount( int chunkCount ) {
        this.chunkCount = chunkCount;
    }

    public int getVocabSize() {
        return vocabSize;
    }

    public void setVocabSize( int vocabSize ) {
        this.vocabSize = vocabSize;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName( String collectionName ) {
        this.collectionName = collectionName;
    }

    public Map<String, String> getCollectionProperties() {
        return collectionProperties;
    }

    /**
     * An existing key has its value replaced and keeps its place in the report.
     */
    public void setCollectionProperty( String key, String value ) {
        this.collectionProperties.put( key, value );
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage( String language ) {
        this.language = language;
    }

    public Map<String, Long> getTaskDurations() {
        return taskDurations;
    }

    public void setTaskDuration( String taskName, long durationMs ) {
        this.taskDurations.put( taskName, durationMs );
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration( long totalDuration ) {
        this.totalDuration = totalDuration;
    }

    /**
     * Uses three ranges: below 1000 it prints raw milliseconds (850 gives "850ms"), below 60000 it
     * prints seconds with one decimal (12345 gives "12.3s"), and otherwise whole minutes and
     * truncated seconds (125400 gives "2m 5s").
     */
    private String formatDuration( long ms ) {
        if ( ms < 1000 ) {
            return ms + "ms";
        } else if ( ms < 60000 ) {
            return String.format( "%.1fs", ms / 1000.0 );
        } else {
            long minutes = ms / 60000;
            long seconds = ( ms % 60000 ) / 1000;
            return String.format( "%dm %ds", minutes, seconds );
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "========================================\n" );
        sb.append( "Ingestion Report\n" );
        sb.append( "========================================\n" );
        sb.append( "\n" );

        sb.append( "Status: " ).append( isSuccess() ? "SUCCESS" : "FAILED" ).append( "\n" );
        // The Message line is left out when the message is null or empty.
        if ( statusMessage != null && !statusMessage.isEmpty() ) {
            sb.append( "Message: " ).append( statusMessage ).append( "\n" );
        }
        sb.append( "\n" );

        sb.append( "Collection: " ).append( collectionName != null ? collectionName : "N/A" ).append( "\n" );

        if ( !collectionProperties.isEmpty() ) {
            for ( Map.Entry<String, String> entry : collectionProperties.entrySet() ) {
                sb.append( "  " ).append( entry.getKey() ).append( ": " ).append( entry.getValue() ).append( "\n" );
            }
        }
        sb.append( "\n" );

        sb.append( "Language: " ).append( language != null ? language : "N/A" ).append( "\n" );
        sb.append( "Chunks: " ).append( chunkCount ).append( "\n" );
        sb.append( "Vocabulary size: " ).append( vocabSize ).append( "\n" );
        sb.append( "\n" );

        // When no durations were recorded, the whole section is left out, including the Total
        // line.
        if ( !taskDurations.isEmpty() ) {
            sb.append( "Task Durations:\n" );
            for ( Map.Entry<String, Long> entry : taskDurations.entrySet() ) {
                // The key plus colon is left-justified to 20 characters so that values line up;
                // longer keys are not truncated and just push their value to the right.
                sb.append( "  " ).append( String.format( "%-20s", entry.getKey() + ":" ) )
                    .append( formatDuration( entry.getValue() ) ).append( "\n" );
            }
            sb.append( "  " ).append( String.format( "%-20s", "Total:" ) )
                .append( formatDuration( totalDuration ) ).append( "\n" );
        }

        sb.append( "========================================" );
        return sb.toString();
    }
}
