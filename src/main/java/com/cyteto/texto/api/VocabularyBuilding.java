package com.cyteto.texto.api;

import java.io.File;

public class VocabularyBuilding {

    public static int build(String dataDir, File chunksFile, int maxVocab, String language, boolean verbose, boolean pretty, ProgressTracker tracker) {
        throw new UnsupportedOperationException("issue 5");
    }
}
