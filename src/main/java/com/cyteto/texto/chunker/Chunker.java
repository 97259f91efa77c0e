/*
 * Contract that turns an extracted document into chunks, using settings from the given config.
 */
package com.cyteto.texto.chunker;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.extractor.ExtractedDocument;

import java.util.List;

public interface Chunker {

    List<Chunk> chunk(ExtractedDocument document, TextoConfig config);
}
