/*
 * Packs a site's configuration and vector data into a .texto JAR, and unpacks one back into a
 * SiteConfig. pack writes a manifest, the site YAML as the entry this.site, and every file under
 * the site data directory beneath a siteName/ prefix. load extracts all other entries into a fresh
 * temp directory, points the TextoConfig data dir there and parses this.site. A shutdown hook
 * deletes the temp directory, so extracted data stays available until the JVM exits.
 */
package com.cyteto.texto.pack;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.site.SiteConfigException;
import com.cyteto.texto.site.SiteConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class TextoPackLoader {

	public static boolean isTextoFile( String path ) {
		// Only the case-sensitive suffix is checked; the file's contents are not inspected.
		return path != null && path.endsWith( ".texto" );
	}

	public static SiteConfig load( File textoFile, TextoConfig config )
			throws IOException, SiteConfigException {
		// Eight characters of a random UUID give each load its own directory, so concurrent loads
		// do not share files.
		File tempRoot = new File(
				System.getProperty( "java.io.tmpdir" ),
				"texto-" + UUID.randomUUID().toString().substring( 0, 8 )
		);
		tempRoot.mkdirs();

		// One hook is registered per load; the files must outlive this method because the returned
		// site reads its data from them.
		Runtime.getRuntime().addShutdownHook( new Thread( () -> deleteDirectory( tempRoot ) ) );

		byte[] siteYmlBytes = null;

		try ( JarInputStream jis = new JarInputStream( new FileInputStream( textoFile ) ) ) {
			JarEntry entry;
			while ( ( entry = jis.getNextJarEntry() ) != null ) {
				String name = entry.getName();
				if ( entry.isDirectory() ) {
					jis.closeEntry();
					continue;
				}
				if ( "this.site".equals( name ) ) {
					// this.site is kept in memory rather than extracted; a later entry with the
					// same name would replace the earlier bytes.
					siteYmlBytes = jis.readAllBytes();
				} else {
					File outFile = new File( tempRoot, name );
					// reject entries that would be written outside the extraction directory
					if ( !outFile.getCanonicalPath().startsWith( tempRoot.getCanonicalPath() + File.separator ) ) {
						throw new IOException( "Invalid entry '" + name + "' in " + textoFile.getName() );
					}
					// Parent folders are created here because pack writes no directory entries.
					outFile.getParentFile().mkdirs();
					try ( FileOutputStream fos = new FileOutputStream( outFile ) ) {
						jis.transferTo( fos );
					}
				}
				jis.closeEntry();
			}
		}

		if ( siteYmlBytes == null ) {
			throw new SiteConfigException( "No this.site found in " + textoFile.getName() );
		}

		// This changes the caller's config: the data dir becomes the temp root, which holds the
		// siteName/ folder written by pack.
		config.setDataDir( tempRoot.getAbsolutePath() );

		// The archive's own folder serves as base directory for the loaded site.
		File baseDir = textoFile.getAbsoluteFile().getParentFile();
		return SiteConfigLoader.loadSite( siteYmlBytes, baseDir );
	}

	public static File pack( SiteConfig siteConfig, TextoConfig config, File outputDir )
			throws IOException, SiteConfigException {
		// The archive is built from this directory, so ingestion must have produced it first.
		File siteDataDir = new File( config.getSiteDataDir( siteConfig ) );
		if ( !siteDataDir.exists() ) {
			throw new SiteConfigException(
					"Site data directory not found: " + siteDataDir.getAbsolutePath() +
					" — re-run ingestion first"
			);
		}

		// The site config is serialised again rather than copying the original .site file.
		byte[] siteYmlBytes = siteConfig.toSiteYaml().getBytes( StandardCharsets.UTF_8 );
		File outputFile = new File( outputDir, siteConfig.getName() + ".texto" );

		pack( siteYmlBytes, siteConfig, siteDataDir, outputFile );
		return outputFile;
	}

	private static void pack( byte[] siteYmlBytes, SiteConfig siteConfig, File siteDataDir, File outputFile )
			throws IOException {
		Manifest manifest = new Manifest();
		// Without Manifest-Version, the JAR manifest is written without its main attributes, so
		// the Texto-* values would be lost.
		manifest.getMainAttributes().putValue( "Manifest-Version", "1.0" );
		manifest.getMainAttributes().putValue( "Texto-Site", siteConfig.getName() );
		manifest.getMainAttributes().putValue( "Texto-Collection", siteConfig.getName() );

		try ( JarOutputStream jos = new JarOutputStream(
				new FileOutputStream( outputFile ), manifest ) ) {

			jos.putNextEntry( new JarEntry( "this.site" ) );
			jos.write( siteYmlBytes );
			jos.closeEntry();

			// The siteName/ prefix makes load extract the data to tempRoot/siteName/.
			addDirectory( jos, siteDataDir, siteConfig.getName() + "/", siteDataDir );
		}
	}

	private static void addDirectory( JarOutputStream jos, File dir, String prefix, File baseDir )
			throws IOException {
		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error or a non-directory, which is skipped silently.
		if ( files == null ) {
			return;
		}
		for ( File file : files ) {
			// Relativising against baseDir rather than dir keeps nested paths, e.g.
			// baseDir/index/graph.bin becomes "site/index/graph.bin"; JAR entry names need forward
			// slashes on every platform.
			String relativePath = prefix + baseDir.toPath().relativize( file.toPath() ).toString();
			relativePath = relativePath.replace( '\\', '/' );
			if ( file.isDirectory() ) {
				// Subdirectories get no entry of their own, only their files.
				addDirectory( jos, file, prefix, baseDir );
			} else {
				jos.putNextEntry( new JarEntry( relativePath ) );
				try ( FileInputStream fis = new FileInputStream( file ) ) {
					fis.transferTo( jos );
				}
				jos.closeEntry();
			}
		}
	}

	/**
	 * Best-effort recursive delete run at shutdown; failed deletions are ignored.
	 */
	private static void deleteDirectory( File dir ) {
		if ( !dir.exists() ) {
			return;
		}
		File[] files = dir.listFiles();
		if ( files != null ) {
			for ( File f : files ) {
				if ( f.isDirectory() ) {
					deleteDirectory( f );
				} else {
					f.delete();
				}
			}
		}
		dir.delete();
	}

}
