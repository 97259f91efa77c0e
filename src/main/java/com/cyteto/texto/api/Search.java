package com.cyteto.texto.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.embedding.BM25Service;
import com.cyteto.texto.embedding.EmbeddingService;
import com.cyteto.texto.embedding.OllamaEmbeddingService;
import com.cyteto.texto.embedding.SparseVector;
import com.cyteto.texto.embedding.VocabularyStats;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.vectordb.VectorDatabase;
import com.cyteto.texto.vectordb.VectorDatabaseFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Search {

    private static final Logger log = LogManager.getLogger( Search.class );

    private final TextoConfig config;
    private final String dataDir;
    private final String collectionName;
    private final SiteConfig siteConfig;

    private boolean verbose = false;

    private EmbeddingService embeddingService;
    private VectorDatabase vectorDb;
    private BM25Service bm25Service;
    private VocabularyStats vocabStats;

    /**
     * Creates a new Search for a site collection.
     *
     * @param config Texto configuration
     * @param siteConfig Site configuration (provides collection name, data dir, LLM server)
     */
    public Search( TextoConfig config, SiteConfig siteConfig ) {
        this.config = config;
        this.dataDir = config.getSiteDataDir( siteConfig );
        this.collectionName = config.getCollectionName( siteConfig );
        this.siteConfig = siteConfig;
    }

    public Search setVerbose( boolean verbose ) {
        this.verbose = verbose;
        return this;
    }

    private void initServices() throws IOException {
        if ( embeddingService == null )
            embeddingService = new OllamaEmbeddingService( config.getEmbeddingServer() );
        if ( vectorDb == null )
            vectorDb = VectorDatabaseFactory.create( config, dataDir );
    }

    private void initBM25Service() throws IOException {
        if ( bm25Service != null ) {
            return;
        }

        String vocabFile = dataDir + "/vocab.json";
        if ( verbose ) {
            log.info( "Loading vocabulary from: " + vocabFile );
        }

        vocabStats = VocabularyStats.load( vocabFile );
        bm25Service = new BM25Service(vocabStats);
    }

    /**
     * Queries the collection using dense-only search and returns structured results.
     *
     * @param queryText The query text
     * @param limit Maximum number of results
     * @return List of search results
     * @throws IOException If search fails
     */
    public List<SearchResult> query(String queryText, int limit) throws IOException {
        initServices();
        writeParametersFile( queryText, limit, "dense" );

        if( verbose ) {
            log.info( "Searching for: \"" + queryText + "\"" );
            log.info( "Collection: " + collectionName );
            log.info( "Generating embedding for query..." );
        }

        // Generate embedding for the query
        double[] queryEmbedding = embeddingService.embed( queryText );

        if( verbose ) {
            log.info( "Embedding size: " + queryEmbedding.length );
        }

        // Search vector database (dense-only)
        JsonArray results = vectorDb.search( collectionName, queryEmbedding, limit, verbose );

        // Parse results
        return parseResults( results );
    }

    /**
     * Queries the collection using hybrid search (dense + sparse vectors) and returns structured results.
     * Returns both dense embedding scores and sparse BM25 scores for each result.
     *
     * @param queryText The query text
     * @param limit Maximum number of results
     * @return List of search results
     * @throws IOException If search fails
     */
    public List<SearchResult> queryHybrid(String queryText, int limit) throws IOException {
        initServices();
        initBM25Service();
        writeParametersFile( queryText, limit, "hybrid" );

        if( verbose ) {
            log.info( "Searching for: \"" + queryText + "\"" );
            log.info( "Collection: " + collectionName );
            log.info( "Mode: Hybrid (dense + sparse vectors)" );
            log.info( "Generating embedding for query..." );
        }

        // Generate dense embedding
        double[] queryEmbedding = embeddingService.embed( queryText );

        // Generate sparse BM25 query
        SparseVector sparseVector = bm25Service.generateSparseVector( queryText );

        if( verbose ) {
            log.info( "Embedding size: " + queryEmbedding.length );
            log.info( "Sparse vector size: " + sparseVector.size() );
        }

        // Search vector database (hybrid search for combined results)
        com.google.gson.Gson gson = new com.google.gson.Gson();
        JsonObject sparseVectorJson = gson.toJsonTree( sparseVector.toQdrantFormat() ).getAsJsonObject();

        JsonArray results = vectorDb.hybridSearch(
                collectionName,
                queryEmbedding,
                sparseVectorJson,
                limit,
                verbose );

        // Fetch individual dense and sparse scores for the same results
        int scoreLookupLimit = limit * 3;  // fetch a broad set for score mapping
        Map<String, Double> denseScores = buildScoreMap( vectorDb.search( collectionName, queryEmbedding, scoreLookupLimit, false ) );
        Map<String, Double> sparseScores = buildScoreMap( vectorDb.sparseSearch( collectionName, sparseVectorJson, scoreLookupLimit ) );

        return parseResults( results, denseScores, sparseScores );
    }

    private Map<String, Double> buildScoreMap(JsonArray results) {
        Map<String, Double> map = new java.util.HashMap<>();
        for( int i = 0; i < results.size(); i++ ) {
            com.google.gson.JsonObject r = results.get( i ).getAsJsonObject();
            String id = r.get( "id" ).getAsString();
            double score = r.get( "score" ).getAsDouble();
            map.put( id, score );
        }
        return map;
    }

    private void writeParametersFile( String queryText, int limit, String searchMode ) {
        if ( siteConfig == null ) {
            return;
        }
        java.util.Map<String, String> extraParams = new java.util.LinkedHashMap<>();
        extraParams.put( "query", queryText );
        extraParams.put( "limit", String.valueOf( limit ) );
        extraParams.put( "searchMode", searchMode );

        try {
            config.writeParametersFile(
                    new java.io.File( config.getSiteTempDir( siteConfig ), "search-parameters.txt" ),
                    "search", siteConfig.getName(), collectionName, "dense".equals( searchMode ),
                    siteConfig.getChatLlmServer(), extraParams );
        } catch ( java.io.IOException e ) {
            log.warn( "Could not write parameters file: " + e.getMessage() );
        }
    }

    /**
     * Parses JSON query results into SearchResult objects.
     */
    private List<SearchResult> parseResults(JsonArray results) {
        return parseResults( results, null, null );
    }

    private List<SearchResult> parseResults(JsonArray results, Map<String, Double> denseScores,
                                             Map<String, Double> sparseScores) {
        List<SearchResult> searchResults = new ArrayList<>();

        for( int i = 0; i < results.size(); i++ ) {
            JsonObject result = results.get( i ).getAsJsonObject();
            double score = result.get( "score" ).getAsDouble();
            JsonObject payload = result.getAsJsonObject( "payload" );

            SearchResult.Builder builder = SearchResult.builder()
                    .score( score );

            String pointId = result.get( "id" ).getAsString();
            if( denseScores != null ) {
                builder.denseScore( denseScores.get( pointId ) );
            }
            if( sparseScores != null ) {
                builder.sparseScore( sparseScores.get( pointId ) );
            }

            if (payload.has( "text" ))
                builder.text( payload.get( "text" ).getAsString() );

            if (payload.has( "id" ))
                builder.chunkId( payload.get( "id" ).getAsString() );

            if (payload.has( "source" )) {
                JsonObject source = payload.getAsJsonObject( "source" );
                if (source.has( "documentName" ))
                    builder.documentName( source.get( "documentName" ).getAsString() );
                if (source.has( "sourceUrl" ))
                    builder.sourceUrl( source.get( "sourceUrl" ).getAsString() );
                if (source.has( "sequenceNumber" ))
                    builder.sequenceNumber( source.get( "sequenceNumber" ).getAsInt() );
                if (source.has( "chapterTitle" ))
                    builder.chapterTitle( source.get( "chapterTitle" ).getAsString() );
                if (source.has( "lineNumber" ))
                    builder.lineNumber( source.get( "lineNumber" ).getAsInt() );
            }

            searchResults.add(builder.build());
        }

        return searchResults;
    }

    /**
     * Closes internal resources (vector database connections).
     * Call this when done using the Search instance.
     */
    public void close() {
        if (vectorDb != null) {
            try {
                vectorDb.close();
            } catch (IOException e) {
                log.warn( "Error closing vector database: " + e.getMessage() );
            }
            vectorDb = null;
        }
        embeddingService = null;
        bm25Service = null;
        vocabStats = null;
    }
}
