/*
 * Reads a whole file as UTF-8, splits it on any line-break form, and groups runs of non-blank
 * lines into paragraphs. Each paragraph becomes one segment of the returned document, tagged with
 * the 1-based number of its first line. The config decides whether control characters are stripped
 * from each line and whether whitespace inside a paragraph is collapsed. extract gathers lines in
 * one StringBuilder that addSegment flushes and clears, so addSegment has to run at every blank
 * line and once more after the loop.
 */
package com.cyteto.texto.extractor;

import com.cyteto.texto.config.TextoConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a UTF-8 text file; its segments are the blank-line separated paragraphs, each with the
 * 1-based number of its first line.
 */
public class TextFileExtractor implements TextExtractor {

    private final TextoConfig config;

    public TextFileExtractor(TextoConfig config) {
        this.config = config;
    }

    @Override
    public ExtractedDocument extract(File file) throws ExtractionException {
        String content;
        try {
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ExtractionException("Cannot read " + file + ": " + e.getMessage(), e);
        }

        ExtractedDocument document = new ExtractedDocument(file.getName());
        // "\r\n" is tried first, so a Windows line break counts as one break; splitting it as "\r"
        // and then "\n" would make an empty line that ends the paragraph.
        String[] lines = content.split("\r\n|\r|\n");
        StringBuilder paragraph = new StringBuilder();
        int firstLine = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (config.isRemoveControlChars()) {
                // Removes every Unicode control character except tab, so a line holding only
                // control characters becomes empty and ends the paragraph.
                line = line.replaceAll("[\\p{Cc}&&[^\\t]]", "");
            }
            if (line.isBlank()) {
                addSegment(document, paragraph, firstLine);
                continue;
            }
            if (paragraph.length() == 0) {
                firstLine = i + 1;
            } else {
                paragraph.append('\n');
            }
            paragraph.append(line);
        }
        // Flushes the last paragraph, which has no blank line after it.
        addSegment(document, paragraph, firstLine);
        return document;
    }

    private void addSegment(ExtractedDocument document, StringBuilder paragraph, int firstLine) {
        if (paragraph.length() == 0) {
            return;
        }
        String text = paragraph.toString();
        if (config.isNormalizeWhitespace()) {
            // (?U) makes \s match Unicode whitespace, so the '\n' joins become spaces too, e.g.
            // "a\n  b" gives "a b".
            text = text.replaceAll("(?U)\\s+", " ").trim();
        }
        document.getSegments().add(new ExtractedDocument.TextSegment(text, firstLine, null, null));
        // Clearing the builder lets the next non-blank line start a new paragraph and set
        // firstLine again.
        paragraph.setLength(0);
    }
}
