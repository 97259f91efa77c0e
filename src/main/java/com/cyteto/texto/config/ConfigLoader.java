/*
 * Builds a TextoConfig by starting from the defaults in its field initializers and then
 * overwriting whichever of them appear as keys in config.properties, resolved against the process
 * working directory. load creates the object and loadProjectConfig checks that the file exists.
 * loadPropertiesFile reads the file, and applyProperties copies each recognised key through its
 * matching setter. A missing file leaves every default in place, and an unreadable one only prints
 * a warning.
 */
package com.cyteto.texto.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads configuration: values from config.properties in the current directory
 * (the only file location searched) override the hardcoded defaults.
 */
public class ConfigLoader {

    /**
     * A relative name, so java.io.File resolves it against the working directory at run time, not
     * against the jar or classpath.
     */
    private static final String PROJECT_CONFIG_FILE = "config.properties";

    /**
     * Loads configuration from defaults and config.properties.
     *
     * @return Merged configuration
     */
    public static TextoConfig load() {
        TextoConfig config = new TextoConfig();

        // config.properties file in current directory
        loadProjectConfig(config);

        return config;
    }

    private static void loadProjectConfig(TextoConfig config) {
        File projectConfigFile = new File(PROJECT_CONFIG_FILE);
        // When the file is absent nothing is logged and the caller gets the pure defaults.
        if (projectConfigFile.exists()) {
            loadPropertiesFile(projectConfigFile, config);
        }
    }

    private static void loadPropertiesFile(File file, TextoConfig config) {
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            // Properties.load on a byte stream decodes the file as ISO 8859-1, so non-Latin
            // characters in values need backslash-u escapes.
            props.load(fis);
            applyProperties(props, config);
        } catch (IOException e) {
            // Only IOException is caught here, and a NumberFormatException from applyProperties,
            // such as from maxChunkTokens=abc, propagates out of load instead of being reported
            // here.
            System.err.println("Warning: Could not load config file: " + file.getAbsolutePath());
        }
    }

    /**
     * Public so that any Properties source can be applied to an existing config. Keys absent from
     * props leave the current value untouched, and keys not tested here, such as minChunkTokens,
     * language or the BM25 settings, are ignored and keep their defaults.
     */
    public static void applyProperties(Properties props, TextoConfig config) {
        // Chunking
        if (props.containsKey("maxChunkTokens")) {
            // Integer.parseInt throws NumberFormatException for a value like "512k" or an empty
            // value.
            config.setMaxChunkTokens(Integer.parseInt(props.getProperty("maxChunkTokens")));
        }
        if (props.containsKey("overlapTokens")) {
            config.setOverlapTokens(Integer.parseInt(props.getProperty("overlapTokens")));
        }

        // Text extraction
        if (props.containsKey("normalizeWhitespace")) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so "yes" or "1"
            // sets the flag to false.
            config.setNormalizeWhitespace(Boolean.parseBoolean(props.getProperty("normalizeWhitespace")));
        }
        if (props.containsKey("removeControlChars")) {
            config.setRemoveControlChars(Boolean.parseBoolean(props.getProperty("removeControlChars")));
        }
        if (props.containsKey("convertTablesToText")) {
            config.setConvertTablesToText(Boolean.parseBoolean(props.getProperty("convertTablesToText")));
        }
        if (props.containsKey("preserveParagraphs")) {
            config.setPreserveParagraphs(Boolean.parseBoolean(props.getProperty("preserveParagraphs")));
        }

        // Output
        if (props.containsKey("singleChunkFile")) {
            config.setSingleChunkFile(Boolean.parseBoolean(props.getProperty("singleChunkFile")));
        }

        // Metadata
        if (props.containsKey("includePageNumbers")) {
            config.setIncludePageNumbers(Boolean.parseBoolean(props.getProperty("includePageNumbers")));
        }
        if (props.containsKey("includeLineNumbers")) {
            config.setIncludeLineNumbers(Boolean.parseBoolean(props.getProperty("includeLineNumbers")));
        }
        if (props.containsKey("includeChapterTitles")) {
            config.setIncludeChapterTitles(Boolean.parseBoolean(props.getProperty("includeChapterTitles")));
        }

        // Embedding
        if (props.containsKey("embeddingUrl")) {
            // Changes the existing embedding server object in place rather than replacing it, so
            // URL and model can be overridden independently.
            config.getEmbeddingServer().setUrl(props.getProperty("embeddingUrl"));
        }
        if (props.containsKey("embeddingModel")) {
            config.getEmbeddingServer().setModel(props.getProperty("embeddingModel"));
        }

        // Vector Database
        if (props.containsKey("vectorDatabase")) {
            config.setVectorDatabase(props.getProperty("vectorDatabase"));
        }
        if (props.containsKey("qdrantUrl")) {
            config.setQdrantUrl(props.getProperty("qdrantUrl"));
        }

        // RAG
        if (props.containsKey("contextWindow")) {
            config.setContextWindow(Integer.parseInt(props.getProperty("contextWindow")));
        }

        // Source Code
        if (props.containsKey("sourceCodeEncoding")) {
            config.setSourceCodeEncoding(props.getProperty("sourceCodeEncoding"));
        }

        // Content
        if (props.containsKey("contentEncoding")) {
            config.setContentEncoding(props.getProperty("contentEncoding"));
        }

        // Directories
        if (props.containsKey("dataDir")) {
            // setDataDir expands placeholders, so dataDir=${HOME}/texto is stored with the
            // variable already resolved.
            config.setDataDir(props.getProperty("dataDir"));
        }
        if (props.containsKey("tempDir")) {
            config.setTempDir(props.getProperty("tempDir"));
        }

        // "workdir" is treated as "tempDir"
        if (props.containsKey("workdir")) {
            // Checked after tempDir, so when a file sets both keys the workdir value is the one
            // kept.
            config.setTempDir(props.getProperty("workdir"));
        }
    }
}
