/*
 * Holds the extracted text of one document as an ordered list of TextSegment paragraphs, each with
 * its starting line and an optional page and chapter. The document name can be changed after
 * construction, while each segment is fixed once built.
 */
package com.cyteto.texto.extractor;

import java.util.ArrayList;
import java.util.List;

/**
 * Text of one document, split into segments (paragraphs) with their positions.
 */
public class ExtractedDocument {

    private String documentName;
    /**
     * getSegments returns this live list, so callers add segments by changing it directly, and the
     * list keeps their order of addition.
     */
    private final List<TextSegment> segments = new ArrayList<>();

    public ExtractedDocument(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public List<TextSegment> getSegments() {
        return segments;
    }

    /**
     * A paragraph with the line it starts on; page number and chapter title are null when
     * unknown.
     */
    public static class TextSegment {

        private final String text;
        private final Integer lineNumber;
        private final Integer pageNumber;
        private final String chapterTitle;

        public TextSegment(String text, Integer lineNumber, Integer pageNumber, String chapterTitle) {
            this.text = text;
            this.lineNumber = lineNumber;
            this.pageNumber = pageNumber;
            this.chapterTitle = chapterTitle;
        }

        public String getText() {
            return text;
        }

        public Integer getLineNumber() {
            return lineNumber;
        }

        public Integer getPageNumber() {
            return pageNumber;
        }

        public String getChapterTitle() {
            return chapterTitle;
        }
    }
}
