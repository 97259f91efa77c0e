package com.cyteto.texto.site;

/**
 * Exception thrown when site.yaml configuration is invalid or cannot be parsed.
 */
public class SiteConfigException extends Exception {

    /**
     * Checked, so callers of the loader must handle bad configuration explicitly.
     */
    public SiteConfigException(String message) {
        super(message);
    }

    public SiteConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
