/*
 * Implements the status command, which prints a report on the vector store named in the
 * configuration. execute chooses a report by database type. For jvector it walks the data
 * directory, treating each subdirectory as a site with a jvector folder of collection directories.
 * It reads each collection's metadata.json, payloads.jsonl and index.jvector to report vector
 * counts, vector size, index size and totals. For qdrant it prints only the server URL and where
 * to inspect it. Any other type gives exit code 2; both known types return 0, including when the
 * directory is missing or empty.
 */
package com.cyteto.texto.cli;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cyteto.texto.config.TextoConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Command to show vector database status and information.
 */
public class StatusCommand extends BaseCommand {

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {
        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        handleTextoConfig(cmd, args, config);

        // The database type is compared by exact, case-sensitive string, so only "jvector" and
        // "qdrant" are accepted.
        var dbType = config.getVectorDatabase();
        log.info("Vector Database Status");
        log.info("======================");
        log.info("");
        log.info("Database type: " + dbType);

        if ("jvector".equals(dbType)) {
            return showJVectorStatus(config);
        }
        else if ("qdrant".equals(dbType)) {
            return showQdrantStatus(config);
        }
        else {
            printError("Unknown vector database type: " + dbType);
            return 2;
        }
    }

    private int showJVectorStatus(TextoConfig config) {
        var dataDir = config.getDataDir();
        var sitesDir = new File(dataDir);

        log.info("Sites directory: " + sitesDir.getAbsolutePath());
        log.info("");

        if (!sitesDir.exists()) {
            log.info("Status: Sites directory does not exist (no sites yet)");
            return 0;
        }

        // listFiles returns null when the path cannot be listed as a directory, so null is treated
        // like an empty list; only subdirectories count as sites.
        var sites = sitesDir.listFiles(File::isDirectory);
        if (sites == null || sites.length == 0) {
            log.info("Status: No sites found");
            return 0;
        }

        log.info("Sites and Collections:");
        log.info("----------------------");

        // Totals accumulate over every site. The site count printed at the end is sites.length,
        // which also counts site directories that have no jvector collections.
        var totalVectors = 0;
        var totalCollections = 0;

        for (var siteDir : sites) {
            var jvectorDir = new File(siteDir, "jvector");
            if (jvectorDir.exists()) {
                var collections = jvectorDir.listFiles(File::isDirectory);
                if (collections != null && collections.length > 0) {
                    log.info("");
                    log.info("Site: " + siteDir.getName());
                    for (var collectionDir : collections) {
                        // The collection is counted before metadata.json is checked, so a
                        // collection directory without that file still adds to totalCollections
                        // but prints no details.
                        totalCollections++;
                        var collectionName = collectionDir.getName();
                        Path metadataPath = collectionDir.toPath().resolve("metadata.json");
                        Path payloadsPath = collectionDir.toPath().resolve("payloads.jsonl");
                        Path indexPath = collectionDir.toPath().resolve("index.jvector");

                        if (Files.exists(metadataPath)) {
                            try {
                                JsonObject metadata = JsonParser.parseString(Files.readString(metadataPath))
                                        .getAsJsonObject();
                                var vectorSize = metadata.get("vectorSize").getAsInt();
                                // The hybrid flag is optional in metadata.json and defaults to
                                // false when the key is absent.
                                var hybrid = metadata.has("hybrid") && metadata.get("hybrid").getAsBoolean();

                                // The vector count is the number of lines in payloads.jsonl, one
                                // payload per line; a missing file gives 0.
                                var vectorCount = 0;
                                if (Files.exists(payloadsPath)) {
                                    // try-with-resources closes the reader even if a read fails.
                                    // An IOException here goes to the catch below, which logs a
                                    // warning for this collection and moves on to the next.
                                    try (BufferedReader reader = Files.newBufferedReader(payloadsPath)) {
                                        while (reader.readLine() != null) {
                                            vectorCount++;
                                        }
                                    }
                                }
                                // The count is added only after parsing and counting have
                                // succeeded, so a collection that fails to read contributes
                                // nothing to totalVectors.
                                totalVectors += vectorCount;

                                var hasIndex = Files.exists(indexPath);
                                var indexSize = hasIndex ? Files.size(indexPath) : 0L;

                                log.info("");
                                log.info("    " + collectionName + (hybrid ? " (hybrid)" : ""));
                                log.info("      Vectors:      " + vectorCount);
                                log.info("      Vector size:  " + vectorSize);
                                // A collection without index.jvector shows "not built" instead of
                                // a size.
                                log.info("      Index:        " + (hasIndex ? formatSize(indexSize) : "not built"));
                                log.info("      Location:     " + collectionDir.getAbsolutePath());

                                // File sizes are read again only in verbose mode; metadata.json is
                                // known to exist here because of the check above.
                                if (verbose) {
                                    log.info("      Files:");
                                    log.info("        - metadata.json:  " + formatSize(Files.size(metadataPath)));
                                    if (Files.exists(payloadsPath)) {
                                        log.info("        - payloads.jsonl: " + formatSize(Files.size(payloadsPath)));
                                    }
                                    if (hasIndex) {
                                        log.info("        - index.jvector:  " + formatSize(indexSize));
                                    }
                                }
                            }
                            catch (IOException e) {
                                log.warn("    " + collectionName + ": Error reading collection - " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        log.info("");
        log.info("----------------------");
        log.info("Total: " + sites.length + " site(s), " + totalCollections + " collection(s), " + totalVectors + " vector(s)");

        return 0;
    }

    private int showQdrantStatus(TextoConfig config) {
        var qdrantUrl = config.getQdrantUrl();
        log.info("Qdrant URL: " + qdrantUrl);
        log.info("");
        log.info("Note: Use the Qdrant web UI or API to inspect collections:");
        log.info("  - Web UI: " + qdrantUrl + "/dashboard");
        log.info("  - API:    curl " + qdrantUrl + "/collections");
        return 0;
    }

    /**
     * Picks the largest unit whose threshold the value reaches and prints one decimal. For
     * example, 512 gives "512 B", 1536 gives 1536 / 1024.0 = 1.5, "1.5 KB", and 3145728 gives "3.0
     * MB". The GB threshold 1024 * 1024 * 1024 still fits in int arithmetic.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
        else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    @Override
    protected void printHelp(Options options) {
        var formatter = new HelpFormatter();
        log.info("texto status - Show vector database status");
        log.info("");
        formatter.printHelp("texto status [options]", options);
        log.info("");
        log.info("Shows information about the configured vector database:");
        log.info("  - Database type and location");
        log.info("  - List of collections");
        log.info("  - Number of vectors per collection");
        log.info("  - File sizes (with -v flag)");
        log.info("");
        log.info("Examples:");
        log.info("  texto status");
        log.info("  texto status -v");
    }
}
