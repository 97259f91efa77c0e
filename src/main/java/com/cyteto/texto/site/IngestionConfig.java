/*
 * Holds the ingestion settings: the list of sources, whether summaries are made, and the
 * summarizer server as both a file name and the client config loaded from it. The loader sets the
 * file name while parsing and the loaded config only afterwards, so getSummarizerLlmServer returns
 * null before that step or when no file is named.
 */
package com.cyteto.texto.site;

import com.cyteto.texto.llmclient.LlmClientConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for the ingestion pipeline (ingestion: section).
 */
public class IngestionConfig {

    private List<SourceConfig> sources = new ArrayList<>();
    /**
     * Defaults to true; the loader changes it only when create-summaries is present.
     */
    private boolean createSummaries = true;
    private LlmClientConfig summarizerLlmServer;
    private String summarizerLlmServerFile;

    public List<SourceConfig> getSources() {
        return sources;
    }

    public void setSources(List<SourceConfig> sources) {
        // Null is replaced with an empty list so getSources and toString can use the list without
        // a null check.
        this.sources = sources != null ? sources : new ArrayList<>();
    }

    public boolean isCreateSummaries() {
        return createSummaries;
    }

    public void setCreateSummaries(boolean createSummaries) {
        this.createSummaries = createSummaries;
    }

    public LlmClientConfig getSummarizerLlmServer() {
        return summarizerLlmServer;
    }

    public void setSummarizerLlmServer(LlmClientConfig summarizerLlmServer) {
        this.summarizerLlmServer = summarizerLlmServer;
    }

    public String getSummarizerLlmServerFile() {
        return summarizerLlmServerFile;
    }

    public void setSummarizerLlmServerFile(String summarizerLlmServerFile) {
        this.summarizerLlmServerFile = summarizerLlmServerFile;
    }

    @Override
    public String toString() {
        return "IngestionConfig{sources=" + sources.size() + ", createSummaries=" + createSummaries + "}";
    }
}
