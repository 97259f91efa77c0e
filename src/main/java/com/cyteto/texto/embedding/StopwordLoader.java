package com.cyteto.texto.embedding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the stopword lists shipped as resources under /stopwords/&lt;language&gt;.txt (en, de).
 */
public class StopwordLoader {
    private static final Logger log = LogManager.getLogger(StopwordLoader.class);

    /**
     * Returns the stopwords of a language in lower case. "none" (or null) gives an empty set, and
     * so does a language without a list, with a warning.
     */
    public static Set<String> getStopwords(String language) {
        Set<String> stopwords = new HashSet<>();
        if (language == null || language.equalsIgnoreCase("none"))
            return stopwords;

        var resource = "/stopwords/" + language.toLowerCase(Locale.ROOT) + ".txt";
        try (InputStream in = StopwordLoader.class.getResourceAsStream(resource)) {
            if (in == null) {
                log.warn("No stopword list for language '" + language + "', using none");
                return stopwords;
            }
            var reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.ROOT);
                if (!line.isEmpty() && !line.startsWith("#"))
                    stopwords.add(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return stopwords;
    }
}
