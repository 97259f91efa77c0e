/*
 * Command that deletes a site's generated files. After the help check and config overrides, the
 * site name from the site config selects the directories. The work directory is always removed.
 * The data directory is removed as well only when --all is given. Each removal goes through
 * deleteDir, and the worst status of the attempted deletions becomes the exit status.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CleanCommand extends BaseCommand {

    private static final Logger log = LogManager.getLogger(CleanCommand.class);

    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        // The null short name makes this a long-only option, so it is written as --all.
        options.addOption(null, "all", false, "Also delete persistent data directory (vector index, vocab)");
        return options;
    }

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {

        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        handleTextoConfig(cmd, args, config);

        SiteConfig siteConfig = loadSiteConfig(cmd, config);
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'texto clean -h' for help");
            return 2;
        }

        String siteName = siteConfig.getName();
        boolean all = cmd.hasOption("all");

        // The work directory is always deleted first; a failure there does not stop the data
        // directory from also being tried under --all.
        int result = deleteDir(getSiteTempDir(cmd, config, siteName), "work");
        if (all) {
            // Math.max keeps the worse status. If the work deletion returns 0 and the data
            // deletion returns 2, the command returns 2.
            result = Math.max(result, deleteDir(getSiteDataDir(cmd, config, siteName), "data"));
        }
        return result;
    }

    /**
     * Returns 0 when the directory is missing or was removed, and 2 when deletion failed.
     */
    private int deleteDir(String path, String label) {
        File dir = new File(path);
        // A directory that is already gone counts as success, so running clean twice does not
        // report an error.
        if (!dir.exists()) {
            log.info("Nothing to clean ({}): {}", label, path);
            return 0;
        }
        try {
            // FileUtils.deleteDirectory removes the directory with everything below it, not just
            // its top-level files.
            FileUtils.deleteDirectory(dir);
            log.info("Deleted {}: {}", label, path);
            return 0;
        } catch (IOException e) {
            log.error("Failed to delete {} directory {}: {}", label, path, e.getMessage());
            return 2;
        }
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto clean <site-file>");
    }

    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        log.info("texto clean - Delete ingestion work files for a site");
        log.info("");
        formatter.printHelp("texto clean [options] <site-file>", options);
        log.info("");
        log.info("By default deletes only the work directory (sources, texts, chunks, embeddings).");
        log.info("Use --all to also delete the data directory (vector index, vocab).");
        log.info("");
        log.info("Required:");
        log.info("  <site-file>    Site configuration file");
        log.info("");
        log.info("Optional:");
        log.info("  --all          Also delete persistent data directory");
        log.info("");
        log.info("Examples:");
        log.info("  texto clean files.site");
        log.info("  texto clean files.site --all");
    }
}
