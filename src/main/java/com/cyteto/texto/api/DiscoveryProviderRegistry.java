/*
 * Process-wide singleton holding the ordered list of discovery providers. Lookup by id or by
 * supports() returns the first match in list order, so position sets precedence: register puts a
 * provider at the front and registerLast at the end. initialize only sets a flag and logs, and the
 * lookup methods call it lazily. discover combines the URI lookup with a DiscoveryException when
 * no provider matches.
 */
package com.cyteto.texto.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registry for discovery providers.
 */
public class DiscoveryProviderRegistry {

    private static final Logger log = LogManager
            .getLogger(DiscoveryProviderRegistry.class);

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built registry.
     */
    private static volatile DiscoveryProviderRegistry instance;

    /**
     * Copy-on-write: each add copies the array, and streams iterate a snapshot, so a lookup never
     * fails because another thread registers at the same time.
     */
    private final List<DiscoveryProvider> providers = new CopyOnWriteArrayList<>();
    private volatile boolean initialized = false;

    private DiscoveryProviderRegistry() {
    }

    public static DiscoveryProviderRegistry getInstance() {
        if (instance == null) {
            synchronized (DiscoveryProviderRegistry.class) {
                if (instance == null) {
                    instance = new DiscoveryProviderRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Loads no providers. It only marks the registry as initialized, and the log reports however
     * many providers are registered at that moment.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }

        log.debug("Initializing DiscoveryProviderRegistry");
        this.initialized = true;
        log.debug("DiscoveryProviderRegistry initialized with {} providers",
                providers.size());
    }

    public void register(
            DiscoveryProvider provider) {
        Objects.requireNonNull(provider,
                "provider must not be null");
        // Index 0 means the latest register call wins. For example, a custom provider supporting
        // http URLs registered here is found before an appended built-in one.
        this.providers.add(0, provider);
        log.info("Registered discovery provider: {} ({})",
                provider.getId(), provider.getName());
    }

    public void registerLast(
            DiscoveryProvider provider) {
        Objects.requireNonNull(provider,
                "provider must not be null");
        // No duplicate-id check is made here, and Discovering guards with hasProvider before
        // appending.
        this.providers.add(provider);
        log.debug("Registered discovery provider (last): {} ({})",
                provider.getId(), provider.getName());
    }

    public boolean unregister(String providerId) {
        // Removes every provider with that id, and returns true if at least one was removed.
        return this.providers
                .removeIf(p -> p.getId().equals(providerId));
    }

    public boolean hasProvider(String providerId) {
        return this.providers.stream()
                .anyMatch(p -> p.getId().equals(providerId));
    }

    public DiscoveryProvider getProvider(
            String providerId) {
        ensureInitialized();
        return this.providers.stream()
                .filter(p -> p.getId().equals(providerId))
                .findFirst().orElse(null);
    }

    /**
     * Find a provider that supports the given source URI.
     */
    public DiscoveryProvider getProviderFor(
            String sourceUri) {
        ensureInitialized();
        return this.providers.stream()
                .filter(p -> p.supports(sourceUri))
                .findFirst().orElse(null);
    }

    public List<DiscoveryProvider> getAllProviders() {
        ensureInitialized();
        // Returns a copy, so changes to the list do not alter the registry.
        return new ArrayList<>(this.providers);
    }

    /**
     * Discover resources using the appropriate provider for the given context.
     *
     * @param context with source URI and configuration
     * @return set of discovered resource URIs
     * @throws DiscoveryException if discovery fails or no provider found
     */
    public Set<String> discover(
            DiscoveryContext context)
            throws DiscoveryException {
        ensureInitialized();

        // Same first-match lookup as getProviderFor, but a missing provider becomes a
        // DiscoveryException instead of null.
        DiscoveryProvider provider = this
                .getProviderFor(context.getSourceUri());
        if (provider == null) {
            throw new DiscoveryException(
                    "No discovery provider found for: "
                            + context.getSourceUri());
        }

        log.debug("Using discovery provider '{}' for {}",
                provider.getId(), context.getSourceUri());
        return provider.discover(context);
    }

    private void ensureInitialized() {
        if (!this.initialized) {
            initialize();
        }
    }

    /**
     * Empties the registry and clears the flag, so the next lookup initializes again with no
     * providers until new ones are registered.
     */
    public synchronized void reset() {
        this.providers.clear();
        this.initialized = false;
    }
}
