/*
 * Checked exception for failed text extraction, with or without a cause.
 */
package com.cyteto.texto.extractor;

public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }

    public ExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
