/*
 * Serializes chunks to a UTF-8 file with Gson, writing each chunk's JSON followed by a newline.
 * The Gson instance is configured once in the constructor and reused by every write call.
 */
package com.cyteto.texto.writer;

import com.cyteto.texto.chunker.Chunk;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Writes chunks as JSON, one object a line; pretty output indents each object over several lines.
 */
public class JsonLinesWriter {

    private final Gson gson;

    public JsonLinesWriter(boolean pretty) {
        // Without this, Gson would write characters such as <, > and & in chunk text as Unicode
        // escapes.
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        if (pretty) {
            builder.setPrettyPrinting();
        }
        gson = builder.create();
    }

    public void write(List<Chunk> chunks, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Opening this way creates or truncates the file, so an empty list leaves an empty file.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            for (Chunk chunk : chunks) {
                writer.write(gson.toJson(chunk));
                writer.write('\n');
            }
        }
    }
}
