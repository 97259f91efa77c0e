/*
 * Implements the embed subcommand. It loads the site configuration and builds the chunk input path
 * inside the site's temporary directory. It takes the stopword language and the two BM25
 * parameters from the options, falling back to TextoConfig, and hands everything to
 * Embedding.embed, whose return value becomes the exit code. Help text is logged at info level and
 * usage at error level.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.Embedding;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command: embed - Add embeddings to chunks
 */
public class EmbedCommand extends BaseCommand {

  private static final Logger log = LogManager.getLogger(EmbedCommand.class);

  @Override
  public Options createOptions() {
    // Starts from the base command's options so shared flags stay available; IngestCommand copies
    // this whole set into its own merged options.
    Options options = super.createOptions();
    options.addOption(null, "chunks", true, "Input chunks JSONL file (default: target/chunks.jsonl)");
    options.addOption(null, "language", true, "Language for stopwords: en, de, none (default: en)");
    options.addOption(null, "bm25-k1", true, "BM25 k1 parameter (default: 1.5)");
    options.addOption(null, "bm25-b", true, "BM25 b parameter (default: 0.75)");
    options.addOption("p", "pretty", false, "Pretty print JSON output");
    return options;
  }

  @Override
  public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {
    // Help is checked before the site file is loaded, so '-h' works without a site argument and
    // exits with 0.
    if (handleHelp(cmd, createOptions())) {
      return 0;
    }

    handleTextoConfig(cmd, args, config);

    SiteConfig siteConfig = loadSiteConfig(cmd, config);
    // A missing or unloadable site config ends the command with exit code 2, the same code Main
    // uses for usage errors.
    if (siteConfig == null) {
      log.error("");
      printUsageLine();
      log.error("Use 'texto embed -h' for help");
      return 2;
    }

    // Use site-specific directories
    String siteName = siteConfig.getName();
    String tempDir = getSiteTempDir(cmd, config, siteName);
    String dataDir = getSiteDataDir(cmd, config, siteName);

    String chunks = "chunks.jsonl";
    if (cmd.hasOption("chunks")) {
      chunks = cmd.getOptionValue("chunks");
    }

    // The file name is always joined under tempDir, e.g. tempDir 'tmp/docs' without --chunks gives
    // 'tmp/docs/chunks.jsonl'.
    String input = tempDir + "/" + chunks;
    String language = cmd.getOptionValue("language", config.getLanguage());
    // Defaults come from TextoConfig as text and are parsed back; a non-numeric option value
    // throws NumberFormatException, which Main catches and turns into exit code 2.
    double k1 = Double.parseDouble(cmd.getOptionValue("bm25-k1", String.valueOf(config.getBm25K1())));
    double b = Double.parseDouble(cmd.getOptionValue("bm25-b", String.valueOf(config.getBm25B())));
    boolean pretty = cmd.hasOption("p");

    return perform(config, tempDir, dataDir, input, language, k1, b, verbose, pretty);
  }

  public int perform(TextoConfig config, String tempDir, String dataDir,
                     String input, String language, double bm25K1, double bm25B,
                     boolean verbose, boolean pretty) {
    // The last argument is passed as null, and the result of Embedding.embed is returned unchanged
    // as the command's exit code.
    return Embedding.embed(config, tempDir, dataDir, input, language, bm25K1, bm25B, verbose, pretty, null);
  }

  @Override
  protected void printUsageLine() {
    log.error("Usage: texto embed <site-file>");
  }

  @Override
  protected void printHelp(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    log.info("texto embed - Add embeddings to JSONL chunk files");
    log.info("");
    formatter.printHelp("texto embed [options] <site-file>", options);
    log.info("");
    log.info("Required:");
    log.info("  <site-file>       Site configuration file");
    log.info("");
    log.info("Adds embedding vectors to existing JSONL chunk files");
    log.info("");
    log.info("TextoConfig overrides:");
    log.info("  --config.embeddingServer.model=<model>");
    log.info("  --config.embeddingServer.url=<url>");
    log.info("");
    log.info("Examples:");
    log.info("  texto embed manual_de.site");
    log.info("  texto embed docs.site --language de");
  }
}
