package com.cyteto.texto.api;

import java.util.Set;

/**
 * Service Provider Interface (SPI) for discovering resources from sources.
 * Implementations discover resource URIs from various source types.
 */
public interface DiscoveryProvider {

    /**
     * Unique identifier for this provider (e.g., "http", "file", "sharepoint")
     */
    String getId();

    /**
     * Human-readable name for logging and debugging
     */
    default String getName() {
        // Defaults to the id, so Discovering logs such a provider as "http (http)" unless getName
        // is overridden.
        return getId();
    }

    /**
     * Human-readable description of what this provider discovers
     */
    default String getDescription() {
        // Built from getName(), so overriding getName() also changes this text.
        return "Discovery provider: " + getName();
    }

    /**
     * Check if this provider can handle the given source URI.
     *
     * @param sourceUri the URI to check
     * @return true if this provider can discover resources from this URI
     */
    boolean supports(String sourceUri);

    /**
     * Discover resources from the given source URI.
     * The provider should discover resources matching the filters in the context (fileExtensions, etc.).
     *
     * @param context configuration and filters for discovery
     * @return set of discovered resource URIs
     * @throws DiscoveryException if discovery fails
     */
    Set<String> discover(DiscoveryContext context)
            throws DiscoveryException;
}
