/*
 * Checked exception carrying a failure message and, when one is available, the underlying cause.
 */
package com.cyteto.texto.api;

public class ContentFetchException extends Exception {

    public ContentFetchException(String message) {
        super(message);
    }

    public ContentFetchException(String message, Throwable cause) {
        super(message, cause);
    }
}
