/*
 * Command that finds the resources a site configuration points to, such as pages under an HTTP
 * base URL or files in directories. execute checks for help, applies config overrides, loads the
 * site config and works out the site's temp directory. It then passes that directory, the site
 * config and the verbose and progress flags to perform. perform calls Discovering.discover and
 * returns its status as the exit code.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.Discovering;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiscoverCommand extends BaseCommand {

    private static final Logger log = LogManager.getLogger(DiscoverCommand.class);

    /**
     * Set from -p during execute and also passed to perform as an argument.
     */
    private boolean progress = false;

    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        options.addOption("p", "progress", false, "Show progress (discovered/skipped counts)");
        return options;
    }

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd)
            throws ParseException {

        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        // Overrides are applied before the site config is loaded, so later lookups of config
        // values already see them.
        handleTextoConfig(cmd, args, config);

        SiteConfig siteConfig = loadSiteConfig(cmd, config);
        // A missing or invalid site file gives the usage line and status 2.
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'texto discover -h' for help");
            return 2;
        }

        String siteName = siteConfig.getName();
        // The temp directory is derived from the site name, giving each site its own work area for
        // the discovery output.
        String tempDir = getSiteTempDir(cmd, config, siteName);

        this.progress = cmd.hasOption("p");

        return perform(tempDir, siteConfig, verbose, progress);

    }

    /**
     * Public and free of command-line parsing, so other code can run discovery directly with a
     * temp directory and a loaded site config.
     */
    public int perform(String tempDir, SiteConfig siteConfig, boolean verbose, boolean progress) {
        // The last argument is passed as null, and the status from Discovering.discover becomes
        // the exit code.
        return Discovering.discover(tempDir, siteConfig, verbose, progress, null);
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto discover <site-file>");
    }

    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        log.info("texto discover - Discover related resources from a site configuration");
        log.info("");
        formatter.printHelp("texto discover [options] <site-file>", options);
        log.info("");
        log.info("Discover all related resources defined in a site configuration file:");
        log.info("  - HTTP sources: Crawls all pages under the same base URL");
        log.info("  - File sources: Finds files in directories");
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("Optional:");
        log.info("  -p, --progress    Show progress (crawled/discovered/skipped counts)");
        log.info("  -v, --verbose     Show detailed output");
        log.info("");
        log.info("Output is written to: tempDir/<site-name>/sources.txt");
        log.info("");
        log.info("Examples:");
        log.info("  texto discover manual_de.site");
        log.info("  texto discover docs.site -p");
    }
}
