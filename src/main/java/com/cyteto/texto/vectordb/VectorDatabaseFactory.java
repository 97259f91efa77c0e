package com.cyteto.texto.vectordb;

import com.cyteto.texto.config.TextoConfig;

import java.io.IOException;

public class VectorDatabaseFactory {

    public static VectorDatabase create(TextoConfig config, String siteDataDir) throws IOException {
        throw new UnsupportedOperationException("issue 7");
    }
}
