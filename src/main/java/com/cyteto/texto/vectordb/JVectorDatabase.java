/*
 * Stores dense vectors with JSON payloads, one directory per collection, and answers dense, sparse
 * and hybrid searches. open loads a collection into memory on first use (an entries list and an
 * id-to-position map) and caches it. upsert writes payloads.jsonl at once and marks the graph
 * stale; ensureIndex rebuilds the jvector cosine graph from all entries only when a dense search
 * or close needs it. A graph node number equals the entry's position in entries, which is also its
 * line in payloads.jsonl, so search hits map straight back to entries. hybridSearch runs both
 * searches and fuses their ranks.
 */
package com.cyteto.texto.vectordb;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jbellis.jvector.disk.ReaderSupplier;
import io.github.jbellis.jvector.disk.ReaderSupplierFactory;
import io.github.jbellis.jvector.graph.GraphIndexBuilder;
import io.github.jbellis.jvector.graph.GraphSearcher;
import io.github.jbellis.jvector.graph.ListRandomAccessVectorValues;
import io.github.jbellis.jvector.graph.RandomAccessVectorValues;
import io.github.jbellis.jvector.graph.SearchResult;
import io.github.jbellis.jvector.graph.disk.OnDiskGraphIndex;
import io.github.jbellis.jvector.graph.similarity.DefaultSearchScoreProvider;
import io.github.jbellis.jvector.util.Bits;
import io.github.jbellis.jvector.vector.VectorSimilarityFunction;
import io.github.jbellis.jvector.vector.VectorizationProvider;
import io.github.jbellis.jvector.vector.types.VectorFloat;
import io.github.jbellis.jvector.vector.types.VectorTypeSupport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Embedded vector store: one directory per collection under the base directory, holding
 * metadata.json {vectorSize, hybrid}, payloads.jsonl (one line per vector in index ordinal order:
 * {id, payload, vector, sparse?}) and index.jvector (the jvector graph for dense search). Imports
 * append to or rewrite payloads.jsonl at once; the index is rebuilt before the next search and on
 * close.
 */
public class JVectorDatabase implements VectorDatabase {

    private static final Logger log = LogManager.getLogger(JVectorDatabase.class);

    /** Reciprocal rank fusion as Qdrant computes it: 1 / (RRF_K + position), position from 0. */
    static final int RRF_K = 2;

    /**
     * Shared factory that wraps float arrays as jvector vectors, both for building the graph and
     * for queries.
     */
    private static final VectorTypeSupport vts = VectorizationProvider.getInstance().getVectorTypeSupport();

    private final File baseDir;
    /**
     * Cache of opened collections by name; open fills it and close empties it.
     */
    private final Map<String, Collection> collections = new HashMap<>();
    private final Gson gson = new Gson();

    /**
     * One stored vector: the chunk id, the payload (the chunk JSON without its embedding and
     * sparseVector), the dense vector, and an optional sparse vector of parallel indices and
     * values arrays.
     */
    private static class Entry {
        String id;
        JsonObject payload;
        float[] vector;
        JsonObject sparse;
    }

    /**
     * In-memory state of one collection. ordinals maps an id to its position in entries, which is
     * also its graph node number. reader and index hold the open graph file and are null until it
     * is loaded or built. indexStale is true while entries differ from the written graph.
     */
    private static class Collection {
        File dir;
        int vectorSize;
        boolean hybrid;
        final List<Entry> entries = new ArrayList<>();
        final Map<String, Integer> ordinals = new HashMap<>();
        ReaderSupplier reader;
        OnDiskGraphIndex index;
        boolean indexStale;
    }

    /**
     * @param baseDir directory holding one subdirectory per collection, e.g. {siteDataDir}/jvector
     */
    public JVectorDatabase(File baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public void createCollectionIfNotExists(String collection, int vectorSize) throws IOException {
        createCollection(collection, vectorSize, false);
    }

    @Override
    public void createHybridCollectionIfNotExists(String collection, int vectorSize) throws IOException {
        createCollection(collection, vectorSize, true);
    }

    private void createCollection(String name, int vectorSize, boolean hybrid) throws IOException {
        File dir = new File(baseDir, name);
        // Returns without touching files when the collection is cached or its metadata exists, so
        // a differing size or hybrid flag never overwrites an existing collection.
        if (collections.containsKey(name) || new File(dir, "metadata.json").exists()) {
            return;
        }
        Files.createDirectories(dir.toPath());
        JsonObject metadata = new JsonObject();
        metadata.addProperty("vectorSize", vectorSize);
        metadata.addProperty("hybrid", hybrid);
        // Only metadata is written here; payloads.jsonl appears with the first import and
        // index.jvector with the first dense search or close.
        Files.writeString(dir.toPath().resolve("metadata.json"), gson.toJson(metadata));
        log.info("Created collection '" + name + "' in " + dir.getPath() + " (vector size " + vectorSize + (hybrid ? ", hybrid" : "") + ")");
    }

    /** The collection, read from its files on first use. */
    private Collection open(String name) throws IOException {
        Collection c = collections.get(name);
        if (c != null) {
            return c;
        }
        File dir = new File(baseDir, name);
        Path metadataPath = dir.toPath().resolve("metadata.json");
        if (!Files.exists(metadataPath)) {
            throw new IOException("Collection '" + name + "' not found in " + baseDir.getPath());
        }
        JsonObject metadata = JsonParser.parseString(Files.readString(metadataPath)).getAsJsonObject();
        c = new Collection();
        c.dir = dir;
        c.vectorSize = metadata.get("vectorSize").getAsInt();
        // A metadata file without a "hybrid" key reads as non-hybrid.
        c.hybrid = metadata.has("hybrid") && metadata.get("hybrid").getAsBoolean();

        Path payloadsPath = dir.toPath().resolve("payloads.jsonl");
        if (Files.exists(payloadsPath)) {
            try (BufferedReader reader = Files.newBufferedReader(payloadsPath, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank()) {
                        continue;
                    }
                    JsonObject json = JsonParser.parseString(line).getAsJsonObject();
                    Entry e = new Entry();
                    e.id = json.get("id").getAsString();
                    e.payload = json.getAsJsonObject("payload");
                    e.vector = gson.fromJson(json.get("vector"), float[].class);
                    e.sparse = json.has("sparse") ? json.getAsJsonObject("sparse") : null;
                    // The position counts only non-blank lines; if an id repeats, the map keeps
                    // the later position while both lines stay in entries.
                    c.ordinals.put(e.id, c.entries.size());
                    c.entries.add(e);
                }
            }
        }

        Path indexPath = dir.toPath().resolve("index.jvector");
        if (!c.entries.isEmpty() && Files.exists(indexPath)) {
            c.reader = ReaderSupplierFactory.open(indexPath);
            c.index = OnDiskGraphIndex.load(c.reader);
            // A saved graph whose node count differs from the loaded entries is marked stale, so
            // the next search rebuilds it; a graph with the same count is used as is.
            c.indexStale = c.index.size(0) != c.entries.size();
        } else {
            // Entries without a graph file need a build before the first search, while an empty
            // collection needs nothing.
            c.indexStale = !c.entries.isEmpty();
        }
        collections.put(name, c);
        return c;
    }

    @Override
    public void importChunksBatch(String collection, JsonArray chunks) throws IOException {
        upsert(collection, chunks, false);
    }

    @Override
    public void importHybridChunksBatch(String collection, JsonArray chunks) throws IOException {
        upsert(collection, chunks, true);
    }

    private void upsert(String name, JsonArray chunks, boolean withSparse) throws IOException {
        Collection c = open(name);
        List<Entry> added = new ArrayList<>();
        boolean replaced = false;
        for (JsonElement element : chunks) {
            JsonObject chunk = element.getAsJsonObject();
            Entry e = new Entry();
            e.id = chunk.get("id").getAsString();
            e.vector = gson.fromJson(chunk.get("embedding"), float[].class);
            // Every chunk's vector length must equal the collection's size; a mismatch throws
            // before the file is written.
            if (e.vector.length != c.vectorSize) {
                throw new IOException("Vector dimension error in '" + name + "': expected " + c.vectorSize + ", got " + e.vector.length);
            }
            // A sparse vector is kept only for hybrid imports whose chunk carries "sparseVector".
            e.sparse = withSparse && chunk.has("sparseVector") ? chunk.getAsJsonObject("sparseVector") : null;
            // The payload is a copy of the chunk without its two vector fields, so the caller's
            // JSON is left unchanged and the vectors are not stored twice.
            e.payload = chunk.deepCopy();
            e.payload.remove("embedding");
            e.payload.remove("sparseVector");

            Integer ordinal = c.ordinals.get(e.id);
            if (ordinal != null) {
                // A known id keeps its position, so its graph node number stays the same; the
                // stale flag still forces a rebuild because the vector may have changed.
                c.entries.set(ordinal, e);
                replaced = true;
            } else {
                c.ordinals.put(e.id, c.entries.size());
                c.entries.add(e);
                added.add(e);
            }
        }
        // New vectors are appended; a replaced one rewrites the file so each id keeps one line.
        Path payloadsPath = c.dir.toPath().resolve("payloads.jsonl");
        // Example: a batch of two new ids appends just those two lines, but a batch with one known
        // id truncates the file and rewrites every entry, new ones included.
        List<Entry> toWrite = replaced ? c.entries : added;
        StandardOpenOption mode = replaced ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND;
        try (BufferedWriter writer = Files.newBufferedWriter(payloadsPath, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode)) {
            for (Entry e : toWrite) {
                JsonObject line = new JsonObject();
                line.addProperty("id", e.id);
                line.add("payload", e.payload);
                line.add("vector", gson.toJsonTree(e.vector));
                if (e.sparse != null) {
                    line.add("sparse", e.sparse);
                }
                writer.write(gson.toJson(line));
                writer.newLine();
            }
        }
        // Appends make the graph stale too, since it only covers the earlier positions.
        c.indexStale = true;
    }

    /** Builds and writes index.jvector from the stored vectors when they changed, and opens it. */
    private void ensureIndex(Collection c) throws IOException {
        // An empty collection has nothing to build, and search returns before calling this for
        // one.
        if (!c.indexStale || c.entries.isEmpty()) {
            return;
        }
        // The old graph is closed before its file is overwritten at the same path.
        closeIndex(c);
        Path indexPath = c.dir.toPath().resolve("index.jvector");
        List<VectorFloat<?>> vectors = new ArrayList<>();
        for (Entry e : c.entries) {
            vectors.add(vts.createFloatVector(e.vector));
        }
        RandomAccessVectorValues ravv = new ListRandomAccessVectorValues(vectors, c.vectorSize);
        try (GraphIndexBuilder builder = new GraphIndexBuilder(ravv, VectorSimilarityFunction.COSINE, 16, 100, 1.2f, 1.2f, false)) {
            // The whole graph is built in memory over every entry and then written; the builder is
            // closed before the file is reopened for reading.
            OnDiskGraphIndex.write(builder.build(ravv), ravv, indexPath);
        }
        c.reader = ReaderSupplierFactory.open(indexPath);
        c.index = OnDiskGraphIndex.load(c.reader);
        c.indexStale = false;
        log.info("Built index for " + vectors.size() + " vectors: " + indexPath);
    }

    private static void closeIndex(Collection c) throws IOException {
        if (c.index != null) {
            c.index.close();
            c.index = null;
        }
        if (c.reader != null) {
            c.reader.close();
            c.reader = null;
        }
    }

    @Override
    public JsonArray search(String collection, double[] vector, int limit, boolean verbose) throws IOException {
        Collection c = open(collection);
        JsonArray results = new JsonArray();
        if (c.entries.isEmpty()) {
            return results;
        }
        // An empty collection returns [] above before this length check is reached.
        if (vector.length != c.vectorSize) {
            throw new IOException("Vector dimension error in '" + collection + "': expected " + c.vectorSize + ", got " + vector.length);
        }
        ensureIndex(c);
        // jvector vectors hold floats, so the double query is narrowed element by element.
        float[] query = new float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            query[i] = (float) vector[i];
        }
        try (GraphSearcher searcher = new GraphSearcher(c.index)) {
            RandomAccessVectorValues view = (RandomAccessVectorValues) searcher.getView();
            // Exact scoring compares the query against the full stored vectors read through the
            // searcher's view.
            var scoreProvider = DefaultSearchScoreProvider.exact(vts.createFloatVector(query), VectorSimilarityFunction.COSINE, view);
            // Bits.ALL filters out no node, and at most limit nodes come back.
            SearchResult found = searcher.search(scoreProvider, limit, Bits.ALL);
            // node.node is the graph node number, i.e. the position in entries; e.g. a jvector
            // score of 0.75 is reported as cosine 0.5.
            for (SearchResult.NodeScore node : found.getNodes()) {
                // jvector scores cosine as (1 + cos) / 2; results carry the cosine itself, as Qdrant's do.
                results.add(result(c.entries.get(node.node), 2.0 * node.score - 1.0));
            }
        }
        if (verbose) {
            log.info("JVector returned " + results.size() + " results from '" + collection + "'");
        }
        return results;
    }

    @Override
    public JsonArray sparseSearch(String collection, JsonObject sparseVector, int limit) throws IOException {
        Collection c = open(collection);
        Map<Integer, Float> query = new HashMap<>();
        // indices and values are parallel arrays; if an index repeats in the query, its last value
        // wins.
        JsonArray indices = sparseVector.getAsJsonArray("indices");
        JsonArray values = sparseVector.getAsJsonArray("values");
        for (int i = 0; i < indices.size(); i++) {
            query.put(indices.get(i).getAsInt(), values.get(i).getAsFloat());
        }
        List<Map.Entry<Entry, Double>> scored = new ArrayList<>();
        for (Entry e : c.entries) {
            if (e.sparse == null) {
                continue;
            }
            JsonArray ei = e.sparse.getAsJsonArray("indices");
            JsonArray ev = e.sparse.getAsJsonArray("values");
            // The score is the dot product over shared indices, e.g. query {3: 0.5, 7: 2} against
            // entry {7: 1.5, 9: 4} gives 3.0.
            double score = 0;
            boolean shared = false;
            for (int i = 0; i < ei.size(); i++) {
                Float q = query.get(ei.get(i).getAsInt());
                if (q != null) {
                    score += q * ev.get(i).getAsDouble();
                    shared = true;
                }
            }
            // Like Qdrant, only vectors sharing an index with the query match.
            if (shared) {
                scored.add(Map.entry(e, score));
            }
        }
        // Highest score comes first; because List.sort is stable, equal scores keep entry order.
        scored.sort(Map.Entry.<Entry, Double>comparingByValue().reversed());
        JsonArray results = new JsonArray();
        // A limit of zero or less yields an empty result.
        for (int i = 0; i < Math.min(limit, scored.size()); i++) {
            results.add(result(scored.get(i).getKey(), scored.get(i).getValue()));
        }
        return results;
    }

    @Override
    public JsonArray hybridSearch(String collection, double[] vector, JsonObject sparseVector, int limit, boolean verbose) throws IOException {
        Map<String, Double> fused = new LinkedHashMap<>();
        Map<String, JsonObject> byId = new HashMap<>();
        // Each list has at most limit results, so an id ranked lower in both lists cannot take
        // part in the fusion.
        for (JsonArray list : List.of(search(collection, vector, limit, false), sparseSearch(collection, sparseVector, limit))) {
            for (int position = 0; position < list.size(); position++) {
                JsonObject r = list.get(position).getAsJsonObject();
                String id = r.get("id").getAsString();
                // Example with RRF_K 2: an id first in the dense list and second in the sparse
                // list scores 1/2 + 1/3, about 0.833, while an id first in only one list scores
                // 0.5.
                fused.merge(id, 1.0 / (RRF_K + position), Double::sum);
                // For an id found in both lists, the sparse result object is kept; its score is
                // replaced below.
                byId.put(id, r);
            }
        }
        List<Map.Entry<String, Double>> ranked = new ArrayList<>(fused.entrySet());
        // The LinkedHashMap keeps first-seen order, dense hits before sparse-only ones, and the
        // stable sort preserves that order among equal fused scores.
        ranked.sort(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()));
        JsonArray results = new JsonArray();
        for (int i = 0; i < Math.min(limit, ranked.size()); i++) {
            // The copy gets the fused score in place of the dense or sparse score it came with.
            JsonObject r = byId.get(ranked.get(i).getKey()).deepCopy();
            r.addProperty("score", ranked.get(i).getValue());
            results.add(r);
        }
        if (verbose) {
            log.info("JVector hybrid search returned " + results.size() + " results from '" + collection + "'");
        }
        return results;
    }

    @Override
    public JsonArray getChunksBySequence(String collection, String documentName, int minSeq, int maxSeq) throws IOException {
        Collection c = open(collection);
        JsonArray chunks = new JsonArray();
        for (Entry e : c.entries) {
            // Only entries whose source.documentName matches and whose sequenceNumber lies in the
            // inclusive range [minSeq, maxSeq] are returned, in stored order rather than sorted by
            // sequence.
            JsonObject source = e.payload.getAsJsonObject("source");
            if (source == null || !source.has("documentName") || !source.has("sequenceNumber")
                    || !documentName.equals(source.get("documentName").getAsString())) {
                continue;
            }
            int seq = source.get("sequenceNumber").getAsInt();
            if (seq >= minSeq && seq <= maxSeq) {
                JsonObject chunk = new JsonObject();
                chunk.addProperty("id", e.id);
                // The stored payload object itself is added, so a caller that changes it changes
                // the in-memory entry.
                chunk.add("payload", e.payload);
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    @Override
    public void close() throws IOException {
        for (Collection c : collections.values()) {
            // Any stale graph is built before closing, so index.jvector on disk matches
            // payloads.jsonl for the next open; clearing the cache then makes later calls reload
            // from disk.
            ensureIndex(c);
            closeIndex(c);
        }
        collections.clear();
    }

    /**
     * The {id, score, payload} shape shared by the dense and sparse searches; hybridSearch reads
     * the id from it.
     */
    private static JsonObject result(Entry e, double score) {
        JsonObject r = new JsonObject();
        r.addProperty("id", e.id);
        r.addProperty("score", score);
        r.add("payload", e.payload);
        return r;
    }
}
