/*
 * Splits an extracted document's text segments into token-bounded chunks, each tagged with a
 * source record carrying the document name, a sequence number and, when the config asks, line,
 * page and chapter data. With preserveParagraphs on, each segment becomes at least one chunk;
 * otherwise segments are joined until their summed token count reaches maxTokens. Text too large
 * for one chunk goes to splitLargeText, which cuts at sentence ends and hands any still oversized
 * sentence to splitOnWords. Between consecutive chunks, the last overlapTokens tokens of one are
 * carried into the start of the next through previousOverlap.
 */
package com.cyteto.texto.chunker;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.extractor.ExtractedDocument;
import com.cyteto.texto.util.TokenCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ParagraphChunker implements Chunker {

    @Override
    public List<Chunk> chunk(ExtractedDocument document, TextoConfig config) {
        List<Chunk> chunks = new ArrayList<>();
        int maxTokens = config.getMaxChunkTokens();
        int minTokens = config.getMinChunkTokens();
        int overlapTokens = config.getOverlapTokens();
        boolean preserveParagraphs = config.isPreserveParagraphs();

        // Tail of the previously emitted text, prepended to the next chunk; empty before the first
        // chunk, so the first chunk gets no prefix.
        String previousOverlap = "";
        // Incremented once per emitted chunk in both modes, so sequence numbers run 0, 1, 2 and so
        // on in output order.
        int sequenceNumber = 0;

        if (preserveParagraphs) {
            for (ExtractedDocument.TextSegment segment : document.getSegments()) {
                String text = segment.getText();
                int tokenCount = TokenCounter.countTokens(text);

                // A fresh source per segment; its metadata comes from this segment alone.
                Chunk.ChunkSource source = new Chunk.ChunkSource(document.getDocumentName());
                source.setSequenceNumber(sequenceNumber++);

                if (config.isIncludeLineNumbers()) {
                    source.setLineNumber(segment.getLineNumber());
                }
                if (config.isIncludePageNumbers() && segment.getPageNumber() != null) {
                    source.setPageNumber(segment.getPageNumber());
                }
                if (config.isIncludeChapterTitles() && segment.getChapterTitle() != null) {
                    source.setChapterTitle(segment.getChapterTitle());
                }

                // Fits only if the carried overlap plus the segment stays within maxTokens; for
                // example, with maxTokens 100, a 90-token segment after a 20-token overlap goes to
                // the split path.
                if (tokenCount + TokenCounter.countTokens(previousOverlap) <= maxTokens) {
                    String chunkText = previousOverlap.isEmpty() ? text : previousOverlap + " " + text;
                    Chunk chunk = new Chunk(generateId(), chunkText, source);
                    chunks.add(chunk);

                    // Overlap for the next chunk is taken from the segment text only, not from the
                    // prefixed overlap.
                    previousOverlap = TokenCounter.getLastTokens(text, overlapTokens);
                } else {
                    // The overlap is passed in so that the first sub-chunk starts with it.
                    List<String> subChunks = splitLargeText(text, maxTokens, overlapTokens, previousOverlap);

                    for (int i = 0; i < subChunks.size(); i++) {
                        String subChunkText = subChunks.get(i);

                        Chunk.ChunkSource subSource = new Chunk.ChunkSource(document.getDocumentName());
                        // The first piece reuses the number already reserved at the top of the
                        // loop; later pieces draw new ones, so the numbers stay gapless.
                        subSource.setSequenceNumber(i == 0 ? source.getSequenceNumber() : sequenceNumber++);

                        if (config.isIncludeLineNumbers()) {
                            subSource.setLineNumber(segment.getLineNumber());
                        }
                        if (config.isIncludePageNumbers() && segment.getPageNumber() != null) {
                            subSource.setPageNumber(segment.getPageNumber());
                        }
                        if (config.isIncludeChapterTitles() && segment.getChapterTitle() != null) {
                            subSource.setChapterTitle(segment.getChapterTitle());
                        }

                        Chunk chunk = new Chunk(generateId(), subChunkText, subSource);
                        chunks.add(chunk);

                        // Only the last piece seeds the overlap, since earlier pieces already
                        // overlapped each other inside splitLargeText.
                        if (i == subChunks.size() - 1) {
                            previousOverlap = TokenCounter.getLastTokens(subChunkText, overlapTokens);
                        }
                    }
                }
            }
        } else {
            // Segments are joined with single spaces until their summed counts reach maxTokens.
            StringBuilder accumulated = new StringBuilder();
            int accumulatedTokens = 0;
            // Segment that opened the current batch; the batch's chunk takes its line, page and
            // chapter from it.
            ExtractedDocument.TextSegment firstSegment = null;

            for (ExtractedDocument.TextSegment segment : document.getSegments()) {
                String text = segment.getText();
                int tokenCount = TokenCounter.countTokens(text);

                if (accumulated.length() == 0) {
                    firstSegment = segment;
                }

                if (accumulated.length() > 0) {
                    accumulated.append(" ");
                }
                accumulated.append(text);
                // Uses the sum of per-segment counts, not a recount of the joined text.
                accumulatedTokens += tokenCount;

                // Flush once the batch reaches maxTokens; for example, with maxTokens 100 and
                // segments of 40, 40 and 30 tokens, the flush happens after the third, at 110.
                if (accumulatedTokens >= maxTokens) {
                    String textToProcess = accumulated.toString();
                    // Reset before emitting so the next segment starts a new batch.
                    accumulated = new StringBuilder();
                    accumulatedTokens = 0;

                    Chunk.ChunkSource source = new Chunk.ChunkSource(document.getDocumentName());
                    source.setSequenceNumber(sequenceNumber++);

                    if (config.isIncludeLineNumbers() && firstSegment != null) {
                        source.setLineNumber(firstSegment.getLineNumber());
                    }
                    if (config.isIncludePageNumbers() && firstSegment != null && firstSegment.getPageNumber() != null) {
                        source.setPageNumber(firstSegment.getPageNumber());
                    }
                    if (config.isIncludeChapterTitles() && firstSegment != null && firstSegment.getChapterTitle() != null) {
                        source.setChapterTitle(firstSegment.getChapterTitle());
                    }

                    // Same fit test as in paragraph mode, applied to the whole batch plus the
                    // overlap.
                    if (TokenCounter.countTokens(textToProcess) + TokenCounter.countTokens(previousOverlap) <= maxTokens) {
                        String chunkText = previousOverlap.isEmpty() ? textToProcess : previousOverlap + " " + textToProcess;
                        Chunk chunk = new Chunk(generateId(), chunkText, source);
                        chunks.add(chunk);

                        previousOverlap = TokenCounter.getLastTokens(textToProcess, overlapTokens);
                    } else {
                        List<String> subChunks = splitLargeText(textToProcess, maxTokens, overlapTokens, previousOverlap);

                        for (int i = 0; i < subChunks.size(); i++) {
                            String subChunkText = subChunks.get(i);

                            Chunk.ChunkSource subSource = new Chunk.ChunkSource(document.getDocumentName());
                            subSource.setSequenceNumber(i == 0 ? source.getSequenceNumber() : sequenceNumber++);

                            if (config.isIncludeLineNumbers() && firstSegment != null) {
                                subSource.setLineNumber(firstSegment.getLineNumber());
                            }
                            if (config.isIncludePageNumbers() && firstSegment != null && firstSegment.getPageNumber() != null) {
                                subSource.setPageNumber(firstSegment.getPageNumber());
                            }
                            if (config.isIncludeChapterTitles() && firstSegment != null && firstSegment.getChapterTitle() != null) {
                                subSource.setChapterTitle(firstSegment.getChapterTitle());
                            }

                            Chunk chunk = new Chunk(generateId(), subChunkText, subSource);
                            chunks.add(chunk);

                            if (i == subChunks.size() - 1) {
                                previousOverlap = TokenCounter.getLastTokens(subChunkText, overlapTokens);
                            }
                        }
                    }

                    // Cleared so that the next segment, which finds the builder empty, becomes the
                    // new first segment.
                    firstSegment = null;
                }
            }

            // Segments left after the last flush form one final chunk with the carried overlap
            // prepended; this text goes through no size test.
            if (accumulated.length() > 0) {
                String textToProcess = accumulated.toString();

                Chunk.ChunkSource source = new Chunk.ChunkSource(document.getDocumentName());
                source.setSequenceNumber(sequenceNumber++);

                if (config.isIncludeLineNumbers() && firstSegment != null) {
                    source.setLineNumber(firstSegment.getLineNumber());
                }
                if (config.isIncludePageNumbers() && firstSegment != null && firstSegment.getPageNumber() != null) {
                    source.setPageNumber(firstSegment.getPageNumber());
                }
                if (config.isIncludeChapterTitles() && firstSegment != null && firstSegment.getChapterTitle() != null) {
                    source.setChapterTitle(firstSegment.getChapterTitle());
                }

                String chunkText = previousOverlap.isEmpty() ? textToProcess : previousOverlap + " " + textToProcess;
                Chunk chunk = new Chunk(generateId(), chunkText, source);
                chunks.add(chunk);
            }
        }

        return chunks;
    }

    /**
     * Cuts text into pieces at sentence ends, each no more than maxTokens where sentences allow,
     * carrying the last overlapTokens tokens of each piece into the next; the first piece starts
     * with previousOverlap. Returns the trimmed pieces in order.
     */
    private List<String> splitLargeText(String text, int maxTokens, int overlapTokens, String previousOverlap) {
        List<String> chunks = new ArrayList<>();

        // Splits on whitespace that follows a period, exclamation mark or question mark, keeping
        // the mark with its sentence: "One. Two? Three" gives ["One.", "Two?", "Three"].
        String[] sentences = text.split("(?<=[.!?])\\s+");

        StringBuilder currentChunk = new StringBuilder();

        if (!previousOverlap.isEmpty()) {
            currentChunk.append(previousOverlap).append(" ");
        }
        // Length of the carried tail at the start of the builder; a builder no longer than this
        // holds no new text.
        int carriedLength = currentChunk.length();

        for (String sentence : sentences) {
            // Counts the whole builder, carried tail included, so the tail uses up part of each
            // piece's budget.
            int currentTokens = TokenCounter.countTokens(currentChunk.toString());
            int sentenceTokens = TokenCounter.countTokens(sentence);

            // The length guard keeps a piece holding only the carried tail, or nothing, from being
            // emitted.
            if (currentChunk.length() > carriedLength && currentTokens + sentenceTokens > maxTokens) {
                chunks.add(currentChunk.toString().trim());

                // The next piece opens with the tail of the one just emitted.
                String overlap = TokenCounter.getLastTokens(currentChunk.toString(), overlapTokens);
                currentChunk = new StringBuilder(overlap);
                if (!overlap.isEmpty()) {
                    currentChunk.append(" ");
                }
                carriedLength = currentChunk.length();
            }

            // A sentence that is over the limit on its own is cut by words. The first word piece
            // is placed after the carried tail of the previous piece. Each later one already
            // begins with the tail of the word piece before it, so the builder is flushed and
            // emptied first.
            if (sentenceTokens > maxTokens) {
                List<String> wordChunks = splitOnWords(sentence, maxTokens, overlapTokens);

                for (String wordChunk : wordChunks) {
                    if (currentChunk.length() > carriedLength) {
                        chunks.add(currentChunk.toString().trim());

                        currentChunk = new StringBuilder();
                        carriedLength = 0;
                    }
                    currentChunk.append(wordChunk).append(" ");
                }
            } else {
                currentChunk.append(sentence).append(" ");
            }
        }

        if (currentChunk.length() > 0) {
            chunks.add(currentChunk.toString().trim());
        }

        return chunks;
    }

    /**
     * Cuts text into pieces of at most maxTokens words, each later piece restarting with the last
     * overlapTokens words of the one before. The limit here counts whitespace-separated words, not
     * TokenCounter tokens.
     */
    private List<String> splitOnWords(String text, int maxTokens, int overlapTokens) {
        List<String> chunks = new ArrayList<>();
        String[] words = text.split("\\s+");

        StringBuilder currentChunk = new StringBuilder();
        int wordCount = 0;

        for (String word : words) {
            // Trace with maxTokens 4 and overlapTokens 1 on "a b c d e f": at e, the piece "a b c
            // d" is emitted and the builder restarts as "d" with count 1; the end then yields "d e
            // f".
            if (wordCount >= maxTokens && currentChunk.length() > 0) {
                chunks.add(currentChunk.toString().trim());

                String[] chunkWords = currentChunk.toString().split("\\s+");
                // Math.max keeps the start at 0 when the piece has fewer words than overlapTokens.
                int startIdx = Math.max(0, chunkWords.length - overlapTokens);
                currentChunk = new StringBuilder();
                for (int i = startIdx; i < chunkWords.length; i++) {
                    currentChunk.append(chunkWords[i]).append(" ");
                }
                // The count restarts at the overlap size so the carried words count against the
                // next piece.
                wordCount = overlapTokens;
            }

            currentChunk.append(word).append(" ");
            wordCount++;
        }

        if (currentChunk.length() > 0) {
            chunks.add(currentChunk.toString().trim());
        }

        return chunks;
    }

    /**
     * A random UUID per chunk, so ids differ on every run over the same input.
     */
    private String generateId() {
        return UUID.randomUUID().toString();
    }
}
