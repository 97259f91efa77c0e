/*
 * Runs one discovery pass for a site and writes the merged result to sources.txt inside the
 * working directory. It first makes sure the shared registry has providers under the ids http,
 * file and sharepoint, appending the built-in ones where an id is absent. For each configured
 * source it takes the first registered provider that supports the source URL, builds a
 * DiscoveryContext from that source, and adds the returned URIs to one set. The method returns 0
 * once the set is written, one URI per line, and 2 when the file already exists, a source has no
 * provider, or discovery or writing fails.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.api.provider.FileSystemDiscoveryProvider;
import com.cyteto.texto.api.provider.HttpDiscoveryProvider;
import com.cyteto.texto.api.provider.SharePointDiscoveryProvider;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.site.SourceConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API for resource discovery operations.
 * Provides programmatic access to discovery functionality without CLI dependencies.
 */
public class Discovering {
    private static final Logger log = LogManager.getLogger(Discovering.class);
    /**
     * Set once, at the end of the first ensureBuiltInProviders call, so later calls skip the
     * registry checks. It is not tied to registry state: after DiscoveryProviderRegistry.reset()
     * it stays true and this class does not re-add the built-ins.
     */
    private static volatile boolean builtInProvidersRegistered = false;

    /**
     * Synchronized so that concurrent first calls check and register only once. registerLast
     * appends, so any provider added earlier comes first in the registry's first-match search, and
     * an existing provider with the same id keeps its place while the built-in one is skipped.
     */
    private static synchronized void ensureBuiltInProviders() {
        if (!builtInProvidersRegistered) {
            DiscoveryProviderRegistry registry = DiscoveryProviderRegistry.getInstance();
            if (!registry.hasProvider("http")) {
                registry.registerLast(new HttpDiscoveryProvider());
            }
            if (!registry.hasProvider("file")) {
                registry.registerLast(new FileSystemDiscoveryProvider());
            }
            if (!registry.hasProvider("sharepoint")) {
                registry.registerLast(new SharePointDiscoveryProvider());
            }
            builtInProvidersRegistered = true;
        }
    }

    /**
     * Discover resources from configured source URLs.
     *
     * @param workdir          working directory
     * @param siteConfig      site configuration
     * @param verbose         verbose output
     * @param progress        progress output
     * @param tracker         progress tracker (may be null)
     * @return exit code (0=success, 2=error)
     */
    public static int discover(String workdir,
                               SiteConfig siteConfig,
                               boolean verbose,
                               boolean progress,
                               ProgressTracker tracker) {
        // Runs outside the try, so a failure while registering reaches the caller instead of
        // becoming exit code 2.
        ensureBuiltInProviders();

        try {

            if ( tracker != null ) {
                // Passes null rather than a total, because the number of resources is known only
                // after every provider has run.
                tracker.start( null );
            }

            // Construct output path: workdir/sources.txt
            String outputFile = workdir + "/sources.txt";

            log.info("========================================");
            log.info("discover - Discover Resources");
            log.info("========================================");

            if (verbose) {
                log.info("Site: " + siteConfig.getName());
                if (siteConfig.getTitle() != null) {
                    log.info("Title: " + siteConfig.getTitle());
                }
                log.info("Output: " + outputFile);
                log.info("");
            }

            // STOP if output file already exists
            if (new File(outputFile).exists()) {
                log.error("Error: Output file already exists: " + outputFile);
                // Returns before any provider runs, so a later run with the same workdir does
                // nothing until sources.txt is removed.
                return 2;
            }

            // Discover resources from all source URLs
            Set<String> discoveredResources = new LinkedHashSet<>();
            DiscoveryProviderRegistry registry = DiscoveryProviderRegistry.getInstance();

            for (SourceConfig source : siteConfig.getSources()) {
                String sourceUri = source.getUrl();
                // Returns the first provider in registry order whose supports() accepts the URL,
                // or null if none does.
                DiscoveryProvider provider = registry.getProviderFor(sourceUri);

                if (provider == null) {
                    log.error("No discovery provider found for: " + sourceUri);
                    log.error("Registered providers: " + getProviderIds(registry));
                    // A single source without a provider fails the whole run, and results from
                    // earlier sources are not written.
                    return 2;
                }

                log.info("Discovering resources: " + sourceUri);
                log.info("Using provider: " + provider.getName() + " (" + provider.getId() + ")");
                if (verbose) {
                    log.info("Max depth: " + source.getDepth());
                    if (!source.getFileExtensions().isEmpty()) {
                        log.info("Extensions: " + String.join(", ", source.getFileExtensions()));
                    } else {
                        log.info("Extensions: all files");
                    }
                    if (!source.getUrlExcludes().isEmpty()) {
                        log.info("Excludes: " + source.getUrlExcludes().size() + " patterns");
                    }
                    log.info("");
                }

                // A fresh context is built for each source, so filters from one source never carry
                // over to the next.
                DiscoveryContext context = DiscoveryContext.fromSourceConfig(source)
                    .withVerbose(verbose)
                    .withProgressTracker(tracker);

                try {
                    Set<String> found = provider.discover(context);
                    // The LinkedHashSet drops URIs that were already found and keeps first-seen
                    // order. For example, sources yielding [x, y] and then [y, z] give x, y, z,
                    // while the logged count for the second source is still 2.
                    discoveredResources.addAll(found);
                    log.info("Discovered: " + found.size() + " resources");
                } catch (DiscoveryException e) {
                    log.error("Discovery failed for " + sourceUri + ": " + e.getMessage());
                    if (verbose) {
                        e.printStackTrace();
                    }
                    // Any failing source aborts the run, and resources gathered so far are
                    // discarded.
                    return 2;
                }
            }

            // Clear progress line
            if (progress) {
                // The 80 spaces between carriage returns blank a progress line left on the
                // console. A line longer than 80 characters is only partly cleared.
                System.out.print(
                        "\r" + " ".repeat(80) + "\r");
            }

            // Write all discovered resources to file
            writeResourceList(outputFile, discoveredResources);
            log.info("Discovery completed! Total: " + discoveredResources.size() + " resources");
            log.info("Saved to: " + outputFile);

            if ( tracker != null ) {
                tracker.complete();
            }

            return 0;

        } catch (Exception e) {
            log.error("Discovery failed: " + e.getMessage());
            if (verbose) {
                e.printStackTrace();
            }
                if ( tracker != null ) {
                    tracker.complete();
                }
            return 2;
        }
    }

    /**
     * Get comma-separated list of registered provider IDs.
     */
    private static String getProviderIds(DiscoveryProviderRegistry registry) {
        // Builds a text such as "http, file, sharepoint" for three providers, or an empty string
        // when none are registered.
        StringBuilder sb = new StringBuilder();
        for (DiscoveryProvider p : registry.getAllProviders()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(p.getId());
        }
        return sb.toString();
    }

    /**
     * Write discovered resource URLs to a file, one per line.
     *
     * @param filename path to the output file
     * @param resources set of resource URLs to write
     * @throws IOException if file writing fails
     */
    private static void writeResourceList(String filename,
            Set<String> resources)
            throws IOException {
        // Create parent directories if they do not exist
        File file = new File(filename);
        // The output path always contains "/", so the parent is non-null here. The result of
        // mkdirs is not checked, and a missing directory then shows up as an IOException when the
        // writer is opened.
        File parentDir = file.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }

        // The default open options create the file or truncate it. Text is UTF-8, and newLine uses
        // the platform line separator.
        try (BufferedWriter writer = Files.newBufferedWriter(
                file.toPath(), StandardCharsets.UTF_8)) {
            for (String resource : resources) {
                writer.write(resource);
                writer.newLine();
            }
        }
    }
}
