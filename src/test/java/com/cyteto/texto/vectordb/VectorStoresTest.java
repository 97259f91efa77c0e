/*
 * Runs one import-and-search scenario against Qdrant, through a server started from qdrant.py, and
 * against the file-based jvector store. Six chunks with fixed dense and sparse vectors are written
 * to a JSONL file, imported twice through Importing with only one chunk's text changed between
 * imports, and then searched densely, sparsely, with hybrid fusion and by sequence window. For
 * jvector it also checks the files on disk and that a new instance opened on them gives the same
 * results; an unknown store name is an IOException.
 */
package com.cyteto.texto.vectordb;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.api.Importing;
import com.cyteto.texto.config.TextoConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class VectorStoresTest {

    /**
     * Two documents: guide.md with sequence numbers 0 to 3, other.md with 1 and 2, so the window
     * query must also filter by document.
     */
    private static final String[] DOCS = {"guide.md", "guide.md", "guide.md", "guide.md", "other.md", "other.md"};
    private static final int[] SEQ = {0, 1, 2, 3, 1, 2};
    // Cosine to the query [1,0,0,0]: c0 1, c1 .95, c3 .45, c4 .2, c2 and c5 0.
    private static final String[] VECTORS = {"[1,0,0,0]", "[0.9,0.3,0,0]", "[0,1,0,0]", "[0.5,0,1,0]", "[0.2,0,0,1]", "[0,0,1,1]"};
    // Sparse vectors (indices, values): only c1 (weight 1) and c2 (weight 3) hold index 2.
    private static final String[] SPARSE = {"[1],[1]", "[2,3],[1,1]", "[2],[3]", "[4],[1]", "[5],[1]", "[6],[1]"};

    private static String id(int i) {
        // Chunk ids differ only in their last digit, which holds for indexes 0 to 9.
        return "00000000-0000-0000-0000-00000000000" + i;
    }

    /** Writes the embedded chunks; the text of c2 says which import it belongs to. */
    private static File writeChunks(File dir, String round) throws IOException {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < DOCS.length; i++) {
            JsonObject source = new JsonObject();
            source.addProperty("documentName", DOCS[i]);
            source.addProperty("sequenceNumber", SEQ[i]);
            source.addProperty("sourceUrl", "file:" + DOCS[i]);
            // "[2,3],[1,1]" is wrapped into [[2,3],[1,1]]; element 0 holds the indices, element 1
            // the values.
            JsonArray sparse = JsonParser.parseString("[" + SPARSE[i] + "]").getAsJsonArray();
            JsonObject sparseVector = new JsonObject();
            sparseVector.add("indices", sparse.get(0));
            sparseVector.add("values", sparse.get(1));
            JsonObject chunk = new JsonObject();
            chunk.addProperty("id", id(i));
            // Only c2's text names the round, so the window check can tell which import's payload
            // remained.
            chunk.addProperty("text", "chunk " + i + (i == 2 ? " " + round : ""));
            chunk.add("source", source);
            chunk.add("embedding", JsonParser.parseString(VECTORS[i]));
            chunk.add("sparseVector", sparseVector);
            lines.add(chunk.toString());
        }
        File file = new File(dir, "chunks-embedded.jsonl");
        Files.write(file.toPath(), lines);
        return file;
    }

    private static List<String> ids(JsonArray results) {
        List<String> ids = new ArrayList<>();
        results.forEach(r -> ids.add(r.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    /** Imports the chunks twice through Importing (batches of 4 and 2), then checks the search rules. */
    private static void importAndCheck(TextoConfig config, File dir, String collection) throws IOException {
        // Same ids both times, so the second import must replace the first; 4 is the batch size,
        // giving batches of 4 and 2.
        assertEquals(0, Importing.perform(config, dir.getPath(), writeChunks(dir, "first"), collection, 4, false, false, null));
        assertEquals(0, Importing.perform(config, dir.getPath(), writeChunks(dir, "second"), collection, 4, false, false, null));

        VectorDatabase db = VectorDatabaseFactory.create(config, dir.getPath());
        try {
            checkSearches(db, collection);
        } finally {
            db.close();
        }
    }

    private static void checkSearches(VectorDatabase db, String collection) throws IOException {
        double[] query = {1, 0, 0, 0};
        JsonObject sparseQuery = JsonParser.parseString("{\"indices\":[2],\"values\":[1.0]}").getAsJsonObject();

        // Dense search on the hybrid collection: cosine order, cosine scores, payload without vectors.
        JsonArray dense = db.search(collection, query, 10, false);
        // Cosines: c1 0.9/√0.9 ≈ 0.949, c3 0.5/√1.25 ≈ 0.447, c4 0.2/√1.04 ≈ 0.196; c2 and c5 tie
        // at 0, so only the first four are compared in order.
        assertEquals(List.of(id(0), id(1), id(3), id(4)), ids(dense).subList(0, 4));
        assertEquals(6, dense.size(), "re-import must not duplicate");
        JsonObject top = dense.get(0).getAsJsonObject();
        assertEquals(1.0, top.get("score").getAsDouble(), 1e-4);
        JsonObject payload = top.getAsJsonObject("payload");
        assertEquals(id(0), payload.get("id").getAsString());
        assertEquals("guide.md", payload.getAsJsonObject("source").get("documentName").getAsString());
        // Vectors must not be copied into the stored payload.
        assertFalse(payload.has("embedding") || payload.has("sparseVector"));

        // Sparse: dot product, only chunks sharing an index with the query.
        JsonArray sparse = db.sparseSearch(collection, sparseQuery, 10);
        // Dot products with index 2 weight 1: c2 scores 3 and c1 scores 1; chunks without index 2
        // are left out.
        assertEquals(List.of(id(2), id(1)), ids(sparse));
        assertEquals(3.0, sparse.get(0).getAsJsonObject().get("score").getAsDouble(), 1e-6);

        // Hybrid: c1 is second in both lists and beats c0 and c2, each first in one list only.
        // Qdrant's RRF: 1/(2 + position) per list, so c1 has 1/3 + 1/3.
        JsonArray hybrid = db.hybridSearch(collection, query, sparseQuery, 3, false);
        assertEquals(id(1), ids(hybrid).get(0));
        assertEquals(Set.of(id(0), id(2)), Set.copyOf(ids(hybrid).subList(1, 3)));
        // c1 is at position 1 in both lists: 1/3 + 1/3 = 2/3, ahead of c0 and c2 with 1/2 each
        // from one list.
        assertEquals(2.0 / 3, hybrid.get(0).getAsJsonObject().get("score").getAsDouble(), 1e-6);

        // Sequence window: one document, inclusive range, the latest import's payload.
        JsonArray window = db.getChunksBySequence(collection, "guide.md", 1, 2);
        List<String> texts = new ArrayList<>();
        window.forEach(c -> texts.add(c.getAsJsonObject().getAsJsonObject("payload").get("text").getAsString()));
        // Sorted so the assertion does not depend on the order the store returns.
        texts.sort(null);
        assertEquals(List.of("chunk 1", "chunk 2 second"), texts);
    }

    @Test
    void qdrantImportAndSearch() throws Exception {
        try (StandIn qdrant = StandIn.start("qdrant.py")) {
            TextoConfig config = new TextoConfig();
            config.setVectorDatabase("qdrant");
            config.setQdrantUrl(qdrant.url());
            importAndCheck(config, StandIn.freshDir("qdrant-store"), "docs");

            // Qdrant is reached by URL, so the directory argument is not used here.
            VectorDatabase db = VectorDatabaseFactory.create(config, "unused");
            IOException e = assertThrows(IOException.class, () -> db.search("missing", new double[]{1, 0, 0, 0}, 3, false));
            assertTrue(e.getMessage().contains("doesn't exist"), e.getMessage());
        }
    }

    @Test
    void jvectorImportSearchAndReopenFromFiles() throws Exception {
        TextoConfig config = new TextoConfig();
        config.setVectorDatabase("jvector");
        File dir = StandIn.freshDir("jvector-store");
        importAndCheck(config, dir, "collection");

        File collectionDir = new File(dir, "jvector/collection");
        // Six payload lines after two imports show the replacement also holds in the files.
        assertEquals(6, Files.readAllLines(collectionDir.toPath().resolve("payloads.jsonl")).size());
        assertTrue(new File(collectionDir, "index.jvector").length() > 0);
        JsonObject metadata = JsonParser.parseString(Files.readString(collectionDir.toPath().resolve("metadata.json"))).getAsJsonObject();
        assertEquals(4, metadata.get("vectorSize").getAsInt());
        assertTrue(metadata.get("hybrid").getAsBoolean());

        // A new instance (as in a later run, or from an unpacked .texto) reads the files back.
        VectorDatabase reopened = new JVectorDatabase(new File(dir, "jvector"));
        try {
            checkSearches(reopened, "collection");
        } finally {
            reopened.close();
        }
    }

    @Test
    void unknownVectorDatabaseIsAnIOException() {
        TextoConfig config = new TextoConfig();
        config.setVectorDatabase("chroma");
        IOException e = assertThrows(IOException.class, () -> VectorDatabaseFactory.create(config, "unused"));
        // The message names the unknown store.
        assertTrue(e.getMessage().contains("chroma"));
    }
}
