/*
 * Runs text extraction and then chunking on a markdown file and an HTML page, and checks each line
 * of the chunks.jsonl that chunking writes: every chunk's source must name the original path as
 * sourceUrl, and the guide's chunks must match its paragraphs in order together with their first
 * line numbers.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.config.TextoConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChunkingTest {

    @Test
    void chunkJobCarriesSourceUrlAndSequenceNumbers() throws Exception {
        File dir = StandIn.freshDir("chunk-job");
        // A backslash in the source path must survive the mapping file.
        Path src = dir.toPath().resolve("in\\box");
        Files.createDirectories(src);
        Files.writeString(src.resolve("guide.md"), "Install the tool.\n\nRun it daily.\n\nCheck the log.\n");
        Files.writeString(src.resolve("page.html"), "<h1>Welcome</h1><p>Hello there.</p>");
        List<String> sources = List.of(src.resolve("guide.md").toString(), src.resolve("page.html").toString());
        Files.write(dir.toPath().resolve("sources.txt"), sources);
        TextoConfig config = new TextoConfig();
        // With no overlap each paragraph becomes exactly one chunk: three from the guide and two
        // from the page give the five lines checked below.
        config.setOverlapTokens(0);
        // Chunking reads the texts and the mapping file that this step writes, so it must run
        // first.
        assertEquals(0, TextExtraction.extract(config, dir.getPath(), dir + "/sources.txt", false, null));

        assertEquals(0, Chunking.chunk(config, dir.getPath(), false, false, null));

        List<String> lines = Files.readAllLines(dir.toPath().resolve("chunks.jsonl"));
        assertEquals(5, lines.size());
        for (String line : lines) {
            JsonObject source = JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("source");
            String document = source.get("documentName").getAsString();
            assertEquals(document.equals("guide.txt") ? sources.get(0) : sources.get(1), source.get("sourceUrl").getAsString());
            if (document.equals("guide.txt")) {
                int sequence = source.get("sequenceNumber").getAsInt();
                assertEquals(1 + 2 * sequence, source.get("lineNumber").getAsInt());
                assertEquals(List.of("Install the tool.", "Run it daily.", "Check the log.").get(sequence),
                        JsonParser.parseString(line).getAsJsonObject().get("text").getAsString());
            }
        }
    }
}
