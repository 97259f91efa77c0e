/*
 * Checks how ParagraphChunker cuts an ExtractedDocument's segments into chunks under a token limit
 * with carried overlap, comparing chunk texts, sequence numbers and the line numbers each chunk
 * reports for its source segment.
 */
package com.cyteto.texto.chunker;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.extractor.ExtractedDocument;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ParagraphChunkerTest {

    private static ExtractedDocument document(String... segments) {
        ExtractedDocument doc = new ExtractedDocument("doc.txt");
        for (int i = 0; i < segments.length; i++) {
            doc.getSegments().add(new ExtractedDocument.TextSegment(segments[i], 2 * i + 1, null, null));
        }
        return doc;
    }

    private static List<String> texts(List<Chunk> chunks) {
        return chunks.stream().map(Chunk::getText).toList();
    }

    @Test
    void largeSegmentSplitsBySentenceWithOverlapCarried() {
        TextoConfig config = new TextoConfig();
        config.setMaxChunkTokens(10);
        config.setOverlapTokens(2);

        // The first segment fits as it is; the second is too long and is cut at sentence ends.
        List<Chunk> chunks = new ParagraphChunker().chunk(
                document("One two three.", "Alpha beta gamma. Delta epsilon zeta. Eta theta iota kappa."), config);

        // Each later chunk opens with the last word of the chunk before, first three. and then
        // zeta., as the carried overlap.
        assertEquals(List.of("One two three.", "three. Alpha beta gamma. Delta epsilon zeta.", "zeta. Eta theta iota kappa."),
                texts(chunks));
        assertEquals(List.of(0, 1, 2), chunks.stream().map(c -> c.getSource().getSequenceNumber()).toList());
        assertEquals(List.of(1, 3, 3), chunks.stream().map(c -> c.getSource().getLineNumber()).toList());

        // A sentence over the limit is cut by words: no piece holds only the carried tail, the
        // tail is carried once, and the next sentence stays a separate word.
        config.setMaxChunkTokens(6);
        config.setOverlapTokens(1);
        // The first sentence of the second segment is longer than the limit on its own, so it is
        // cut between words.
        chunks = new ParagraphChunker().chunk(document("One two three", "Alpha beta gamma delta epsilon zeta eta theta. Go."), config);
        assertEquals(List.of("One two three", "three Alpha beta gamma delta epsilon zeta", "zeta eta theta. Go."), texts(chunks));
    }

    @Test
    void withoutPreserveParagraphsSegmentsAreBatchedToMaxTokens() {
        TextoConfig config = new TextoConfig();
        config.setPreserveParagraphs(false);
        config.setMaxChunkTokens(7);
        config.setOverlapTokens(2);

        // With preserveParagraphs off, whole segments are joined until the next would pass the
        // limit of 7.
        List<Chunk> chunks = new ParagraphChunker().chunk(document("a b c", "d e f g", "h i j k", "l m"), config);

        // a b c and d e f g fill the first chunk with seven words; the second opens with the two
        // carried words f g and takes all remaining segments.
        assertEquals(List.of("a b c d e f g", "f g h i j k l m"), texts(chunks));
        assertEquals(List.of(1, 5), chunks.stream().map(c -> c.getSource().getLineNumber()).toList());
    }
}
