/*
 * Lists local files for a discovery source: supports accepts file: URIs and strings without a
 * scheme of two or more characters, and discover resolves the source to an absolute normalized
 * path, walks it to the context's maximum depth in sorted order, and keeps regular files with an
 * allowed extension that are not excluded. The extension and exclusion checks are shared with
 * HttpDiscoveryProvider. The result is an insertion-ordered set of absolute path strings.
 */
package com.cyteto.texto.api.provider;

import com.cyteto.texto.api.DiscoveryContext;
import com.cyteto.texto.api.DiscoveryException;
import com.cyteto.texto.api.DiscoveryProvider;
import com.cyteto.texto.api.ProgressTracker;
import com.cyteto.texto.api.StopProgressException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds files under a local directory (a path or file: URI) to the source's depth and reports
 * their absolute paths.
 */
public class FileSystemDiscoveryProvider implements DiscoveryProvider {

    private static final Logger log = LogManager.getLogger(FileSystemDiscoveryProvider.class);

    /**
     * A URI scheme of two or more characters, so a Windows drive letter still counts as a path.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:");

    @Override
    public String getId() {
        return "file";
    }

    @Override
    public String getName() {
        return "File System";
    }

    @Override
    public boolean supports(String sourceUri) {
        return sourceUri != null && (sourceUri.startsWith("file:") || !SCHEME.matcher(sourceUri).find());
    }

    /**
     * Depth 0 is the source alone, depth 1 the files directly inside the directory, and so on. A
     * plain file source is its own one resource.
     */
    @Override
    public Set<String> discover(DiscoveryContext context) throws DiscoveryException {
        String source = context.getSourceUri();
        Path root;
        try {
            // Relative paths resolve against the working directory, and normalize removes . and ..
            // segments.
            root = (source.startsWith("file:") ? Paths.get(URI.create(source)) : Paths.get(source))
                    .toAbsolutePath().normalize();
        } catch (IllegalArgumentException e) {
            // Paths.get and URI.create report bad input with IllegalArgumentException or its
            // subclasses, such as InvalidPathException.
            throw new DiscoveryException("Invalid path: " + source, e);
        }
        if (!Files.exists(root)) {
            throw new DiscoveryException("Path not found: " + root);
        }

        Set<String> discovered = new LinkedHashSet<>();
        // A file source skips the walk, so extension and exclusion checks are not applied to it.
        if (!Files.isDirectory(root)) {
            discovered.add(root.toString());
            return discovered;
        }

        Set<String> extensions = HttpDiscoveryProvider.normalizeExtensions(context.getFileExtensions());
        ProgressTracker tracker = context.getProgressTracker();
        // Files.walk counts the root as depth 0; sorting fixes the visit order, which the
        // LinkedHashSet keeps.
        try (Stream<Path> walk = Files.walk(root, context.getMaxDepth()).sorted()) {
            Iterator<Path> it = walk.iterator();
            while (it.hasNext()) {
                Path path = it.next();
                String name = path.toString();
                if (Files.isDirectory(path)) {
                    // Only directories the walk still descends into produce a step; those at the
                    // maximum depth are visited but not entered.
                    if (tracker != null && path.getNameCount() - root.getNameCount() < context.getMaxDepth()) {
                        tracker.step("Scanning: " + name);
                    }
                } else if (Files.isRegularFile(path)
                        && HttpDiscoveryProvider.hasExtension(path.getFileName().toString(), extensions)
                        && !HttpDiscoveryProvider.isExcluded(name, context)) {
                    discovered.add(name);
                    if (context.isVerbose()) {
                        log.info("  Found: " + name);
                    }
                }
            }
        } catch (IOException | UncheckedIOException e) {
            throw new DiscoveryException("Cannot read " + root + ": " + e.getMessage(), e);
        } catch (StopProgressException e) {
            throw new DiscoveryException("Discovery was stopped by user.", e);
        }
        return discovered;
    }
}
