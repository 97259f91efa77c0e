package com.cyteto.texto.writer;

import com.cyteto.texto.chunker.Chunk;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class JsonLinesWriter {

    public JsonLinesWriter(boolean pretty) {
    }

    public void write(List<Chunk> chunks, File file) throws IOException {
        throw new UnsupportedOperationException("issue 4");
    }
}
