package com.cyteto.texto.api;

/**
 * SPI interface for fetching content from URIs.
 * <p>
 * Implementations can be registered with {@link ContentProviderRegistry} to handle different URI schemes or patterns.
 * The registry will match URIs to providers using {@link #supports(String)}.
 *
 * <h2>Example Implementation</h2>
 *
 * <pre>{@code
 * public class HttpContentProvider implements ContentProvider {
 *
 *   &#64;Override
 *   public String getId() {
 *     return "http";
 *   }
 *
 *   &#64;Override
 *   public boolean supports(String uri) {
 *     return uri.startsWith("http://") || uri.startsWith("https://");
 *   }
 *
 *   &#64;Override
 *   public FetchedContent fetch(String uri) throws ContentFetchException {
 *     // Implement HTTP fetch logic
 *     byte[] content = downloadFromUrl(uri);
 *     String contentType = getContentType(uri);
 *     return new FetchedContent(content, contentType);
 *   }
 * }
 * }</pre>
 *
 * <h2>Example Registration</h2>
 *
 * <pre>{@code
 * ContentProviderRegistry.getInstance().register(new HttpContentProvider());
 * }</pre>
 *
 * <h2>Example Usage</h2>
 *
 * <pre>{@code
 * // Automatically selects appropriate provider based on URI
 * FetchedContent content = ContentProviderRegistry.getInstance()
 *     .fetch("https://example.com/document.pdf");
 * }</pre>
 */
public interface ContentProvider {

  /**
   * Returns the unique identifier for this provider.
   * <p>
   * Examples: "http", "file", "s3", "classpath"
   *
   * @return the provider ID (should not be null or empty)
   */
  String getId();

  /**
   * Returns a human-readable name for this provider.
   * <p>
   * Default implementation returns the provider ID.
   *
   * @return the provider name (typically 1-2 words)
   */
  default String getName() {
    // Overriding only getId also renames the provider here and in the default description.
    return getId();
  }

  /**
   * Returns a description for this provider.
   * <p>
   * Default implementation returns "Content provider: [name]".
   *
   * @return the provider description
   */
  default String getDescription() {
    // Built from getName, so a provider that overrides only getName still gets a matching
    // description. The registry compares IDs with getId().equals(...), so a provider returning a
    // null ID breaks ID lookups for every provider checked after it.
    return "Content provider: " + getName();
  }

  /**
   * Checks if this provider can handle the given URI.
   * <p>
   * Implementations should perform fast checks (prefix match, scheme check, pattern match) rather than expensive
   * operations here.
   *
   * @param uri
   *          the URI to check
   * @return true if this provider can fetch content from the URI
   */
  boolean supports(String uri);

  /**
   * Fetches content from the URI.
   * <p>
   * Only called on providers where {@link #supports(String)} returned true.
   *
   * @param uri
   *          the URI to fetch
   * @return the fetched content with metadata
   * @throws ContentFetchException
   *           if fetching fails
   */
  FetchedContent fetch( String uri ) throws ContentFetchException;
}
