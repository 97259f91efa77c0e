/*
 * Holds the tunable settings for chunking, text extraction, metadata, embedding, vector storage,
 * BM25 and directories. Defaults come from the field initializers and are changed through the
 * setters. The directory setters expand ${...} placeholders, and the per-site path helpers append
 * the site name to the stored base directories at call time. printConfiguration lists a subset of
 * the settings on standard output. writeParametersFile records nearly all of them, plus
 * call-specific values, in an INI-style UTF-8 file.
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

public class Configuration {

	// Chunking parameters
	private int maxChunkTokens = 512;
	/**
	 * Written to the parameters file but left out of printConfiguration's console listing.
	 */
	private int minChunkTokens = 256;
	private int overlapTokens = 50;

	// Text extraction parameters
	private boolean normalizeWhitespace = true;
	private boolean preserveParagraphs = true;
	private boolean removeControlChars = true;
	private boolean convertTablesToText = true;

	// Output parameters
	private boolean singleChunkFile = false;

	// Metadata parameters
	private boolean includePageNumbers = true;
	private boolean includeLineNumbers = true;
	private boolean includeChapterTitles = true;

	// Embedding parameters
	private String embeddingUrl = "http://localhost:11434/api/embed";
	private String embeddingModel = "nomic-embed-text";

	// Vector database parameters
	private String vectorDatabase = "qdrant";
	/**
	 * Reported in the parameters file only while vectorDatabase is exactly "qdrant".
	 */
	private String qdrantUrl = "http://localhost:6333";

	// JVector parameters (data dir derived from dataDir)
	public String getJvectorDataDir() {
		// Built from dataDir at call time, so after setDataDir("x") this returns "x/jvector"; the
		// separator is always a forward slash, and unlike getSiteJvectorDataDir no site name is
		// inserted.
		return dataDir + "/jvector";
	}

	// RAG parameters
	private int contextWindow = 5;

	// Source code parameters
	private String sourceCodeEncoding = "UTF-8";

	// Content parameters
	private String contentEncoding = "UTF-8";

	// BM25 parameters
	private String language = "en";
	/**
	 * Named after the standard BM25 parameters, k1 for term-frequency saturation and b for length
	 * normalization; this class only stores, prints or writes them and checks no range.
	 */
	private double bm25K1 = 1.5;
	private double bm25B = 0.75;
	private int maxVocabularySize = 100_000;

	// Directory parameters
	private String dataDir = "data/texto/sites";
	/**
	 * Like dataDir, this initializer is a relative path resolved against the working directory and
	 * is not passed through substitute; only values given to the setter are.
	 */
	private String tempDir = "data/texto/work";

	// ========================================================================
	// Getters/Setters
	// ========================================================================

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

	public String getEmbeddingUrl() {
		return embeddingUrl;
	}

	public void setEmbeddingUrl(String embeddingUrl) {
		this.embeddingUrl = embeddingUrl;
	}

	public String getEmbeddingModel() {
		return embeddingModel;
	}

	public void setEmbeddingModel(String embeddingModel) {
		this.embeddingModel = embeddingModel;
	}

	// Vector database getters/setters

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
		// Placeholders are expanded once, here, so getDataDir and every derived path see the
		// resolved text; for example "${user.home}/texto" becomes the user.home system property
		// followed by "/texto".
		this.dataDir = substitute(dataDir);
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setTempDir(String tempDir) {
		// Expanded the same way as dataDir before storing, so getSiteTempDir builds on the
		// resolved path.
		this.tempDir = substitute(tempDir);
	}

	// Resolves ${...} placeholders from system properties, falling back to environment variables
	private static String substitute(String value) {
		// Null passes straight through, so setting a directory to null stores null and later path
		// helpers produce text starting with "null".
		if (value == null) {
			return null;
		}
		// A fresh substitutor is built per call; the lookup prefers a system property over an
		// environment variable of the same name, and a name found in neither is left as the
		// literal ${name} text.
		return new StringSubstitutor(key -> {
			String v = System.getProperty(key);
			return v != null ? v : System.getenv(key);
		}).replace(value);
	}

	public String getSiteDataDir(String siteName) {
		// Plain concatenation with no checks: the default dataDir and site "docs" give
		// "data/texto/sites/docs", and a name containing slashes adds further path levels.
		return dataDir + "/" + siteName;
	}

	public String getSiteTempDir(String siteName) {
		return tempDir + "/" + siteName;
	}

	public String getSiteJvectorDataDir(String siteName) {
		// Nests the index under the site folder, giving for example
		// "data/texto/sites/docs/jvector", which differs from the site-less getJvectorDataDir.
		return getSiteDataDir(siteName) + "/jvector";
	}

	/**
	 * The SiteConfig overloads read only the name, so they give the same paths as the String
	 * forms.
	 */
	public String getSiteDataDir(SiteConfig siteConfig) {
		return getSiteDataDir(siteConfig.getName());
	}

	public String getSiteTempDir(SiteConfig siteConfig) {
		return getSiteTempDir(siteConfig.getName());
	}

	public String getSiteJvectorDataDir(SiteConfig siteConfig) {
		return getSiteJvectorDataDir(siteConfig.getName());
	}

	/**
	 * Omits minChunkTokens, contextWindow, language and the BM25 settings, while adding the
	 * derived jvectorDataDir, so it is not a full mirror of the parameters file.
	 */
	public void printConfiguration() {
		System.out.println("Configuration settings:");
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
		System.out.println("    embeddingUrl = " + embeddingUrl);
		System.out.println("    embeddingModel = " + embeddingModel);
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
	 * Writes sections in a fixed order; chatLlmServer and extraParams may be null, which drops
	 * their sections, and denseOnly is recorded from the argument rather than from any field.
	 */
	public void writeParametersFile(File file, String operation, String siteName,
	                                 String collectionName, boolean denseOnly,
	                                 LlmClientConfig chatLlmServer,
	                                 Map<String, String> extraParams) throws IOException {
		File parentDir = file.getParentFile();
		// A bare file name has no parent, so nothing is created and the file lands in the working
		// directory; the boolean from mkdirs is ignored, so a failed creation surfaces as an
		// IOException from the writer below.
		if (parentDir != null) {
			parentDir.mkdirs();
		}
		// Files.newBufferedWriter with no options creates or truncates the file, so an earlier
		// parameters file at the same path is replaced; try-with-resources flushes and closes it
		// even when a write throws.
		try (BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			w.write("# texto parameters\n");
			w.write("# operation: " + operation + "\n");
			// ISO local date-time from the system clock at write time, with no zone or offset.
			w.write("# timestamp: " + LocalDateTime.now().format(
				DateTimeFormatter.ISO_LOCAL_DATE_TIME) + "\n");
			w.write("\n");
			w.write("[site]\n");
			// Site and collection names are written as given, with no quoting; a null argument
			// appears as the text "null".
			w.write("name = " + siteName + "\n");
			w.write("collection = " + collectionName + "\n");
			w.write("\n");
			w.write("[directories]\n");
			w.write("dataDir = " + dataDir + "\n");
			w.write("tempDir = " + tempDir + "\n");
			w.write("\n");
			w.write("[embedding]\n");
			w.write("embeddingUrl = " + embeddingUrl + "\n");
			w.write("embeddingModel = " + embeddingModel + "\n");
			w.write("\n");
			w.write("[vectorDatabase]\n");
			w.write("vectorDatabase = " + vectorDatabase + "\n");
			// Case-sensitive match, so "Qdrant" or "QDRANT" leaves the URL line out.
			if ("qdrant".equals(vectorDatabase)) {
				w.write("qdrantUrl = " + qdrantUrl + "\n");
			}
			w.write("\n");
			// Without an LLM server the whole [llm] block, including its trailing blank line, is
			// skipped and [chunking] follows directly.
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
			w.write("denseOnly = " + denseOnly + "\n");
			w.write("\n");
			w.write("[bm25]\n");
			w.write("language = " + language + "\n");
			// Doubles use Java's default formatting, so 1.5 is written as "1.5" and 0.75 as
			// "0.75".
			w.write("bm25K1 = " + bm25K1 + "\n");
			w.write("bm25B = " + bm25B + "\n");
			w.write("maxVocabularySize = " + maxVocabularySize + "\n");
			// The [operation] section appears only for a non-empty map; pairs follow the map's own
			// iteration order and are written raw, so a null value prints as "null".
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
