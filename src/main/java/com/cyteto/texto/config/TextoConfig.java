/*
 * Holds the tunable settings for chunking, text extraction, metadata, embedding, vector storage,
 * BM25 search and working directories. Each setting starts from a hardcoded default and can be
 * changed through a setter. The two directory setters run values through substitute, so ${name}
 * placeholders are resolved from system properties or the environment, while the initial defaults
 * are stored as written. Per-site paths and the collection name are derived on demand from
 * dataDir, tempDir, vectorDatabase and a site name rather than stored. printTextoConfig and
 * writeParametersFile read the current field values to report them, the latter as an INI-style
 * file.
 */
package com.cyteto.texto.config;

import com.cyteto.texto.llmclient.LlmClientConfig;
import com.cyteto.texto.site.SiteConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Texto-specific configuration for chunking, text extraction, and output options.
 */
public class TextoConfig {

    // Chunking
    private int maxChunkTokens = 512;
    /**
     * ConfigLoader's properties mapping has no key for this, so it changes only through
     * setMinChunkTokens. It is written to the parameters file but not printed by printTextoConfig.
     */
    private int minChunkTokens = 256;
    private int overlapTokens = 50;

    // Text extraction
    private boolean normalizeWhitespace = true;
    private boolean preserveParagraphs = true;
    private boolean removeControlChars = true;
    private boolean convertTablesToText = true;

    // Output options
    private boolean singleChunkFile = false;

    // Metadata
    private boolean includePageNumbers = true;
    private boolean includeLineNumbers = true;
    private boolean includeChapterTitles = true;

    // Embedding server configuration
    private LlmClientConfig embeddingServer = defaultEmbeddingServer();

    /**
     * Called from the field initializer, so each TextoConfig gets its own LlmClientConfig, and
     * changing one instance's URL or model does not affect another.
     */
    private static LlmClientConfig defaultEmbeddingServer() {
        LlmClientConfig c = new LlmClientConfig();
        c.setUrl("http://localhost:11434/api/embed");
        c.setModel("nomic-embed-text");
        return c;
    }

    // Vector database configuration ("qdrant" or "jvector")
    private String vectorDatabase = "qdrant";
    /**
     * Written to the parameters file only when vectorDatabase is exactly "qdrant".
     */
    private String qdrantUrl = "http://localhost:6333";

    // RAG configuration
    private int contextWindow = 5;

    // Source code
    private String sourceCodeEncoding = "UTF-8";

    // Content extraction
    private String contentEncoding = "UTF-8";

    // BM25 lexical search configuration
    private String language = "en";
    /**
     * In the BM25 formula k1 controls how quickly repeated occurrences of a term stop raising a
     * score, and b how strongly scores are normalised by document length, from 0 for none to 1 for
     * full.
     */
    private double bm25K1 = 1.5;
    private double bm25B = 0.75;
    private int maxVocabularySize = 100000;

    // System-wide directories
    private String dataDir = "data/texto/sites";
    /**
     * The default is relative, like dataDir's, so it resolves against the working directory.
     */
    private String tempDir = "data/texto/work";

    public int getMaxChunkTokens() {
        return maxChunkTokens;
    }

    public void setMaxChunkTokens(int maxChunkTokens) {
        this.maxChunkTokens = maxChunkTokens;
    }

    public int getMinChunkTokens() {
        return minChunkTokens;
    }

    public void setMinChunkTokens(int minChunkTokens) {
        this.minChunkTokens = minChunkTokens;
    }

    public int getOverlapTokens() {
        return overlapTokens;
    }

    public void setOverlapTokens(int overlapTokens) {
        this.overlapTokens = overlapTokens;
    }

    public boolean isNormalizeWhitespace() {
        return normalizeWhitespace;
    }

    public void setNormalizeWhitespace(boolean normalizeWhitespace) {
        this.normalizeWhitespace = normalizeWhitespace;
    }

    public boolean isRemoveControlChars() {
        return removeControlChars;
    }

    public void setRemoveControlChars(boolean removeControlChars) {
        this.removeControlChars = removeControlChars;
    }

    public boolean isConvertTablesToText() {
        return convertTablesToText;
    }

    public void setConvertTablesToText(boolean convertTablesToText) {
        this.convertTablesToText = convertTablesToText;
    }

    public boolean isPreserveParagraphs() {
        return preserveParagraphs;
    }

    public void setPreserveParagraphs(boolean preserveParagraphs) {
        this.preserveParagraphs = preserveParagraphs;
    }

    public boolean isSingleChunkFile() {
        return singleChunkFile;
    }

    public void setSingleChunkFile(boolean singleChunkFile) {
        this.singleChunkFile = singleChunkFile;
    }

    public boolean isIncludePageNumbers() {
        return includePageNumbers;
    }

    public void setIncludePageNumbers(boolean includePageNumbers) {
        this.includePageNumbers = includePageNumbers;
    }

    public boolean isIncludeLineNumbers() {
        return includeLineNumbers;
    }

    public void setIncludeLineNumbers(boolean includeLineNumbers) {
        this.includeLineNumbers = includeLineNumbers;
    }

    public boolean isIncludeChapterTitles() {
        return includeChapterTitles;
    }

    public void setIncludeChapterTitles(boolean includeChapterTitles) {
        this.includeChapterTitles = includeChapterTitles;
    }

    public LlmClientConfig getEmbeddingServer() {
        return embeddingServer;
    }

    public void setEmbeddingServer(LlmClientConfig embeddingServer) {
        this.embeddingServer = embeddingServer;
    }

    public String getVectorDatabase() {
        return vectorDatabase;
    }

    public void setVectorDatabase(String vectorDatabase) {
        this.vectorDatabase = vectorDatabase;
    }

    public String getQdrantUrl() {
        return qdrantUrl;
    }

    public void setQdrantUrl(String qdrantUrl) {
        this.qdrantUrl = qdrantUrl;
    }

    /**
     * Returns the collection name for an index. For jvector it's the fixed "collection".
     * Otherwise it is the site's configured name.
     */
    public String getCollectionName(SiteConfig siteConfig) {
        // The comparison is exact and case-sensitive, so "JVector" takes the site-name branch.
        // With "jvector" siteConfig is never dereferenced, and every site gets the single name
        // "collection".
        return "jvector".equals(vectorDatabase) ? "collection" : siteConfig.getName();
    }

    /**
     * Returns the system-wide JVector data directory: {dataDir}/jvector
     */
    public String getJvectorDataDir() {
        // With the default dataDir this gives "data/texto/sites/jvector".
        return dataDir + "/jvector";
    }

    public int getContextWindow() {
        return contextWindow;
    }

    public void setContextWindow(int contextWindow) {
        this.contextWindow = contextWindow;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public double getBm25K1() {
        return bm25K1;
    }

    public void setBm25K1(double bm25K1) {
        this.bm25K1 = bm25K1;
    }

    public double getBm25B() {
        return bm25B;
    }

    public void setBm25B(double bm25B) {
        this.bm25B = bm25B;
    }

    public int getMaxVocabularySize() {
        return maxVocabularySize;
    }

    public void setMaxVocabularySize(int maxVocabularySize) {
        this.maxVocabularySize = maxVocabularySize;
    }

    public String getSourceCodeEncoding() {
        return sourceCodeEncoding;
    }

    public void setSourceCodeEncoding(String sourceCodeEncoding) {
        this.sourceCodeEncoding = sourceCodeEncoding;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        // Substitution happens once, when the value is set, and the expanded string is stored, so
        // getDataDir returns the resolved path.
        this.dataDir = substitute(dataDir);
    }

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = substitute(tempDir);
    }

    // Replaces ${key} with a system property, falling back to an environment variable
    private static String substitute(String value) {
        // A null value is stored as null rather than expanded.
        if (value == null) return null;
        // The lambda is the variable lookup: ${X} first tries the system property X, then the
        // environment variable X, and if both are null StringSubstitutor leaves ${X} in the text
        // unchanged. For example, with no HOME system property and the environment holding
        // HOME=/home/u, "${HOME}/work" becomes "/home/u/work".
        return new StringSubstitutor(key -> {
            String v = System.getProperty(key);
            return v != null ? v : System.getenv(key);
        }).replace(value);
    }

    public String getSiteDataDir(String siteName) {
        // Plain string concatenation with "/" and no normalisation, so the default dataDir and
        // site "docs" give "data/texto/sites/docs", and a dataDir ending in "/" yields a double
        // slash.
        return dataDir + "/" + siteName;
    }

    public String getSiteTempDir(String siteName) {
        return tempDir + "/" + siteName;
    }

    public String getSiteJvectorDataDir(String siteName) {
        // Builds on getSiteDataDir, so site "docs" with the default dataDir gives
        // "data/texto/sites/docs/jvector", a path separate from the system-wide getJvectorDataDir.
        return getSiteDataDir(siteName) + "/jvector";
    }

    public String getSiteDataDir(SiteConfig siteConfig) {
        // The SiteConfig overloads only take getName and delegate, so they return the same paths
        // as the String overloads.
        return getSiteDataDir(siteConfig.getName());
    }

    public String getSiteTempDir(SiteConfig siteConfig) {
        return getSiteTempDir(siteConfig.getName());
    }

    public String getSiteJvectorDataDir(SiteConfig siteConfig) {
        return getSiteJvectorDataDir(siteConfig.getName());
    }

    /**
     * Prints current texto configuration settings (human-readable).
     */
    public void printTextoConfig() {
        // Prints to standard output. minChunkTokens, contextWindow and the language and BM25
        // settings are left out here, although writeParametersFile records them.
        System.out.println("TextoConfig settings:");
        System.out.println("  Chunking:");
        System.out.println("    maxChunkTokens = " + maxChunkTokens);
        System.out.println("    overlapTokens = " + overlapTokens);
        System.out.println("  Text extraction:");
        System.out.println("    normalizeWhitespace = " + normalizeWhitespace);
        System.out.println("    preserveParagraphs = " + preserveParagraphs);
        System.out.println("    removeControlChars = " + removeControlChars);
        System.out.println("    convertTablesToText = " + convertTablesToText);
        System.out.println("  Metadata:");
        System.out.println("    includePageNumbers = " + includePageNumbers);
        System.out.println("    includeLineNumbers = " + includeLineNumbers);
        System.out.println("    includeChapterTitles = " + includeChapterTitles);
        System.out.println("  Output:");
        System.out.println("    singleChunkFile = " + singleChunkFile);
        System.out.println("  Directories:");
        System.out.println("    dataDir = " + dataDir);
        System.out.println("    tempDir = " + tempDir);
        System.out.println("  Embedding:");
        // Guarded because setEmbeddingServer can replace the server object with null, in which
        // case URL and model print as "null".
        System.out.println("    embeddingUrl = " + (embeddingServer != null ? embeddingServer.getUrl() : null));
        System.out.println("    embeddingModel = " + (embeddingServer != null ? embeddingServer.getModel() : null));
        System.out.println("  Vector Database:");
        System.out.println("    vectorDatabase = " + vectorDatabase);
        System.out.println("    qdrantUrl = " + qdrantUrl);
        System.out.println("    jvectorDataDir = " + getJvectorDataDir());
        System.out.println("  Source Code:");
        System.out.println("    sourceCodeEncoding = " + sourceCodeEncoding);
        System.out.println("  Content:");
        System.out.println("    contentEncoding = " + contentEncoding);
        System.out.println();
    }

    /**
     * Writes an INI-style parameters file capturing the runtime configuration.
     *
     * @param file  the parameters file to write (created or overwritten)
     * @param operation  operation label
     * @param siteName  name of the site
     * @param collectionName  collection name in the vector store
     * @param denseOnly  written to the [rag] section
     * @param chatLlmServer  LLM settings; the [llm] section is skipped if null
     * @param extraParams  optional key-value pairs appended under [operation]
     */
    public void writeParametersFile(File file, String operation, String siteName,
            String collectionName, boolean denseOnly,
            LlmClientConfig chatLlmServer, Map<String, String> extraParams) throws IOException {
        // mkdirs creates any missing ancestor directories. Its boolean result is not checked, so a
        // directory that cannot be created shows up as the IOException from newBufferedWriter
        // below.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // With no open options Files.newBufferedWriter creates the file or truncates an existing
        // one. The file is written in UTF-8 regardless of contentEncoding.
        try (BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            w.write("# texto parameters\n");
            w.write("# operation: " + operation + "\n");
            // LocalDateTime carries no zone, so the stamp is in the JVM's default time zone and is
            // written without an offset.
            w.write("# timestamp: " + LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "\n");
            w.write("\n");
            w.write("[site]\n");
            w.write("name = " + siteName + "\n");
            w.write("collection = " + collectionName + "\n");
            w.write("\n");
            w.write("[directories]\n");
            w.write("dataDir = " + dataDir + "\n");
            w.write("tempDir = " + tempDir + "\n");
            w.write("\n");
            w.write("[embedding]\n");
            w.write("embeddingUrl = " + (embeddingServer != null ? embeddingServer.getUrl() : null) + "\n");
            w.write("embeddingModel = " + (embeddingServer != null ? embeddingServer.getModel() : null) + "\n");
            w.write("\n");
            w.write("[vectorDatabase]\n");
            w.write("vectorDatabase = " + vectorDatabase + "\n");
            // An exact match on "qdrant", so with "jvector" or any other value the qdrantUrl line
            // is left out.
            if ("qdrant".equals(vectorDatabase)) {
                w.write("qdrantUrl = " + qdrantUrl + "\n");
            }
            w.write("\n");
            // When chatLlmServer is null, the whole [llm] section and its trailing blank line are
            // omitted.
            if (chatLlmServer != null) {
                w.write("[llm]\n");
                w.write("llmUrl = " + chatLlmServer.getUrl() + "\n");
                w.write("llmModel = " + chatLlmServer.getModel() + "\n");
                w.write("\n");
            }
            w.write("[chunking]\n");
            w.write("maxChunkTokens = " + maxChunkTokens + "\n");
            w.write("minChunkTokens = " + minChunkTokens + "\n");
            w.write("overlapTokens = " + overlapTokens + "\n");
            w.write("\n");
            w.write("[textExtraction]\n");
            w.write("normalizeWhitespace = " + normalizeWhitespace + "\n");
            w.write("preserveParagraphs = " + preserveParagraphs + "\n");
            w.write("removeControlChars = " + removeControlChars + "\n");
            w.write("convertTablesToText = " + convertTablesToText + "\n");
            w.write("contentEncoding = " + contentEncoding + "\n");
            w.write("\n");
            w.write("[rag]\n");
            w.write("contextWindow = " + contextWindow + "\n");
            // denseOnly is not a field of this class and comes only from the caller's argument.
            w.write("denseOnly = " + denseOnly + "\n");
            w.write("\n");
            w.write("[bm25]\n");
            w.write("language = " + language + "\n");
            w.write("bm25K1 = " + bm25K1 + "\n");
            w.write("bm25B = " + bm25B + "\n");
            w.write("maxVocabularySize = " + maxVocabularySize + "\n");
            // Entries are written in the map's iteration order, with keys and values written
            // verbatim, so a null value appears as "null". A null or empty map omits the
            // [operation] section entirely.
            if (extraParams != null && !extraParams.isEmpty()) {
                w.write("\n");
                w.write("[operation]\n");
                for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    w.write(entry.getKey() + " = " + entry.getValue() + "\n");
                }
            }
        }
    }
}
