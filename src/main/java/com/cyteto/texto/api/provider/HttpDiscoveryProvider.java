/*
 * Crawls http(s) pages breadth-first from the source and returns the visited addresses that pass
 * the extension filter. discover keeps two parallel deques (URLs and their depths) plus a seen
 * set, fetches pages with Jsoup and queues links that stay under baseUrl and pass isExcluded.
 * Results go into an insertion-ordered set, so they come out in crawl order. A non-start URL whose
 * fetch fails is skipped and never reported. The package-visible helpers normalizeExtensions,
 * isExcluded and hasExtension are shared with the SharePoint provider.
 */
package com.cyteto.texto.api.provider;

import com.cyteto.texto.api.DiscoveryContext;
import com.cyteto.texto.api.DiscoveryException;
import com.cyteto.texto.api.DiscoveryProvider;
import com.cyteto.texto.api.ProgressTracker;
import com.cyteto.texto.api.StopProgressException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Crawls http(s) pages from the source URL to its depth, following links that stay under the
 * source's base URL (the source URL up to its last '/').
 */
public class HttpDiscoveryProvider implements DiscoveryProvider {

    private static final Logger log = LogManager.getLogger(HttpDiscoveryProvider.class);

    @Override
    public String getId() {
        return "http";
    }

    @Override
    public String getName() {
        return "HTTP Crawler";
    }

    @Override
    public boolean supports(String sourceUri) {
        return sourceUri != null && (sourceUri.startsWith("http://") || sourceUri.startsWith("https://"));
    }

    /**
     * Depth 0 is the source alone, depth 1 adds the pages it links to, and so on. Only pages
     * above the depth limit are fetched for their links; the start URL is always fetched, and its
     * failure fails the discovery.
     */
    @Override
    public Set<String> discover(DiscoveryContext context) throws DiscoveryException {
        // The fragment is cut before this URL becomes the start key, so page#a and page#b count as
        // one page, and isStart compares against this stripped form.
        String start = stripFragment(context.getSourceUri());
        String baseUrl = baseUrl(start);
        Set<String> extensions = normalizeExtensions(context.getFileExtensions());
        ProgressTracker tracker = context.getProgressTracker();

        Set<String> discovered = new LinkedHashSet<>();
        Set<String> seen = new HashSet<>();
        // Every add to queue is paired with an add to depths, so polling both together keeps each
        // URL with its own depth.
        Deque<String> queue = new ArrayDeque<>();
        Deque<Integer> depths = new ArrayDeque<>();
        // URLs are marked seen when queued, not when fetched, so a page linked from many pages is
        // queued once.
        seen.add(start);
        queue.add(start);
        depths.add(0);

        while (!queue.isEmpty()) {
            String url = queue.poll();
            int depth = depths.poll();
            boolean isStart = url.equals(start);
            // With max depth 2, pages at depth 0 and 1 are fetched and their links queued at
            // depths 1 and 2. Depth-2 pages are not fetched and are only checked for their
            // extension. With max depth 0 the start is still fetched, so its failure is caught,
            // but its links are not followed.
            boolean follow = depth < context.getMaxDepth();

            if (follow || isStart) {
                if (tracker != null) {
                    try {
                        tracker.step("Crawling: " + url);
                    } catch (StopProgressException e) {
                        throw new DiscoveryException("Discovery was stopped by user.", e);
                    }
                }
                Document doc;
                try {
                    doc = Jsoup.connect(url).userAgent("texto/1.0").get();
                } catch (UnsupportedMimeTypeException e) {
                    // Not a page: a resource without links
                    doc = null;
                } catch (IOException e) {
                    // Only a failed start URL ends the discovery; any other failed fetch is logged
                    // and dropped.
                    if (isStart) {
                        throw new DiscoveryException("Cannot fetch " + url + ": " + e.getMessage(), e);
                    }
                    log.warn("Skipping " + url + ": " + e.getMessage());
                    // Skips the extension check below, so a page that could not be fetched is not
                    // reported.
                    continue;
                }
                if (doc != null && follow) {
                    for (Element link : doc.select("a[href]")) {
                        String target = stripFragment(link.absUrl("href"));
                        // The seen.add call comes last, so only links that are in scope and not
                        // excluded are recorded.
                        if (target.startsWith(baseUrl) && !isExcluded(target, context) && seen.add(target)) {
                            queue.add(target);
                            depths.add(depth + 1);
                        }
                    }
                }
            }

            // Every dequeued URL is checked here, fetched or not; discovered.add returning false
            // keeps a URL from being logged twice.
            if (hasExtension(url, extensions) && discovered.add(url) && context.isVerbose()) {
                log.info("  Found: " + url);
            }
        }
        return discovered;
    }

    private static String baseUrl(String url) {
        URI uri = URI.create(url);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return uri.getScheme() + "://" + uri.getRawAuthority() + path.substring(0, path.lastIndexOf('/') + 1);
    }

    private static String stripFragment(String url) {
        int hash = url.indexOf('#');
        return hash >= 0 ? url.substring(0, hash) : url;
    }

    /**
     * A URI is excluded when it starts with any same-site prefix, or when any pattern matches
     * anywhere in it, since find is used rather than matches.
     */
    static boolean isExcluded(String uri, DiscoveryContext context) {
        for (String prefix : context.getSameSiteExcludes()) {
            if (uri.startsWith(prefix)) {
                return true;
            }
        }
        for (Pattern pattern : context.getExcludePatterns()) {
            if (pattern.matcher(uri).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-case extensions without the leading dot.
     */
    static Set<String> normalizeExtensions(Set<String> extensions) {
        Set<String> result = new HashSet<>();
        for (String ext : extensions) {
            // For example, " .PDF " becomes "pdf", so user input in any case and with or without a
            // dot ends up in one form.
            String e = ext.trim().toLowerCase(Locale.ROOT);
            result.add(e.startsWith(".") ? e.substring(1) : e);
        }
        return result;
    }

    /**
     * True when no extensions are set or the name (query left off) ends with one of them.
     */
    static boolean hasExtension(String name, Set<String> extensions) {
        if (extensions.isEmpty()) {
            return true;
        }
        // Only the query is cut, because callers strip fragments themselves. For example,
        // "a/b.PDF?x=1" becomes "a/b.pdf", which matches the extension "pdf".
        int query = name.indexOf('?');
        String path = (query >= 0 ? name.substring(0, query) : name).toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (path.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }
}
