package com.cyteto.texto.api.provider;

import com.cyteto.texto.api.DiscoveryContext;
import com.cyteto.texto.api.DiscoveryException;
import com.cyteto.texto.api.DiscoveryProvider;
import com.cyteto.texto.api.ProgressTracker;
import com.cyteto.texto.api.StopProgressException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists the files of a SharePoint document library folder through Microsoft Graph. The source
 * form is sharepoint://&lt;host&gt;/sites/&lt;site&gt;/&lt;library&gt;/&lt;folder path&gt;, the
 * library given by its name or by the last segment of its address (e.g. Shared%20Documents).
 * The source's access-token is sent as bearer token. Excludes apply to the items' addresses in the
 * source form (segments URL-encoded). Each file is reported by its pre-authenticated download
 * address, whose response names the file. The Graph base address is the system property
 * texto.graphUrl.
 */
public class SharePointDiscoveryProvider implements DiscoveryProvider {

    private static final Logger log = LogManager.getLogger(SharePointDiscoveryProvider.class);
    private static final String PREFIX = "sharepoint://";
    private static final String DOWNLOAD_URL = "@microsoft.graph.downloadUrl";

    /**
     * One client serves all Graph calls of this provider and follows redirects except from https
     * to http.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    @Override
    public String getId() {
        return "sharepoint";
    }

    @Override
    public String getName() {
        return "SharePoint (Microsoft Graph)";
    }

    @Override
    public boolean supports(String sourceUri) {
        return sourceUri != null && sourceUri.startsWith(PREFIX);
    }

    /**
     * Depth 1 lists the files directly in the folder, each further level one level of subfolders.
     */
    @Override
    public Set<String> discover(DiscoveryContext context) throws DiscoveryException {
        String source = context.getSourceUri();
        List<String> parts = new ArrayList<>(Arrays.asList(source.substring(PREFIX.length()).split("/")));
        parts.removeIf(String::isEmpty);
        // Only the count of segments is checked; the second segment is not required to be "sites"
        // and simply becomes part of the site path.
        if (parts.size() < 4) {
            throw new DiscoveryException("Expected " + PREFIX + "<host>/sites/<site>/<library>[/<folder>]: " + source);
        }
        String token = context.getProperty("accessToken", null);
        if (token == null) {
            throw new DiscoveryException("No access-token given for " + source);
        }
        String graphUrl = System.getProperty("texto.graphUrl", "https://graph.microsoft.com/v1.0");
        String host = parts.get(0);
        String sitePath = encodePath(parts.subList(1, 3));
        // The library is decoded so that Shared%20Documents compares equal to a drive name such as
        // "Shared Documents" or to the decoded last segment of the drive's webUrl.
        String library = decode(parts.get(3));
        List<String> folder = parts.subList(4, parts.size());

        // Graph addresses a site by host and server-relative path in the form
        // /sites/{host}:/{path}.
        JsonObject site = get(graphUrl + "/sites/" + host + ":/" + sitePath, token).getAsJsonObject();
        String siteId = site.get("id").getAsString();
        String driveId = null;
        for (JsonElement drive : get(graphUrl + "/sites/" + siteId + "/drives", token)
                .getAsJsonObject().getAsJsonArray("value")) {
            JsonObject d = drive.getAsJsonObject();
            String webUrl = d.has("webUrl") ? d.get("webUrl").getAsString() : "";
            // The loop does not break, so if several drives match, the last one in the reply is
            // used.
            if (library.equalsIgnoreCase(d.get("name").getAsString())
                    || library.equalsIgnoreCase(decode(webUrl.substring(webUrl.lastIndexOf('/') + 1)))) {
                driveId = d.get("id").getAsString();
            }
        }
        if (driveId == null) {
            throw new DiscoveryException("Document library not found: " + library + " in " + host + "/" + sitePath);
        }

        // The library root is listed directly; a subfolder is addressed by its encoded path
        // relative to the drive root.
        String children = folder.isEmpty()
                ? graphUrl + "/drives/" + driveId + "/root/children"
                : graphUrl + "/drives/" + driveId + "/root:/" + encodePath(folder) + ":/children";
        // The folder address is rebuilt from re-encoded segments, so excludes see one form however
        // the source was encoded. The trailing '/' lets item names be appended.
        String folderUri = PREFIX + host + "/" + encodePath(parts.subList(1, parts.size())) + "/";
        Set<String> discovered = new LinkedHashSet<>();
        // Listing starts at depth 1, so max depth 0 lists nothing and max depth 1 lists only the
        // folder's own files.
        list(graphUrl, driveId, children, folderUri, 1, token, context, discovered);
        return discovered;
    }

    private void list(String graphUrl, String driveId, String url, String folderUri, int depth, String token,
            DiscoveryContext context, Set<String> discovered) throws DiscoveryException {
        // The depth test comes before the progress step, so folders beyond the limit cost neither
        // a request nor a step.
        if (depth > context.getMaxDepth()) {
            return;
        }
        ProgressTracker tracker = context.getProgressTracker();
        if (tracker != null) {
            try {
                tracker.step("Listing: " + folderUri);
            } catch (StopProgressException e) {
                throw new DiscoveryException("Discovery was stopped by user.", e);
            }
        }
        Set<String> extensions = HttpDiscoveryProvider.normalizeExtensions(context.getFileExtensions());
        while (url != null) {
            JsonObject page = get(url, token).getAsJsonObject();
            for (JsonElement element : page.getAsJsonArray("value")) {
                JsonObject item = element.getAsJsonObject();
                String name = item.get("name").getAsString();
                String itemUri = folderUri + encode(name);
                // Items that are neither folders nor carry a download address are passed over
                // silently.
                if (item.has("folder")) {
                    // A folder is tested with a trailing '/', so an exclude prefix ending in '/'
                    // cuts off its whole subtree. An excluded folder is never requested.
                    if (!HttpDiscoveryProvider.isExcluded(itemUri + "/", context)) {
                        list(graphUrl, driveId, graphUrl + "/drives/" + driveId + "/items/"
                                + item.get("id").getAsString() + "/children",
                                itemUri + "/", depth + 1, token, context, discovered);
                    }
                } else if (item.has(DOWNLOAD_URL) && HttpDiscoveryProvider.hasExtension(name, extensions)
                        && !HttpDiscoveryProvider.isExcluded(itemUri, context)) {
                    // The reported value is the download address; itemUri is used only for
                    // excludes and logging.
                    discovered.add(item.get(DOWNLOAD_URL).getAsString());
                    if (context.isVerbose()) {
                        log.info("  Found: " + itemUri);
                    }
                }
            }
            // Graph returns each next page as a full address, which is requested as is until a
            // page has none.
            url = page.has("@odata.nextLink") ? page.get("@odata.nextLink").getAsString() : null;
        }
    }

    /**
     * GET a Graph address; an HTTP error fails with Graph's error code and message.
     */
    private JsonElement get(String url, String token) throws DiscoveryException {
        // Malformed addresses from URI.create fail as IllegalArgumentException and are wrapped
        // below with the request errors.
        HttpResponse<String> response;
        try {
            response = client.send(HttpRequest.newBuilder(URI.create(url))
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .GET().build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new DiscoveryException("Graph request failed: " + url + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so callers up the stack can
            // still see it.
            Thread.currentThread().interrupt();
            throw new DiscoveryException("Graph request interrupted: " + url, e);
        }
        // Redirects were already followed by the client, so any status below 400 is treated as
        // success and parsed as JSON.
        if (response.statusCode() >= 400) {
            String reason = response.body();
            try {
                // Graph error bodies look like {"error":{"code","message"}}. Any parse failure or
                // missing field falls back to the raw body.
                JsonObject error = JsonParser.parseString(reason).getAsJsonObject().getAsJsonObject("error");
                reason = error.get("code").getAsString() + ": " + error.get("message").getAsString();
            } catch (RuntimeException e) {
                // Not a Graph error body; the raw body is the reason
            }
            throw new DiscoveryException("Graph request failed with HTTP " + response.statusCode()
                    + " (" + reason + "): " + url);
        }
        return JsonParser.parseString(response.body());
    }

    /**
     * Decodes each segment, as a source may give them encoded or not, and encodes it for a URL.
     */
    private static String encodePath(List<String> segments) {
        // For example, "Shared%20Documents" and "Shared Documents" both become
        // "Shared%20Documents", so decoding first prevents double encoding.
        List<String> encoded = new ArrayList<>();
        for (String segment : segments) {
            encoded.add(encode(decode(segment)));
        }
        return String.join("/", encoded);
    }

    private static String encode(String name) {
        // URLEncoder form-encodes a space as '+', which a URL path would not read as a space, so
        // '+' is turned into %20. A literal plus is already %2B at this point.
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String segment) {
        // A '+' is protected as %2B before decoding so that a literal plus in a name stays a plus
        // instead of turning into a space.
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
