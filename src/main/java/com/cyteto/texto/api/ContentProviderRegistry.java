package com.cyteto.texto.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registry for managing content providers with priority ordering.
 * <p>
 * <b>Thread-Safety:</b> This class is thread-safe. Registration and initialization can happen concurrently from
 * multiple threads.
 * <p>
 * <b>Priority Ordering:</b>
 * <ul>
 * <li>Newer registrations have higher priority (checked first)
 * <li>This allows custom providers to override defaults
 * <li>First provider returning true from {@link ContentProvider#supports(String)} handles the URI
 * </ul>
 */
public class ContentProviderRegistry {

  private static final Logger log = LogManager.getLogger( ContentProviderRegistry.class );

  /**
   * Volatile is needed for the double-checked locking in getInstance, so that other threads never
   * see a partly constructed instance.
   */
  private static volatile ContentProviderRegistry instance;

  /**
   * Streams iterate over a snapshot, so registering during a lookup never throws
   * ConcurrentModificationException. Each add or remove copies the whole array.
   */
  private final List<ContentProvider> providers = new CopyOnWriteArrayList<>();

  /**
   * Read without a lock in ensureInitialized, so it must be volatile.
   */
  private volatile boolean initialized = false;


  private ContentProviderRegistry() {
  }


  public static ContentProviderRegistry getInstance() {
    if ( instance == null ) {
      synchronized ( ContentProviderRegistry.class ) {
        if ( instance == null ) {
          instance = new ContentProviderRegistry();
        }
      }
    }
    return instance;
  }


  /**
   * Initializes the registry.
   * <p>
   * This method is idempotent - multiple calls have no effect after the first successful initialization.
   */
  public synchronized void initialize() {
    // Initialization only sets the flag. It loads no providers, and the logged count is whatever
    // was registered beforehand.
    if ( initialized ) {
      return;
    }

    log.debug( "Initializing ContentProviderRegistry" );
    initialized = true;
    log.debug( "ContentProviderRegistry initialized with {} providers", providers.size() );
  }


  /**
   * Registers a content provider with high priority.
   * <p>
   * Higher priority providers are checked first. This allows custom providers to override defaults.
   *
   * @param provider
   *          the provider to register
   */
  public void register( ContentProvider provider ) {
    Objects.requireNonNull( provider, "provider must not be null" );
    // The latest register call wins. Registering A and then B gives the order B, A, while
    // registerLast always appends after everything.
    providers.add( 0, provider ); // Add to front for high priority
    log.info( "Registered content provider: {} ({})", provider.getId(), provider.getName() );
  }


  /**
   * Registers a content provider with low priority (checked last).
   *
   * @param provider
   *          the provider to register
   */
  public void registerLast( ContentProvider provider ) {
    Objects.requireNonNull( provider, "provider must not be null" );
    providers.add( provider );
    log.debug( "Registered content provider (last): {} ({})", provider.getId(), provider.getName() );
  }


  /**
   * Unregisters a content provider.
   *
   * @param providerId
   *          the provider ID to remove
   * @return true if a provider was removed
   */
  public boolean unregister( String providerId ) {
    // Removes every provider with this ID, since register does not reject duplicate IDs. A null ID
    // removes nothing.
    return providers.removeIf( p -> p.getId().equals( providerId ) );
  }


  /**
   * Checks if a provider is registered.
   *
   * @param providerId
   *          the provider ID to check
   * @return true if the provider is registered
   */
  public boolean hasProvider( String providerId ) {
    // Unlike getProvider, this does not initialize first. The result is the same because
    // initialization leaves the list unchanged.
    return providers.stream().anyMatch( p -> p.getId().equals( providerId ) );
  }


  /**
   * Gets a provider by ID.
   *
   * @param providerId
   *          the provider ID
   * @return the provider, or null if not found
   */
  public ContentProvider getProvider( String providerId ) {
    ensureInitialized();
    return providers.stream().filter( p -> p.getId().equals( providerId ) ).findFirst().orElse( null );
  }


  /**
   * Finds the first provider that supports the given URI.
   * <p>
   * Providers are checked in priority order.
   *
   * @param uri
   *          the URI to match
   * @return the first matching provider, or null if none found
   */
  public ContentProvider getProviderFor( String uri ) {
    ensureInitialized();
    return providers.stream().filter( p -> p.supports( uri ) ).findFirst().orElse( null );
  }


  /**
   * Returns all registered providers.
   *
   * @return list of registered providers
   */
  public List<ContentProvider> getAllProviders() {
    ensureInitialized();
    // Returns a copy, so changes made by the caller never reach the registry.
    return new ArrayList<>( providers );
  }


  /**
   * Fetches content from the given URI using the appropriate provider.
   *
   * @param uri
   *          the URI to fetch
   * @return the fetched content
   * @throws ContentFetchException
   *           if fetching fails
   */
  public FetchedContent fetch( String uri ) throws ContentFetchException {
    ensureInitialized();

    ContentProvider provider = getProviderFor( uri );
    if ( provider == null ) {
      throw new ContentFetchException( "No content provider found for: " + uri );
    }

    log.debug( "Using content provider '{}' for {}", provider.getId(), uri );
    // Fetch failures from the provider propagate unchanged.
    return provider.fetch( uri );
  }


  /**
   * Checks if any provider can handle the given URI.
   *
   * @param uri
   *          the URI to check
   * @return true if a provider can fetch content from the URI
   */
  public boolean hasProviderFor( String uri ) {
    return getProviderFor( uri ) != null;
  }


  /**
   * Ensures the registry is initialized.
   */
  private void ensureInitialized() {
    // Lock-free fast path. initialize rechecks the flag under the lock, so concurrent first calls
    // run it once.
    if ( !initialized ) {
      initialize();
    }
  }


  /**
   * Resets the registry, removing all providers.
   */
  public synchronized void reset() {
    // Afterwards the next lookup initializes again, but providers must be registered anew.
    providers.clear();
    initialized = false;
  }
}
