/*
 * Holds one source's discovery settings: the required source URI, a depth limit, an extension
 * filter, compiled exclusion regexes, same-site prefix excludes, a tracker, a verbose flag and a
 * free-form property map for provider-specific values. Each with* method changes this instance and
 * returns it, so calls chain. The getters return the live collections rather than copies.
 * fromSourceConfig builds a context from a SourceConfig, copying its fields and compiling its URL
 * excludes while skipping blank or invalid ones.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.site.SourceConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration and context for discovery operations.
 */
public class DiscoveryContext {

    private static final Logger log = LogManager.getLogger(DiscoveryContext.class);

    private final String sourceUri;
    /**
     * Defaults to 1, and fromSourceConfig always replaces it with the source's depth.
     */
    private int maxDepth = 1;
    /**
     * Empty by default. The meaning of an empty set is left to the provider that reads it.
     */
    private Set<String> fileExtensions = new HashSet<>();
    private List<Pattern> excludePatterns = new ArrayList<>();
    private List<String> sameSiteExcludes = new ArrayList<>();
    private ProgressTracker progressTracker;
    private boolean verbose = false;
    /**
     * Holds provider-specific values by key. fromSourceConfig stores the source's token under
     * "accessToken".
     */
    private Map<String, Object> properties = new HashMap<>();

    public DiscoveryContext(String sourceUri) {
        // A null URI fails here with a NullPointerException, so getSourceUri never returns null.
        this.sourceUri = Objects.requireNonNull(sourceUri,
                "sourceUri must not be null");
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public DiscoveryContext withMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    public Set<String> getFileExtensions() {
        return fileExtensions;
    }

    public DiscoveryContext withFileExtensions(
            Collection<String> extensions) {
        // Copies into a new HashSet, so later changes to the caller's collection do not affect the
        // context. Null gives an empty set, duplicates collapse, and order is lost.
        this.fileExtensions = extensions != null
                ? new HashSet<>(extensions)
                : new HashSet<>();
        return this;
    }

    public List<Pattern> getExcludePatterns() {
        return excludePatterns;
    }

    public DiscoveryContext withExcludePatterns(
            List<Pattern> patterns) {
        // Replaces the whole list, unlike withExcludePattern, which appends. Null gives an empty
        // list.
        this.excludePatterns = patterns != null
                ? new ArrayList<>(patterns)
                : new ArrayList<>();
        return this;
    }

    public DiscoveryContext withExcludePattern(
            String pattern) {
        // Pattern.compile throws PatternSyntaxException for an invalid regex and
        // NullPointerException for null, and nothing is added in either case.
        this.excludePatterns.add(Pattern.compile(pattern));
        return this;
    }

    public List<String> getSameSiteExcludes() {
        return sameSiteExcludes;
    }

    public DiscoveryContext withSameSiteExcludes(
            List<String> prefixes) {
        this.sameSiteExcludes = prefixes != null
                ? new ArrayList<>(prefixes)
                : new ArrayList<>();
        return this;
    }

    public DiscoveryContext withSameSiteExclude(
            String prefix) {
        if (this.sameSiteExcludes == null) {
            this.sameSiteExcludes = new ArrayList<>();
        }
        // Appends without checks, so null or duplicate prefixes are kept as given.
        this.sameSiteExcludes.add(prefix);
        return this;
    }

    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    public DiscoveryContext withProgressTracker(
            ProgressTracker tracker) {
        this.progressTracker = tracker;
        return this;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public DiscoveryContext withVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Get custom property from context (for provider-specific configuration)
     */
    public <T> T getProperty(String key,
            T defaultValue) {
        Object value = properties.get(key);
        // The cast is unchecked, so a stored value of another type fails with ClassCastException
        // where the caller uses the result. A missing key and a null value both return
        // defaultValue; for example, getProperty("accessToken", "") gives "" when no token was
        // set.
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Set custom property on context
     */
    public DiscoveryContext withProperty(String key,
            Object value) {
        // Storing null makes getProperty return the default, the same as a missing key.
        this.properties.put(key, value);
        return this;
    }

    /**
     * Get all custom properties
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Create context from SourceConfig
     */
    public static DiscoveryContext fromSourceConfig(
            SourceConfig source) {
        // withSameSiteExcludes turns a null list from the source into an empty one.
        DiscoveryContext context = new DiscoveryContext(
                source.getUrl())
                .withMaxDepth(source.getDepth())
                .withSameSiteExcludes(source.getSameSiteExcludes());

        // Only a non-empty list replaces the default empty set.
        if (source.getFileExtensions() != null
                && !source.getFileExtensions().isEmpty()) {
            context.withFileExtensions(
                    source.getFileExtensions());
        }

        // Transfer accessToken from SourceConfig to context properties
        if (source.getAccessToken() != null && !source.getAccessToken().isEmpty()) {
            // Stored only when non-empty, so providers reading "accessToken" otherwise get their
            // own default.
            context.withProperty("accessToken", source.getAccessToken());
        }

        // Parse URL exclusion patterns
        if (source.getUrlExcludes() != null) {
            for (String pattern : source.getUrlExcludes()) {
                // Patterns are trimmed before compiling; for example, " \.pdf$ " compiles as
                // "\.pdf$". Blank entries are skipped.
                if (pattern != null && !pattern.trim().isEmpty()) {
                    try {
                        // An invalid pattern is logged and skipped while the remaining patterns
                        // are still added.
                        context.withExcludePattern(
                                pattern.trim());
                    } catch (Exception e) {
                        // Invalid regex patterns are skipped with a warning.
                        log.warn("Skipping invalid URL exclusion pattern '" + pattern + "': " + e.getMessage());
                    }
                }
            }
        }

        return context;
    }
}
