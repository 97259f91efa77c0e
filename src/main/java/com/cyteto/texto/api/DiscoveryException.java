/*
 * Checked exception for a failed discovery, such as a missing path or a stop request, with a
 * message and optional cause.
 */
package com.cyteto.texto.api;

public class DiscoveryException extends Exception {

    public DiscoveryException(String message) {
        super(message);
    }

    public DiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
