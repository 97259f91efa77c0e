/*
 * Implements the text command, which starts a text extraction run for one site. execute loads the
 * site configuration, locates the site's temporary directory from its name and picks the sources
 * list file. It passes both to perform, which delegates entirely to TextExtraction.extract and
 * returns that result as the exit code. A missing site configuration ends with exit code 2 before
 * any extraction starts.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.TextExtraction;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to extract text from documents.
 */
public class TextCommand extends BaseCommand {
    private static final Logger log = LogManager.getLogger(TextCommand.class);

    @Override
    public Options createOptions() {
        // Adds nothing to the base options; extraction settings are given as the --config
        // overrides shown in the help text.
        return super.createOptions();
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
            log.error("Use 'texto text -h' for help");
            return 2;
        }

        var siteName = siteConfig.getName();
        // The site name is passed in to locate this site's own temporary directory, which holds
        // both the default sources list and the extraction output.
        var tempDir = getSiteTempDir(cmd, config, siteName);
        // Without -s the sources list is read from sources.txt inside that directory, for example
        // <tempDir>/sources.txt.
        var sourcesFile = cmd.getOptionValue("s", tempDir + "/sources.txt");
        return perform(config, tempDir, sourcesFile, verbose);
    }

    /**
     * Perform text extraction programmatically (without CLI).
     *
     * @param config      TextoConfig
     * @param tempDir     Temporary directory for output
     * @param sourcesFile Input sources file
     * @param verbose     Verbose output
     * @return exit code (0 = success, 2 = error)
     */
    public int perform(TextoConfig config, String tempDir, String sourcesFile, boolean verbose) {
        // The exit code is whatever extract returns; the trailing null is passed through
        // unchanged.
        return TextExtraction.extract(config, tempDir, sourcesFile, verbose, null);
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto text <site-file>");
    }

    @Override
    protected void printHelp(Options options) {
        var formatter = new HelpFormatter();
        log.info("texto text - Extract text from documents");
        log.info("");
        formatter.printHelp("texto text [options] <site-file>", options);
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("Options:");
        log.info("  -v, --verbose      Show detailed output");
        log.info("");
        log.info("TextoConfig overrides:");
        log.info("  --config.normalizeWhitespace=true|false");
        log.info("  --config.removeControlChars=true|false");
        log.info("  --config.convertTablesToText=true|false");
        log.info("");
        log.info("Supported formats:");
        log.info("  - HTML (html, htm)");
        log.info("  - PDF (pdf)");
        log.info("  - Microsoft Word (docx)");
        log.info("  - OpenDocument Text (odt)");
        log.info("  - Microsoft Excel (xlsx)");
        log.info("  - Source Code (java, js, py, sh, bat, cpp, go, rs, etc.)");
        log.info("  - Text Files (txt, md)");
        log.info("");
        log.info("Examples:");
        log.info("  texto text manual_de.site");
        log.info("  texto text docs.site -v");
    }
}
