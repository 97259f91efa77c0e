package com.cyteto.texto.api;

import com.cyteto.texto.config.TextoConfig;

import java.util.List;

public class TextExtraction {

    public static int extract(TextoConfig config, String tempDir, String sourcesFile, boolean verbose, ProgressTracker tracker) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static int extract(TextoConfig config, String tempDir, String sourcesFile, List<String> discardPhrases, boolean verbose, ProgressTracker tracker) {
        throw new UnsupportedOperationException("issue 4");
    }
}
