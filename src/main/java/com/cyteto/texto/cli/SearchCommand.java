/*
 * Implements the search command. execute turns the command line into a query string, a result
 * limit and hybrid and text flags. perform opens a Search for the site's collection, runs either a
 * hybrid or a dense query, closes the Search and logs each result with its scores and metadata.
 * The six-argument perform is a convenience overload that always shows text. Hybrid mode is the
 * default and is turned off by --dense-only. Exit code 0 covers both a result list and an empty
 * result; 2 means a missing site or query, or an IOException during the search.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.Search;
import com.cyteto.texto.api.SearchResult;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to search vector database.
 */
public class SearchCommand extends BaseCommand {
    private static final Logger log = LogManager.getLogger(SearchCommand.class);

    @Override
    public Options createOptions() {
        var options = super.createOptions();
        // -n defaults to 5 when absent; the same limit is later used to describe the sparse
        // candidate pool as limit * 3.
        options.addOption("n", "limit", true, "Number of results to return (default: 5)");
        // --no-text takes no argument and hides only the Text line of each result; scores and
        // metadata still print.
        options.addOption(null, "no-text", false, "Do not show text content in results");
        return options;
    }

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {
        if (handleHelp(cmd, createOptions()))
            return 0;
        handleTextoConfig(cmd, args, config);
        var siteConfig = loadSiteConfig(cmd, config);
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'texto search -h' for help");
            return 2;
        }
        var remainingArgs = getRemainingArgs(cmd);
        if (remainingArgs.length == 0) {
            printError("Query is required");
            log.error("");
            printUsageLine();
            log.error("Use 'texto search -h' for help");
            return 2;
        }
        var query = String.join(" ", remainingArgs);
        // The option value is parsed as given: -n 10 gives limit 10, and without -n the default
        // string "5" is parsed to 5.
        var limit = Integer.parseInt(cmd.getOptionValue("n", "5"));
        var hybridMode = !cmd.hasOption("dense-only"); // Default to hybrid
        var showText = !cmd.hasOption("no-text"); // Default to showing text
        return perform(config, siteConfig, query, limit, hybridMode, verbose, showText);
    }

    /**
     * Perform search programmatically (without CLI).
     *
     * @param config      TextoConfig
     * @param siteConfig  Site configuration
     * @param query       Search query
     * @param limit       Number of results
     * @param hybridMode  Use hybrid search
     * @param verbose     Verbose output
     * @return exit code (0 = success, 2 = error)
     */
    public int perform(TextoConfig config, SiteConfig siteConfig, String query, int limit, boolean hybridMode,
                      boolean verbose) {
        // Delegates with showText set to true, so callers of this overload always see chunk text.
        return perform(config, siteConfig, query, limit, hybridMode, verbose, true);
    }

    /**
     * Perform search programmatically (without CLI).
     *
     * @param config      TextoConfig
     * @param siteConfig  Site configuration
     * @param query       Search query
     * @param limit       Number of results
     * @param hybridMode  Use hybrid search
     * @param verbose     Verbose output
     * @param showText    Show text content in results
     * @return exit code (0 = success, 2 = error)
     */
    public int perform(TextoConfig config, SiteConfig siteConfig, String query, int limit, boolean hybridMode,
                      boolean verbose, boolean showText) {
        try {
            // Create search and perform query
            log.info("Searching for: \"" + query + "\"");
            // The collection name is derived from both the global and the site configuration. It
            // is logged before the query, so it appears even if the search then fails.
            log.info("Collection: " + config.getCollectionName(siteConfig));
            log.info("Mode: " + (hybridMode ? "Hybrid (dense + sparse vectors)" : "Dense only"));
            log.info("");

            var search = new Search(config, siteConfig)
                .setVerbose(verbose);
            List<SearchResult> results;

            try {
                if (hybridMode) {
                    results = search.queryHybrid(query, limit);
                }
                else {
                    results = search.query(query, limit);
                }
            }
            finally {
                // The Search is closed before any result is printed, and also when the query
                // fails, so the output below uses only the returned list.
                search.close();
            }

            // Display results
            if (results.isEmpty()) {
                log.info("No results found.");
            }
            else {
                log.info("Found " + results.size() + " results:");
                log.info("");

                // i is a 1-based display counter; results are printed in the order the Search
                // returned them.
                var i = 1;
                for (var result : results) {
                    log.info("Result " + i + ":");
                    log.info("  Score: " + String.format("%.4f", result.getScore()));
                    // Dense and sparse component scores are optional and print only when the
                    // result carries them, so one loop handles both hybrid and dense-only results.
                    if (result.getDenseScore() != null) {
                        log.info("  Score (dense):  " + String.format("%.4f", result.getDenseScore()));
                    }
                    if (result.getSparseScore() != null) {
                        log.info("  Score (sparse): " + String.format("%.4f", result.getSparseScore()));
                    }
                    else if (result.getDenseScore() != null) {
                        log.info("  Score (sparse): -      (not in top " + (limit * 3) + " sparse results)");
                    }
                    if (result.getDocumentName() != null) {
                        log.info("  Document: " + result.getDocumentName());
                    }
                    if (result.getSourceUrl() != null) {
                        log.info("  Source: " + result.getSourceUrl());
                    }
                    if (result.getChunkId() != null) {
                        log.info("  Chunk ID: " + result.getChunkId());
                    }
                    // Text is printed only when it is present and --no-text was not given.
                    if (showText && result.getText() != null) {
                        log.info("  Text: " + result.getText());
                    }
                    // Chapter title and line number appear only in verbose mode, and each only
                    // when present.
                    if (verbose) {
                        if (result.getChapterTitle() != null) {
                            log.info("  Chapter: " + result.getChapterTitle());
                        }
                        if (result.getLineNumber() != null) {
                            log.info("  Line: " + result.getLineNumber());
                        }
                    }
                    log.info("");
                    i++;
                }
            }
            return 0;
        }
        catch (IOException e) {
            printError("searching: " + e.getMessage());
            return 2;
        }
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto search <site-file> <query>");
    }

    @Override
    protected void printHelp(Options options) {
        var formatter = new HelpFormatter();
        log.info("texto search - Search the vector database");
        log.info("");
        formatter.printHelp("texto search [options] <site-file> <query>", options);
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("  <query>           Search query text");
        log.info("");
        log.info("Optional:");
        log.info("  -n, --limit       Number of results (default: 5)");
        log.info("  --dense-only      Use dense-only search (disable hybrid)");
        log.info("  --no-text         Do not show text content in results");
        log.info("  -v, --verbose     Show detailed output including dense and sparse score decomposition");
        log.info("");
        log.info("Note: Hybrid search (dense + sparse/BM25 vectors) is used by default if a vocab file exists.");
        log.info("");
        log.info("Examples:");
        log.info("  texto search manual_de.site \"machine learning\"");
        log.info("  texto search docs.site \"what is AI?\" -n 10");
        log.info("  texto search uruguay.site \"river\" --dense-only");
    }
}
