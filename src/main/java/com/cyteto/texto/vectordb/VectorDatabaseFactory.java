package com.cyteto.texto.vectordb;

import com.cyteto.texto.config.TextoConfig;

import java.io.File;
import java.io.IOException;

/**
 * Opens the vector store that the configuration names: "qdrant" (server at qdrantUrl) or "jvector"
 * (files under {siteDataDir}/jvector/{collection}/).
 */
public class VectorDatabaseFactory {

    public static VectorDatabase create(TextoConfig config, String siteDataDir) throws IOException {
        String type = config.getVectorDatabase();
        if ("qdrant".equals(type)) {
            return new QdrantVectorDatabase(config.getQdrantUrl());
        }
        if ("jvector".equals(type)) {
            return new JVectorDatabase(new File(siteDataDir, "jvector"));
        }
        throw new IOException("Unknown vector database: " + type + " (use qdrant or jvector)");
    }
}
