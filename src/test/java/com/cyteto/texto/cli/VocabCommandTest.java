/*
 * Checks that VocabCommand.perform reads a chunks file, including pretty-printed chunks spread
 * over several lines, and writes vocab.json with the language, document count, average document
 * length, document frequencies and term indexes. Repeated calls on the same data directory
 * overwrite the file, so each part reads it back afresh and sees only that run's settings. It
 * covers stopword languages (en, de, none), the cap on vocabulary size, and the exit code 2 with
 * no file written when the chunks are missing or unreadable.
 */
package com.cyteto.texto.cli;

import static org.junit.jupiter.api.Assertions.*;

import com.cyteto.texto.StandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class VocabCommandTest {

    /**
     * Reads the file again on each call, so every assertion sees what the latest perform wrote.
     */
    private static JsonObject read(File dataDir) throws Exception {
        return JsonParser.parseString(Files.readString(new File(dataDir, "vocab.json").toPath())).getAsJsonObject();
    }

    @Test
    void buildsVocabularyWithoutStopwords() throws Exception {
        File dir = StandIn.freshDir("vocab-command");
        File chunks = new File(dir, "chunks.jsonl");
        // One chunk a line, then a pretty-printed chunk spread over lines, as `texto chunk -p` writes.
        Files.writeString(chunks.toPath(), """
                {"text":"The vector search and the index.","source":{"title":"a"}}
                {"text":"Der Index und die Suche."}
                {
                  "text": "Vector, vector: sparse SEARCH for Qdrant!"
                }
                """, StandardCharsets.UTF_8);
        File dataDir = new File(dir, "data/site");
        var command = new VocabCommand();

        // The third chunk spans five lines yet counts as one document, so totalDocuments is 3; the
        // last argument turns on indented output.
        assertEquals(0, command.perform(dataDir.getPath(), chunks, 100000, "en", false, true));
        String text = Files.readString(new File(dataDir, "vocab.json").toPath());
        assertTrue(text.contains("\n  "), "pretty output is indented");
        JsonObject vocab = read(dataDir);
        JsonObject terms = vocab.getAsJsonObject("vocabulary");
        JsonObject df = vocab.getAsJsonObject("documentFrequencies");
        assertEquals("en", vocab.get("language").getAsString());
        assertEquals(3, vocab.get("totalDocuments").getAsInt());
        assertFalse(terms.has("the") || terms.has("and") || terms.has("for"));
        assertTrue(terms.has("der") && terms.has("qdrant"));
        // tokens after stopwords: vector search index | der index und die suche | vector vector sparse search qdrant
        assertEquals(13 / 3.0, vocab.get("avgDocLength").getAsDouble(), 1e-9);
        // "vector" occurs three times but in only two chunks, and document frequency counts
        // chunks, not occurrences.
        assertEquals(2, df.get("vector").getAsInt(), "counted once per document");
        assertEquals(2, df.get("search").getAsInt());
        assertEquals(1, df.get("qdrant").getAsInt());
        // highest document frequency first, ties in term order
        assertEquals(0, terms.get("index").getAsInt());
        assertEquals(1, terms.get("search").getAsInt());
        assertEquals(2, terms.get("vector").getAsInt());

        // German stopwords: "der", "und", "die" go, the English "the" stays
        assertEquals(0, command.perform(dataDir.getPath(), chunks, 100000, "de", false, false));
        terms = read(dataDir).getAsJsonObject("vocabulary");
        assertEquals("de", read(dataDir).get("language").getAsString());
        assertFalse(terms.has("der") || terms.has("und") || terms.has("die"));
        assertTrue(terms.has("the") && terms.has("suche"));

        // "none" keeps every token; maxVocab keeps the terms of highest document frequency
        assertEquals(0, command.perform(dataDir.getPath(), chunks, 100000, "none", false, false));
        assertTrue(read(dataDir).getAsJsonObject("vocabulary").has("the"));
        // A cap of 3 keeps exactly the three terms of frequency 2, dropping all terms seen in one
        // chunk only.
        assertEquals(0, command.perform(dataDir.getPath(), chunks, 3, "en", false, false));
        terms = read(dataDir).getAsJsonObject("vocabulary");
        assertEquals(3, terms.size());
        assertTrue(terms.has("index") && terms.has("search") && terms.has("vector"));
    }

    @Test
    void missingOrUnreadableChunksGiveTwo() throws Exception {
        File dir = StandIn.freshDir("vocab-command-missing");
        var command = new VocabCommand();
        // Both a missing file and a truncated JSON object return 2, and the check at the end shows
        // no vocab.json was written in either case.
        assertEquals(2, command.perform(dir.getPath(), new File(dir, "nothing.jsonl"), 100, "en", false, false));
        File broken = new File(dir, "broken.jsonl");
        Files.writeString(broken.toPath(), "{\"text\": \"open", StandardCharsets.UTF_8);
        assertEquals(2, command.perform(dir.getPath(), broken, 100, "en", false, false));
        assertFalse(new File(dir, "vocab.json").exists());
    }
}
