/*
 * Implements the ingest subcommand, which runs the whole pipeline through one call to
 * Ingestion.ingest. Its option set is the union of the six pipeline commands' options plus
 * --no-summarize, so flags those steps accept also parse here. After help handling and site
 * loading, perform reads the batch size, the dense-only flag, the '-p' flag and the summarize
 * decision from the parsed line. It logs the returned IngestionStatus and uses its status code as
 * the exit code.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.Ingestion;
import com.cyteto.texto.api.IngestionStatus;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command: ingest - Run full pipeline (discover -> text -> chunk -> vocab -> embed -> import)
 */
public class IngestCommand extends BaseCommand {

  private static final Logger log = LogManager.getLogger(IngestCommand.class);

  @Override
  public Options createOptions() {
    Options options = super.createOptions();
    // Copy all options from all pipeline commands
    for (Option opt : new DiscoverCommand().createOptions().getOptions()) {
      options.addOption(opt);
    }
    for (Option opt : new TextCommand().createOptions().getOptions()) {
      options.addOption(opt);
    }
    for (Option opt : new ChunkCommand().createOptions().getOptions()) {
      options.addOption(opt);
    }
    for (Option opt : new VocabCommand().createOptions().getOptions()) {
      options.addOption(opt);
    }
    for (Option opt : new EmbedCommand().createOptions().getOptions()) {
      options.addOption(opt);
    }
    for (Option opt : new ImportCommand().createOptions().getOptions()) {
      options.addOption(opt);
    }
    options.addOption(null, "no-summarize", false, "Skip LLM summarization of extracted texts");
    return options;
  }

  @Override
  public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {
    // createOptions is called again here, rebuilding the merged set so the help text lists every
    // copied option.
    if (handleHelp(cmd, createOptions())) {
      return 0;
    }

    handleTextoConfig(cmd, args, config);

    SiteConfig siteConfig = loadSiteConfig(cmd, config);
    if (siteConfig == null) {
      log.error("");
      printUsageLine();
      log.error("Use 'texto ingest -h' for help");
      return 2;
    }

    // perform takes the parsed CommandLine itself rather than single values, so it reads options
    // by the names the copied commands declare.
    return perform(cmd, config, siteConfig);
  }

  public int perform(CommandLine cmd, TextoConfig config, SiteConfig siteConfig) throws ParseException {
    // As in ImportCommand, '-b' defaults to 100; a non-integer value raises NumberFormatException,
    // which Main turns into exit code 2.
    boolean denseOnly = cmd.hasOption("dense-only");
    int batchSize = Integer.parseInt(cmd.getOptionValue("b", "100"));
    // The short 'p' option comes from the merged set, where EmbedCommand declares it; its presence
    // is passed to Ingestion.ingest as the progress argument.
    boolean progress = cmd.hasOption("p");

    // Determine whether to summarize:
    // - If --no-summarize is set, don't summarize
    // - Otherwise, use the site config setting
    boolean summarize = !cmd.hasOption("no-summarize") && siteConfig.isCreateSummaries();

    IngestionStatus status = Ingestion.ingest(config, siteConfig, verbose, denseOnly, batchSize, progress, summarize, null, null);

    log.info("");
    log.info(status.toString());

    // The status is logged before returning, so its text appears even when the status code is
    // non-zero.
    return status.getStatusCode();
  }

  @Override
  protected void printUsageLine() {
    log.error("Usage: texto ingest <site-file>");
  }

  @Override
  protected void printHelp(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    log.info("texto ingest - Run full pipeline");
    log.info("");
    formatter.printHelp("texto ingest [options] <site-file>", options);
    log.info("");
    log.info("Run the full pipeline: discover -> text extraction -> summarize -> chunking -> vocab -> embedding -> import");
    log.info("Creates hybrid search indexes (dense + sparse vectors) by default");
    log.info("");
    log.info("Required:");
    log.info("  <site-file>       Site configuration file");
    log.info("");
    log.info("Optional:");
    log.info("  -v, --verbose     Show detailed output");
    log.info("  --no-summarize    Skip LLM summarization (faster, no overview chunks)");
    log.info("");
    log.info("Sparse Vector Options:");
    log.info("  --max-vocab       Maximum vocabulary size (default: 100000)");
    log.info("  --language        Language for stopwords: en, de, none (default: en)");
    log.info("");
    log.info("Data is stored in site-specific directories:");
    log.info("  tempDir/<site-name>/  - temporary files (texts, chunks, embeddings)");
    log.info("  dataDir/<site-name>/  - persistent files (vocab.json, vector db)");
    log.info("");
    log.info("Examples:");
    log.info("  texto ingest manual_de.site");
    log.info("  texto ingest docs.site -v --language de");
  }
}
