/*
 * Implements the import subcommand. After help handling and loading the site configuration, it
 * derives the collection name from TextoConfig and the site, and locates the embedded chunks file
 * in the site's temporary directory. It then reads the batch size and the dense-only flag and
 * delegates to Importing.perform, whose result is the exit code.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.Importing;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command: import - Import chunks and embeddings
 */
public class ImportCommand extends BaseCommand {

  private static final Logger log = LogManager.getLogger(ImportCommand.class);

  @Override
  public Options createOptions() {
    // IngestCommand merges these options into its own set and looks up 'b' and 'dense-only' by
    // these same names, so renaming them here also changes what ingest finds.
    Options options = super.createOptions();
    options.addOption(null, "embeddings", true, "File with chunks and embeddings (default: chunks-embedded.jsonl)");
    options.addOption("b", "batch-size", true, "Batch size for imports (default: 100)");
    options.addOption("o", "dense-only", false, "Import dense vectors only (disable hybrid search)");
    return options;
  }

  @Override
  public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {
    if (handleHelp(cmd, createOptions())) {
      return 0;
    }

    handleTextoConfig(cmd, args, config);

    SiteConfig siteConfig = loadSiteConfig(cmd, config);
    // Without a site config the command stops with exit code 2 before any input file or collection
    // is touched.
    if (siteConfig == null) {
      log.error("");
      printUsageLine();
      log.error("Use 'texto import -h' for help");
      return 2;
    }

    String embeddings = "chunks-embedded.jsonl";
    if (cmd.hasOption("embeddings")) {
      embeddings = cmd.getOptionValue("embeddings");
    }

    // Use site-specific directories
    String siteName = siteConfig.getName();
    String collectionName = config.getCollectionName(siteConfig);
    String tempDir = getSiteTempDir(cmd, config, siteName);
    String dataDir = getSiteDataDir(cmd, config, siteName);

    // The file name, default or from --embeddings, is always resolved under the site's temp dir,
    // e.g. 'tmp/docs/chunks-embedded.jsonl'.
    File inputFile = new File(tempDir + "/" + embeddings);
    // Looked up by the short name 'b'; commons-cli also finds it when it is given as --batch-size.
    // A non-integer value throws NumberFormatException, which Main reports with exit code 2.
    int batchSize = Integer.parseInt(cmd.getOptionValue("b", "100"));
    boolean denseOnly = cmd.hasOption("dense-only");

    return perform(config, dataDir, inputFile, collectionName, batchSize, denseOnly, verbose);
  }

  public int perform(TextoConfig config, String dataDir, File inputFile,
                     String collectionName, int batchSize, boolean denseOnly, boolean verbose) {
    // The data directory and the input file are passed through as given; the trailing null
    // argument and the returned code go straight through to the caller.
    return Importing.perform(config, dataDir, inputFile, collectionName, batchSize, denseOnly, verbose, null);
  }

  @Override
  protected void printUsageLine() {
    log.error("Usage: texto import <site-file>");
  }

  @Override
  protected void printHelp(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    log.info("texto import - Import embeddings to vector database");
    log.info("Supports Qdrant (default) and JVector (embedded)");
    log.info("Auto-detects and uses hybrid search by default when sparse vectors are present");
    log.info("");
    formatter.printHelp("texto import [options] <site-file>", options);
    log.info("");
    log.info("Required:");
    log.info("  <site-file>       Site configuration file");
    log.info("");
    log.info("Optional:");
    log.info("  -b, --batch-size  Batch size (default: 100)");
    log.info("  --dense-only      Import dense vectors only (disable hybrid search)");
    log.info("  -v, --verbose     Show progress");
    log.info("");
    log.info("TextoConfig overrides:");
    log.info("  --config.vectorDatabase=<type>  (qdrant or jvector)");
    log.info("  --config.qdrantUrl=<url>");
    log.info("");
    log.info("Examples:");
    log.info("  texto import manual_de.site");
    log.info("  texto import docs.site -b 50 -v");
  }
}
