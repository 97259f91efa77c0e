package com.cyteto.texto.extractor;

import java.io.File;

/**
 * Reads one file into an ExtractedDocument.
 */
public interface TextExtractor {

    ExtractedDocument extract(File file) throws ExtractionException;
}
