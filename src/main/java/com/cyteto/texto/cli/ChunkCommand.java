/*
 * Command that splits a site's extracted text files into chunks. execute checks for help and
 * applies config overrides from the command line, then loads the site config. It then works out
 * the site's temp directory from the site name. The pretty-print flag and that directory are
 * passed to perform, which hands the work to Chunking.chunk and returns its status unchanged.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.Chunking;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChunkCommand extends BaseCommand {

    private static final Logger log = LogManager.getLogger(ChunkCommand.class);

    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        // -p only changes how the JSON output is formatted, not which chunks are made.
        options.addOption("p", "pretty", false, "Pretty print JSON output");
        return options;
    }

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {

        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        // Overrides are applied before the site config is loaded, so anything read later from
        // config already sees them.
        handleTextoConfig(cmd, args, config);

        SiteConfig siteConfig = loadSiteConfig(cmd, config);
        // A missing or unreadable site file gives the usage line and status 2.
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'texto chunk -h' for help");
            return 2;
        }

        String siteName = siteConfig.getName();
        // The temp directory is derived from the site name, so the chunking reads from and writes
        // to that site's own work area.
        String tempDir = getSiteTempDir(cmd, config, siteName);

        boolean pretty = cmd.hasOption("p");

        return perform(config, tempDir, verbose, pretty);
    }

    /**
     * Public and free of command-line parsing, so other code can run the chunking step directly
     * with an already prepared config and directory.
     */
    public int perform(TextoConfig config, String tempDir, boolean verbose, boolean pretty) {
        // The last argument is passed as null, and the return value of Chunking.chunk becomes the
        // command's exit status.
        return Chunking.chunk(config, tempDir, verbose, pretty, null);
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto chunk <site-file>");
    }

    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        log.info("texto chunk - Chunk text files into smaller pieces");
        log.info("");
        formatter.printHelp("texto chunk [options] <site-file>", options);
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("Read text files from texts dir and prepare them in smaller chunks.");
        log.info("Save the chunks to a single chunk file.");
        log.info("");
        log.info("TextoConfig overrides:");
        log.info("  --config.maxChunkTokens=<number>");
        log.info("  --config.overlapTokens=<number>");
        log.info("  --config.normalizeWhitespace=true|false");
        log.info("  --config.includeLineNumbers=true|false");
        log.info("  --config.includeChapterTitles=true|false");
        log.info("");
        log.info("Examples:");
        log.info("  texto chunk manual_de.site");
        log.info("  texto chunk docs.site -p");
    }
}
