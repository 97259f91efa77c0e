/*
 * Holds one chunk of a document: its id, its text and a ChunkSource describing where it came from.
 * Chunk has no setters and keeps what its constructor receives. ChunkSource requires only the
 * document name and takes its optional position fields through setters.
 */
package com.cyteto.texto.chunker;

/**
 * One chunk of a document. Its JSON form ({id, text, source: {...}}) is the payload the vector
 * stores keep.
 */
public class Chunk {

    private String id;
    private String text;
    private ChunkSource source;

    /**
     * References are stored as given without checks, so nulls pass through to the JSON form.
     */
    public Chunk(String id, String text, ChunkSource source) {
        this.id = id;
        this.text = text;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public ChunkSource getSource() {
        return source;
    }

    /**
     * Where a chunk comes from. Unset values stay null and are left out of the JSON.
     */
    public static class ChunkSource {

        private String documentName;
        private Integer sequenceNumber;
        private Integer lineNumber;
        private Integer pageNumber;
        private String chapterTitle;
        private String sourceUrl;

        /**
         * The document name is the only field fixed at construction. The boxed Integer fields let
         * an unset position stay null instead of reading as zero.
         */
        public ChunkSource(String documentName) {
            this.documentName = documentName;
        }

        public String getDocumentName() {
            return documentName;
        }

        public Integer getSequenceNumber() {
            return sequenceNumber;
        }

        public void setSequenceNumber(Integer sequenceNumber) {
            this.sequenceNumber = sequenceNumber;
        }

        public Integer getLineNumber() {
            return lineNumber;
        }

        public void setLineNumber(Integer lineNumber) {
            this.lineNumber = lineNumber;
        }

        public Integer getPageNumber() {
            return pageNumber;
        }

        public void setPageNumber(Integer pageNumber) {
            this.pageNumber = pageNumber;
        }

        public String getChapterTitle() {
            return chapterTitle;
        }

        public void setChapterTitle(String chapterTitle) {
            this.chapterTitle = chapterTitle;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public void setSourceUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }
    }
}
