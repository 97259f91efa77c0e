/*
 * Shared base for CLI subcommands, providing option definitions, argument parsing, help handling,
 * config overrides, messages prefixed with the command name, exit-code rules, directory lookups
 * and site-file loading. The verbose and denseOnly fields stay false until parseArguments runs,
 * and later calls such as handleTextoConfig read them. Command-line --config.<key>=<value> pairs
 * bypass the option parser and are applied to the config by handleTextoConfig. Site loading logs
 * each failure itself and returns null, so callers only need to check for null.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.config.ConfigLoader;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.pack.TextoPackLoader;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.site.SiteConfigException;
import com.cyteto.texto.site.SiteConfigLoader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseCommand {

    /**
     * One logger named after BaseCommand serves every subclass, so all commands log under that
     * name.
     */
    protected static final Logger log = LogManager.getLogger(BaseCommand.class);

    /**
     * Both stay false until parseArguments reads the parsed line.
     */
    protected boolean verbose = false;
    protected boolean denseOnly = false;

    public abstract int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException;

    /**
     * Options every command accepts; -w and -d take a value, and the rest are flags.
     */
    public Options createOptions() {
        Options options = new Options();
        options.addOption("h", "help", false, "Show help");
        options.addOption("v", "verbose", false, "Show configuration settings");
        options.addOption(null, "dense-only", false, "Use dense-only search (disable hybrid)");
        options.addOption("w", "tempdir", true, "Temp directory for ingestion files (default: target)");
        options.addOption("d", "datadir", true, "Data directory for persistent files (default: data)");
        options.addOption(null, "debug", false, "Wait for debugger to attach");
        return options;
    }

    protected abstract void printHelp(Options options);

    protected CommandLine parseArguments(String[] args, Options options) throws ParseException {
        CommandLineParser parser = new DefaultParser();

        try {
            // --config.<key>=<value> arguments are not options; handleTextoConfig reads them from args.
            String[] optionArgs = Arrays.stream(args).filter(arg -> !arg.startsWith("--config.")).toArray(String[]::new);
            CommandLine commandLine = parser.parse(options, optionArgs);
            verbose = commandLine.hasOption("v");
            denseOnly = commandLine.hasOption("dense-only");
            return commandLine;
        } catch (ParseException e) {
            // When parsing fails but -h or --help is present, help is printed and the JVM exits
            // with status 0, so help still works alongside invalid arguments.
            for (String arg : args) {
                if (arg.equals("-h") || arg.equals("--help")) {
                    printHelp(options);
                    System.exit(0);
                }
            }
            throw e;
        }
    }

    protected boolean handleHelp(CommandLine cmd, Options options) {
        if (cmd.hasOption("h")) {
            printHelp(options);
            return true;
        }
        return false;
    }

    protected void handleTextoConfig(CommandLine cmd, String[] args, TextoConfig config) {
        // Each --config.<key>=<value> is applied as that key of config.properties would be.
        Properties overrides = new Properties();
        for (String arg : args) {
            if (arg.startsWith("--config.")) {
                // Split at the first '=' only, so --config.foo=a=b sets foo to "a=b"; an argument
                // with no '=' sets its key to an empty string.
                String[] keyValue = arg.substring("--config.".length()).split("=", 2);
                // Two dotted server keys are renamed to the flat property names; every other key
                // passes through unchanged.
                String key = switch (keyValue[0]) {
                    case "embeddingServer.url" -> "embeddingUrl";
                    case "embeddingServer.model" -> "embeddingModel";
                    default -> keyValue[0];
                };
                // A repeated key keeps its last value, because setProperty replaces the earlier
                // one.
                overrides.setProperty(key, keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        ConfigLoader.applyProperties(overrides, config);
        // Printed after the overrides are applied, so the output shows the effective settings.
        if (verbose) {
            config.printTextoConfig();
        }
    }

    protected String getCommandName() {
        String className = this.getClass().getSimpleName();
        if (className.endsWith("Command")) {
            // Drops the 7-letter Command suffix, so AgentConversationCommand gives
            // "agentconversation".
            className = className.substring(0, className.length() - 7);
        }
        return className.toLowerCase();
    }

    protected void printUsageLine() {
        log.error("Usage: texto {} [options] <inputs>", getCommandName());
    }

    protected void printError(String message) {
        log.error("{} - Error: {}", getCommandName(), message);
    }

    protected void printErrorWithHint(String message, String commandName) {
        log.error("{} - Error: {}", getCommandName(), message);
        log.error("Use 'texto {} -h' for help", commandName);
    }

    protected void printWarning(String message) {
        log.warn("{} - Warning: {}", getCommandName(), message);
    }

    protected void printSummary(int successCount, int failureCount) {
        log.info("\nSummary: {} succeeded, {} failed", successCount, failureCount);
    }

    /**
     * Returns 0 when nothing failed, including when there were zero items; 1 for a mix; 2 when
     * everything failed. For example, (3, 1) gives 1, (0, 2) gives 2 and (0, 0) gives 0.
     */
    protected int calculateExitCode(int successCount, int failureCount) {
        if (failureCount > 0 && successCount > 0) {
            return 1;
        } else if (failureCount > 0) {
            return 2;
        }
        return 0;
    }

    protected boolean validateRequiredArgs(CommandLine cmd, String[] requiredOptions) {
        for (String opt : requiredOptions) {
            // Reports only the first missing option and stops there.
            if (!cmd.hasOption(opt)) {
                printError("Missing required option: -" + opt);
                return false;
            }
        }
        return true;
    }

    protected boolean validateInputs(String[] inputs) {
        if (inputs == null || inputs.length == 0) {
            printError("No input specified");
            return false;
        }
        return true;
    }

    protected String getTempDir(CommandLine cmd, TextoConfig config) {
        // The -w value takes precedence over the configured temp directory.
        return cmd.getOptionValue("w", config.getTempDir());
    }

    protected String getDataDir(CommandLine cmd, TextoConfig config) {
        return cmd.getOptionValue("d", config.getDataDir());
    }

    protected String getSiteTempDir(CommandLine cmd, TextoConfig config, String siteName) {
        String baseDir = cmd.getOptionValue("w", config.getTempDir());
        // The site name is appended after a '/'; for example, base target and site docs give
        // target/docs.
        return baseDir + "/" + siteName;
    }

    protected String getSiteDataDir(CommandLine cmd, TextoConfig config, String siteName) {
        String baseDir = cmd.getOptionValue("d", config.getDataDir());
        return baseDir + "/" + siteName;
    }

    /**
     * Loads the site named by the first positional argument, using the pack loader or the plain
     * site loader as TextoPackLoader.isTextoFile decides. Every failure is logged with its cause
     * and turns into null.
     */
    protected SiteConfig loadSiteConfig(CommandLine cmd, TextoConfig config) {
        String[] args = cmd.getArgs();
        if (args == null || args.length == 0) {
            printError("Site file is required as first argument");
            return null;
        }

        String siteFilePath = args[0];
        File siteFile = new File(siteFilePath);
        // Existence is checked before either loader runs, so a wrong path gets its own message.
        if (!siteFile.exists()) {
            printError("Site file not found: " + siteFilePath);
            return null;
        }

        if (TextoPackLoader.isTextoFile(siteFilePath)) {
            try {
                return TextoPackLoader.load(siteFile, config);
            } catch (IOException e) {
                printError("Failed to read .texto file: " + e.getMessage());
                return null;
            } catch (SiteConfigException e) {
                printError("Invalid site config in .texto file: " + e.getMessage());
                return null;
            }
        } else {
            try {
                return SiteConfigLoader.loadSite(siteFile);
            } catch (IOException e) {
                printError("Failed to read .site file: " + e.getMessage());
                return null;
            } catch (SiteConfigException e) {
                printError("Invalid site configuration: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Positional arguments after the site file; empty when there is at most one. For example,
     * [a.site, x, y] gives [x, y].
     */
    protected String[] getRemainingArgs(CommandLine cmd) {
        String[] args = cmd.getArgs();
        if (args == null || args.length <= 1) {
            return new String[0];
        }
        String[] remaining = new String[args.length - 1];
        System.arraycopy(args, 1, remaining, 0, args.length - 1);
        return remaining;
    }
}
