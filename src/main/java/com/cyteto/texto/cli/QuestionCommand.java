/*
 * Implements the ask command. execute validates the command line, loads the site configuration,
 * joins the remaining arguments into one question and hands it to perform. perform runs a Question
 * with the inherited verbose and denseOnly flags, then logs the answer text followed by its
 * sources. The -n value is written after handleTextoConfig runs, so it is the last value set for
 * the context window before perform. Exit code 0 means help was shown or an answer was printed; 2
 * means a missing site, a missing question or a runtime failure while answering.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.Answer;
import com.cyteto.texto.api.Question;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.site.SiteConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to ask questions using RAG (context retrieval + LLM).
 */
public class QuestionCommand extends BaseCommand {
    private static final Logger log = LogManager.getLogger(QuestionCommand.class);

    @Override
    public Options createOptions() {
        var options = super.createOptions();
        // -n takes a value; the help text states 3 as the default, but this command changes the
        // context window only when the option is present.
        options.addOption("n", "context-size", true, "Number of context chunks to retrieve (default: 3)");
        return options;
    }

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {
        if (handleHelp(cmd, createOptions()))
            return 0;
        handleTextoConfig(cmd, args, config);
        // -n sets the number of context chunks retrieved; without it the config's value stays.
        if (cmd.hasOption("n"))
            config.setContextWindow(Integer.parseInt(cmd.getOptionValue("n")));
        var siteConfig = loadSiteConfig(cmd, config);
        // A null site configuration ends the command with exit code 2 after printing the usage
        // hints.
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'texto ask -h' for help");
            return 2;
        }
        var remainingArgs = getRemainingArgs(cmd);
        if (remainingArgs.length == 0) {
            printError("Question is required");
            log.error("");
            printUsageLine();
            log.error("Use 'texto ask -h' for help");
            return 2;
        }
        // The remaining arguments are joined with single spaces, so unquoted words such as What is
        // AI become the single question "What is AI".
        var question = String.join(" ", remainingArgs);
        return perform(config, siteConfig, question, verbose, denseOnly);
    }

    /**
     * Perform question answering programmatically.
     *
     * @param config        TextoConfig
     * @param siteConfig    Site configuration
     * @param question      Question text
     * @param verbose       Verbose output
     * @param denseOnly     Use dense-only search
     * @return exit code (0 = success, 2 = error)
     */
    public int perform(TextoConfig config, SiteConfig siteConfig, String question,
                      boolean verbose, boolean denseOnly) {
        // Only RuntimeException is caught: a failure inside Question.perform becomes an error
        // message and exit code 2 instead of propagating to the caller.
        try {
            var qa = new Question();
            var answer = qa.perform(config, siteConfig, question, verbose, denseOnly);

            log.info("Answer:");
            log.info("========================================");
            log.info(answer.getText());
            log.info("========================================");

            // The Sources block is printed only when the answer lists at least one source, each as
            // an indented dash line.
            if (!answer.getSources().isEmpty()) {
                log.info("");
                log.info("Sources:");
                for (var source : answer.getSources()) {
                    log.info("  - " + source);
                }
            }

            return 0;
        }
        catch (RuntimeException e) {
            printError(e.getMessage());
            return 2;
        }
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto ask <site-file> <question>");
    }

    @Override
    protected void printHelp(Options options) {
        var formatter = new HelpFormatter();
        log.info("texto ask - Ask questions using RAG");
        log.info("");
        formatter.printHelp("texto ask [options] <site-file> <question>", options);
        log.info("");
        log.info("Ask questions to LLM using retrieved context from the vector database");
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("  <question>        Your question or prompt");
        log.info("");
        log.info("Optional:");
        log.info("  -n, --context-size  Number of chunks to retrieve (default: 3)");
        log.info("  --dense-only      Use dense-only search (disable hybrid)");
        log.info("  -v, --verbose       Show retrieved context");
        log.info("");
        log.info("Examples:");
        log.info("  texto ask manual_de.site \"What is machine learning?\"");
        log.info("  texto ask docs.site \"Explain the concept\" -n 5 -v");
    }
}
