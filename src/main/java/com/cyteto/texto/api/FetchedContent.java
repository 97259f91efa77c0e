/*
 * Holds fetched bytes with their content type and file name, plus a mutable string metadata map
 * that callers fill through withMetadata after construction.
 */
package com.cyteto.texto.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Content fetched by a ContentProvider: its bytes, content type and file name, with optional
 * metadata.
 */
public class FetchedContent {

    private final byte[] content;
    private final String contentType;
    private final String fileName;
    private final Map<String, String> metadata = new HashMap<>();

    public FetchedContent(byte[] content, String contentType, String fileName) {
        this.content = content;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by this object.
     */
    public byte[] getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Writes into the same map and returns this so calls can be chained; a repeated key replaces
     * its earlier value.
     */
    public FetchedContent withMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }
}
