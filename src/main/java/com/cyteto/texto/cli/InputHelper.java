package com.cyteto.texto.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.List;

/**
 * Helper class for handling input sources (URLs, files, directories).
 */
public class InputHelper {

  /**
   * Represents a download result with file and suggested name.
   */
  public static class DownloadResult {
    /**
     * The temp file is never deleted here. The caller owns it.
     */
    public final File tempFile;
    public final String suggestedFileName;

    public DownloadResult( File tempFile, String suggestedFileName ) {
      this.tempFile = tempFile;
      this.suggestedFileName = suggestedFileName;
    }
  }

  /**
   * Represents a source to process (either a file or a URL)
   */
  public static class InputSource {
    /**
     * Exactly one of file and url is set, depending on the constructor used.
     */
    public final File file;           // null if it's a URL
    public final String url;          // null if it's a file
    public final boolean isUrl;

    public InputSource( File file ) {
      this.file = file;
      this.url = null;
      this.isUrl = false;
    }

    /**
     * file is always null here, and isUrl is taken as given.
     */
    public InputSource( String url, boolean isUrl ) {
      this.file = null;
      this.url = url;
      this.isUrl = isUrl;
    }
  }

  /**
   * Checks if a string is an HTTP(S) URL
   */
  public static boolean isUrl( String input ) {
    return input.startsWith( "http://" ) || input.startsWith( "https://" );
  }

  /**
   * Downloads a URL to a temporary file and determines the output filename.
   * Uses Content-Disposition header if available for accurate filename.
   */
  public static DownloadResult downloadUrl( String urlString ) throws IOException {
    URL url = new URL( urlString );
    URLConnection conn = url.openConnection();
    // Must be set before connect(). Request headers cannot be changed once connected.
    conn.setRequestProperty( "User-Agent", "texto/1.0" );
    conn.connect();

    // Try to get filename from Content-Disposition header
    String suggestedName = getFileNameFromHeaders( conn );
    // A header name is preferred. The URL-derived name is never null, so suggestedName is non-null
    // from here on.
    if( suggestedName == null ) {
      suggestedName = getFileNameFromUrl( urlString );
    }

    // Determine file extension from suggested name
    String extension = getExtension( suggestedName );

    // Create temp file
    File tempFile = File.createTempFile( "texto-", "." + (extension.isEmpty() ? "html" : extension) );

    try( InputStream in = conn.getInputStream();
         FileOutputStream out = new FileOutputStream( tempFile ) ) {
      byte[] buffer = new byte[8192];
      int bytesRead;
      // read() returns -1 only at end of stream. Each chunk is written up to bytesRead only.
      while( (bytesRead = in.read( buffer )) != -1 ) {
        out.write( buffer, 0, bytesRead );
      }
    } catch( IOException e ) {
      // A failed download leaves no temp file behind.
      tempFile.delete();
      throw e;
    }

    return new DownloadResult( tempFile, suggestedName );
  }

  /**
   * Extracts filename from Content-Disposition header
   */
  private static String getFileNameFromHeaders( URLConnection conn ) {
    // getHeaderField returns null when the header is absent.
    String contentDisposition = conn.getHeaderField( "Content-Disposition" );
    if( contentDisposition == null )
      return null;

    // Parse Content-Disposition header
    // Format: attachment; filename="example.pdf"
    // or: attachment; filename*=UTF-8''example.pdf

    int fileNameStarIdx = contentDisposition.indexOf( "filename*=" );
    if( fileNameStarIdx >= 0 ) {
      // 10 is the length of "filename*=". For example, "attachment; filename*=UTF-8''a%20b.pdf"
      // gives "UTF-8''a%20b.pdf", then "a%20b.pdf", then "a b.pdf".
      String value = contentDisposition.substring( fileNameStarIdx + 10 );
      value = value.split( ";" )[0].trim();
      // Handle UTF-8 encoding marker
      if( value.contains( "''" ) ) {
        value = value.substring( value.indexOf( "''" ) + 2 );
      }
      try {
        // URLDecoder also turns '+' into a space. If decoding throws, the plain filename= form is
        // tried next.
        return URLDecoder.decode( value, "UTF-8" );
      } catch( Exception e ) {
        // Ignore
      }
    }

    int fileNameIdx = contentDisposition.indexOf( "filename=" );
    if( fileNameIdx >= 0 ) {
      // 9 is the length of "filename=". "filename*=" does not contain this text, so this finds
      // only the plain parameter.
      String value = contentDisposition.substring( fileNameIdx + 9 );
      value = value.split( ";" )[0].trim();
      // Remove quotes
      value = value.replaceAll( "^\"|\"$", "" );
      if( !value.isEmpty() ) {
        return value;
      }
    }

    return null;
  }

  /**
   * Extracts a filename from a URL path
   */
  public static String getFileNameFromUrl( String urlString ) {
    // Any exception, such as a malformed URL, yields "downloaded.html", so the result is never
    // null.
    try {
      URL url = new URL( urlString );
      String path = url.getPath();
      String query = url.getQuery();

      // Check for query parameters that might contain a title (e.g., PHP wiki pages)
      // Example: index.php?id=SomePage -> SomePage.html
      if( query != null && !query.isEmpty() ) {
        String filename = getFileNameFromQueryParams( query, path );
        if( filename != null ) {
          return filename;
        }
      }

      // Decode URL encoding
      try {
        // Decoding comes before sanitizing, so "%20" becomes a space and then '_'.
        path = URLDecoder.decode( path, "UTF-8" );
      } catch( Exception e ) {
        // Ignore, use original
      }

      // Get the last part of the path
      if( path.contains( "/" ) ) {
        path = path.substring( path.lastIndexOf( '/' ) + 1 );
      }

      // Remove query string if present in path
      if( path.contains( "?" ) ) {
        // getPath() excludes the query and fragment, so these only apply when decoding produced
        // '?' or '#', e.g. from "%3F".
        path = path.substring( 0, path.indexOf( '?' ) );
      }

      // Remove fragment
      if( path.contains( "#" ) ) {
        path = path.substring( 0, path.indexOf( '#' ) );
      }

      // Clean up the filename
      path = path.replaceAll( "[^a-zA-Z0-9._-]", "_" );

      // If empty, use domain name + extension
      if( path.isEmpty() || path.equals( "_" ) ) {
        String host = url.getHost().replace( ".", "_" );
        // Include path info to make unique filenames for different URLs from same host
        String fullPath = url.getPath();
        if( fullPath != null && !fullPath.isEmpty() && !fullPath.equals( "/" ) ) {
          // Sanitized version of the path
          String cleanPath = fullPath.replaceAll( "[^a-zA-Z0-9]", "_" );
          path = host + cleanPath + ".html";
        }
        else {
          path = host + ".html";
        }
      }

      // If still no extension, add .html
      if( !hasFileExtension( path ) ) {
        // "page" becomes "page.html". "v1.2" already counts as having the extension "2".
        path = path + ".html";
      }

      return path;
    }
    catch( Exception e ) {
      return "downloaded.html";
    }
  }

  /**
   * Extracts meaningful filename from URL query parameters
   * Handles patterns like: index.php?id=SomePage or ?title=Some_Page
   */
  private static String getFileNameFromQueryParams( String query, String path ) {
    // Only handle common PHP/wiki patterns
    String pathLower = path.toLowerCase();
    // The suffix check ignores case. A path like "/a/b.html?id=x" falls back to the path name.
    if( !pathLower.endsWith( ".php" ) && !pathLower.endsWith( ".asp" ) &&
        !pathLower.endsWith( ".aspx" ) && !pathLower.endsWith( ".jsp" ) &&
        !pathLower.endsWith( ".cgi" ) ) {
      return null;
    }

    // Look for common parameter names that contain page titles
    String[] params = query.split( "&" );
    for( String param : params ) {
      // The limit of 2 keeps any '=' inside the value. Parameters without '=' are skipped.
      String[] keyValue = param.split( "=", 2 );
      if( keyValue.length == 2 ) {
        String key = keyValue[0].toLowerCase();
        String value = keyValue[1];

        // Common parameter names for wiki page titles
        if( key.equals( "id" ) || key.equals( "page" ) || key.equals( "title" ) || key.equals( "name" ) ) {
          // Decode URL encoding
          try {
            value = URLDecoder.decode( value, "UTF-8" );
          } catch( Exception e ) {
            // Ignore, use original
          }

          // Clean up the value for use as filename
          // Keep underscores, dashes, dots but remove other special chars
          value = value.replaceAll( "[:/\\\\]", "_" );
          value = value.replaceAll( "[^a-zA-Z0-9._-]", "_" );

          // Remove consecutive underscores
          value = value.replaceAll( "_+", "_" );

          // Remove leading/trailing underscores
          value = value.replaceAll( "^_|_$", "" );

          // If cleanup leaves nothing, e.g. "id=???", the next parameter is tried.
          if( !value.isEmpty() ) {
            return value + ".html";
          }
        }
      }
    }

    return null;
  }

  /**
   * Gets file extension from filename
   */
  public static String getExtension( String filename ) {
    // A dot at index 0 (".bashrc") or at the end ("a.") gives "". "a.tar.gz" gives "gz".
    int lastDot = filename.lastIndexOf( '.' );
    if( lastDot > 0 && lastDot < filename.length() - 1 ) {
      return filename.substring( lastDot + 1 );
    }
    return "";
  }

  /**
   * Removes file extension from filename
   */
  public static String removeExtension( String filename ) {
    int lastDot = filename.lastIndexOf( '.' );
    // ".bashrc" is returned unchanged. "a.tar.gz" gives "a.tar".
    if( lastDot > 0 ) {
      return filename.substring( 0, lastDot );
    }
    return filename;
  }

  /**
   * Checks if a path has a file extension (i.e., ends with .ext)
   * The dot must come after the last slash/backslash
   */
  public static boolean hasFileExtension( String path ) {
    int lastSlash = Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( '\\' ) );
    // Both separators count, and lastDot > lastSlash also holds when there is no slash (-1).
    int lastDot = path.lastIndexOf( '.' );
    // Extension exists if: dot is after the last slash, dot is not at the end, dot is not at position 0
    return lastDot > lastSlash && lastDot < path.length() - 1 && lastDot > 0;
  }

  /**
   * Recursively collects all files from a directory
   */
  public static void collectFiles( File dir, List<InputSource> sources ) {
    // listFiles returns null for a non-directory or on an I/O error, and then nothing is added.
    // The order of children is not guaranteed.
    File[] children = dir.listFiles();
    if( children != null ) {
      for( File child : children ) {
        if( child.isDirectory() ) {
          // Recursion depth equals the directory depth.
          collectFiles( child, sources );
        } else {
          sources.add( new InputSource( child ) );
        }
      }
    }
  }
}
