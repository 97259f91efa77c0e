package com.cyteto.texto.extractor;

import com.cyteto.texto.config.TextoConfig;

import java.io.File;

public class TextFileExtractor implements TextExtractor {

    public TextFileExtractor(TextoConfig config) {
    }

    @Override
    public ExtractedDocument extract(File file) throws ExtractionException {
        throw new UnsupportedOperationException("issue 4");
    }
}
