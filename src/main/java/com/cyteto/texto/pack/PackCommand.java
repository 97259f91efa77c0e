/*
 * Runs the pack subcommand. After BaseCommand handles help and the Texto config, it loads the site
 * config and picks an output location. TextoPackLoader then writes the archive. The exit code is 0
 * when help was shown or the pack succeeded, and 2 when no site config loads or packing fails.
 */
package com.cyteto.texto.pack;

import com.cyteto.texto.cli.BaseCommand;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.site.SiteConfigException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PackCommand extends BaseCommand {

	@Override
	public int execute( String[] args, TextoConfig config, CommandLine cmd ) throws ParseException {
		if ( handleHelp( cmd, createOptions() ) ) {
			return 0;
		}

		handleTextoConfig( cmd, args, config );

		SiteConfig siteConfig = loadSiteConfig( cmd, config );
		if ( siteConfig == null ) {
			log.error( "" );
			printUsageLine();
			log.error( "Use 'texto pack -h' for help" );
			return 2;
		}

		// Index 0 is the site file, so an explicit output path is the second positional argument.
		String[] positional = cmd.getArgs();
		File outputFile;
		// Without that argument the archive goes to {siteName}.texto in the working directory.
		if ( positional.length >= 2 ) {
			outputFile = new File( positional[1] );
		} else {
			outputFile = new File( siteConfig.getName() + ".texto" );
		}

		// getAbsoluteFile gives a bare name such as manual.texto the working directory as its
		// parent instead of null. Only this directory is passed on; TextoPackLoader.pack chooses
		// the archive's file name.
		File outputDir = outputFile.getAbsoluteFile().getParentFile();

		try {
			File result = TextoPackLoader.pack( siteConfig, config, outputDir );
			log.info( "Packed site '{}' -> {}", siteConfig.getName(), result.getAbsolutePath() );
			return 0;
		} catch ( IOException | SiteConfigException e ) {
			printError( "Failed to create .texto file: " + e.getMessage() );
			return 2;
		}
	}

	@Override
	protected void printUsageLine() {
		// The usage line goes through log.error so it appears alongside the error that triggered
		// it.
		log.error( "Usage: texto pack <site-file> [output.texto]" );
	}

	@Override
	protected void printHelp( Options options ) {
		HelpFormatter formatter = new HelpFormatter();
		log.info( "texto pack - Pack site vector data into a deployable .texto archive" );
		log.info( "" );
		// HelpFormatter.printHelp writes the option table to System.out, while the surrounding
		// lines go through the logger.
		formatter.printHelp( "texto pack [options] <site-file> [output.texto]", options );
		log.info( "" );
		log.info( "Creates a .texto file (JAR archive) containing the site configuration" );
		log.info( "and all vector data (vocab + jvector index) for deployment." );
		log.info( "" );
		log.info( "Required:" );
		log.info( "  <site-file>       Site configuration file (.site)" );
		log.info( "" );
		log.info( "Optional:" );
		log.info( "  [output.texto]    Output file (default: {siteName}.texto)" );
		log.info( "  -d, --datadir     Data directory (default: data/texto/sites)" );
		log.info( "" );
		log.info( "Examples:" );
		log.info( "  texto pack manual_de.site" );
		log.info( "  texto pack manual_de.site /deploy/manual_de.texto" );
	}

}
