/*
 * Implements the vocab command, which builds vocabulary and IDF statistics for hybrid search from
 * a site's chunk file. execute loads the site configuration and resolves the site's temporary and
 * data directories from its name. It then reads the chunk file name, vocabulary cap, stopword
 * language and pretty-print flag from the command line. perform hands all of these to
 * VocabularyBuilding.build, whose result becomes the exit code. The chunks are read from the
 * temporary directory, and the data directory is passed along to build.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.VocabularyBuilding;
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
 * Command to build vocabulary and IDF statistics.
 */
public class VocabCommand extends BaseCommand {
    private static final Logger log = LogManager.getLogger(VocabCommand.class);

    @Override
    public Options createOptions() {
        var options = super.createOptions();
        options.addOption(null, "chunks", true, "Input chunks JSONL file (default: target/chunks.jsonl)");
        options.addOption(null, "max-vocab", true, "Maximum vocabulary size (default: 100000)");
        options.addOption(null, "language", true, "Language for stopwords: en, de, none (default: en)");
        options.addOption("p", "pretty", false, "Pretty print JSON output");
        return options;
    }

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {
        if (handleHelp(cmd, createOptions()))
            return 0;

        handleTextoConfig(cmd, args, config);

        SiteConfig siteConfig = loadSiteConfig(cmd, config);
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'texto vocab -h' for help");
            return 2;
        }

        var siteName = siteConfig.getName();
        var tempDir = getSiteTempDir(cmd, config, siteName);
        var dataDir = getSiteDataDir(cmd, config, siteName);

        // The chunk file name is always resolved inside the site's temporary directory, even when
        // given with --chunks: --chunks my.jsonl reads <tempDir>/my.jsonl.
        var chunks = "chunks.jsonl";
        if (cmd.hasOption("chunks"))
            chunks = cmd.getOptionValue("chunks");

        var inputFile = new File(tempDir + "/" + chunks);
        // Without --max-vocab the cap is 100000.
        var maxVocab = Integer.parseInt(cmd.getOptionValue("max-vocab", "100000"));
        // When --language is absent, the stopword language falls back to the configured language
        // rather than a fixed value.
        var language = cmd.getOptionValue("language", config.getLanguage());
        var pretty = cmd.hasOption("p");
        return perform(dataDir, inputFile, maxVocab, language, verbose, pretty);
    }

    /**
     * Perform vocabulary building programmatically (without CLI).
     *
     * @param dataDir   Site data directory
     * @param inputFile Input chunks file
     * @param maxVocab Maximum vocabulary size
     * @param language Language for stopword filtering
     * @param verbose  Verbose output
     * @param pretty   Pretty print JSON
     * @return exit code (0 = success, 2 = error)
     */
    public int perform(String dataDir, File inputFile, int maxVocab, String language,
                      boolean verbose, boolean pretty) {
        // build's return value is used directly as the exit code; the trailing null is passed
        // through unchanged.
        return VocabularyBuilding.build(dataDir, inputFile, maxVocab, language, verbose, pretty, null);
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto vocab <site-file>");
    }

    @Override
    protected void printHelp(Options options) {
        var formatter = new HelpFormatter();
        log.info("texto vocab - Build vocabulary and IDF statistics");
        log.info("");
        formatter.printHelp("texto vocab [options] <site-file>", options);
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("First pass of hybrid search: compute vocabulary and IDF from corpus");
        log.info("");
        log.info("Examples:");
        log.info("  texto vocab manual_de.site");
        log.info("  texto vocab docs.site --language de");
    }
}
