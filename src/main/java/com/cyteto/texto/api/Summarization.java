package com.cyteto.texto.api;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

public class Summarization {

    public static int summarize(TextoConfig config, SiteConfig siteConfig, String tempDir, boolean verbose, ProgressTracker tracker) {
        throw new UnsupportedOperationException("issue 8");
    }
}
