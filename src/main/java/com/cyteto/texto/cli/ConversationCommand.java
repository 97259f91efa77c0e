/*
 * Interactive question-and-answer session over a site's vector collection. execute applies config
 * overrides and the optional -n context size, loads the site config, then runRepl builds a
 * Conversation. That object keeps the message history and answers each question with retrieved
 * context. The loop reads standard input, handles slash commands and the bare words quit, exit and
 * bye itself, and sends every other line to Conversation.ask. It prints the answer text and any
 * source list. Ending through a quit command or end of input closes the conversation and returns
 * 0.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.Answer;
import com.cyteto.texto.api.Conversation;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.llm.Message;
import com.cyteto.texto.site.SiteConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConversationCommand extends BaseCommand {

    private static final Logger log = LogManager.getLogger(ConversationCommand.class);

    @Override
    public Options createOptions() {
        Options options = super.createOptions();
        // The option takes a value, read below through getOptionValue("n").
        options.addOption("n", "context-size", true, "Number of context chunks to retrieve (default: 3)");
        return options;
    }

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {

        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        // -n is applied after the overrides here, so when both set the context window, the -n
        // value is the one that stays.
        handleTextoConfig(cmd, args, config);
        // -n sets the number of context chunks retrieved; without it the config's value stays.
        if (cmd.hasOption("n")) {
            config.setContextWindow(Integer.parseInt(cmd.getOptionValue("n")));
        }

        SiteConfig siteConfig = loadSiteConfig(cmd, config);
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'texto conversation -h' for help");
            return 2;
        }

        // verbose and denseOnly are fields set outside this class and are handed straight to the
        // Conversation.
        return runRepl(config, siteConfig, verbose, denseOnly);
    }

    /**
     * The Conversation owns the history, so /clear and /history go through it; this method keeps
     * no message list of its own.
     */
    private int runRepl(TextoConfig config, SiteConfig siteConfig, boolean verbose, boolean denseOnly) {
        Conversation conversation = new Conversation(config, siteConfig, verbose, denseOnly);

        log.info("Starting conversation with collection '" + config.getCollectionName(siteConfig) + "'");
        log.info("Type your questions. Commands: /quit, /clear, /help");
        log.info("========================================");
        log.info("");

        // A reader is created on each call and is used only by this loop.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        try {
            while (true) {
                System.out.print("You: ");
                System.out.flush();

                String input = reader.readLine();
                // End of input leaves the loop like /quit, so the conversation is still closed and
                // the status is 0.
                if (input == null) {
                    break;
                }

                input = input.trim();
                if (input.isEmpty()) {
                    continue;
                }

                if (input.startsWith("/")) {
                    // Commands are matched against the whole lowercased line, so arguments after a
                    // command make it unknown.
                    String command = input.toLowerCase();

                    if (command.equals("/quit") || command.equals("/exit") || command.equals("/q")) {
                        log.info("Goodbye!");
                        break;
                    } else if (command.equals("/clear") || command.equals("/reset")) {
                        conversation.clearHistory();
                        log.info("Conversation history cleared.");
                        log.info("");
                        continue;
                    } else if (command.equals("/help") || command.equals("/h") || command.equals("/?")) {
                        printReplHelp();
                        continue;
                    } else if (command.equals("/history")) {
                        printHistory(conversation);
                        continue;
                    } else {
                        log.info("Unknown command: " + input);
                        log.info("Type /help for available commands.");
                        log.info("");
                        continue;
                    }
                }

                String lower = input.toLowerCase();
                // These bare words end the session instead of being sent as a question.
                if (lower.equals("quit") || lower.equals("exit") || lower.equals("bye")) {
                    log.info("Goodbye!");
                    break;
                }

                try {
                    // The question goes to the Conversation, which keeps it and the answer for
                    // follow-up questions.
                    Answer answer = conversation.ask(input);

                    log.info("");
                    log.info("Assistant:");
                    log.info("----------------------------------------");
                    log.info(answer.getText());
                    log.info("----------------------------------------");

                    // The Sources block is printed only when the answer lists at least one source.
                    if (!answer.getSources().isEmpty()) {
                        log.info("");
                        log.info("Sources:");
                        for (String source : answer.getSources()) {
                            log.info("  - " + source);
                        }
                    }
                    log.info("");

                } catch (RuntimeException e) {
                    log.error("Error: " + e.getMessage());
                    log.info("");
                }
            }

            // Reached only through a break, after /quit, a bare quit word or end of input.
            conversation.close();
            return 0;

        } catch (IOException e) {
            // A failure reading standard input returns status 2 directly.
            printError("Error reading input: " + e.getMessage());
            return 2;
        }
    }

    private void printReplHelp() {
        log.info("");
        log.info("Available commands:");
        log.info("  /quit, /exit, /q  - Exit the chat");
        log.info("  /clear, /reset    - Clear chat history");
        log.info("  /history          - Show chat history");
        log.info("  /help, /h, /?     - Show this help");
        log.info("");
        log.info("Or just type your question to continue the conversation.");
        log.info("");
    }

    private void printHistory(Conversation conversation) {
        log.info("");
        if (conversation.getHistory().isEmpty()) {
            log.info("No conversation history yet.");
        } else {
            log.info("Conversation history:");
            log.info("----------------------------------------");
            for (Message msg : conversation.getHistory()) {
                // The role is printed through its toString form.
                String role = msg.getRole().toString();
                log.info("[" + role + "] " + msg.getContent());
                log.info("");
            }
            log.info("----------------------------------------");
        }
        log.info("");
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto conversation <site-file>");
    }

    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        log.info("texto conversation - Interactive conversation with RAG");
        log.info("");
        formatter.printHelp("texto conversation [options] <site-file>", options);
        log.info("");
        log.info("Start an interactive conversation using retrieved context from the vector database.");
        log.info("The LLM maintains conversation history for follow-up questions.");
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("Optional:");
        log.info("  -n, --context-size  Number of chunks to retrieve (default: 3)");
        log.info("  --dense-only        Use dense-only search (disable hybrid)");
        log.info("  -v, --verbose       Show retrieved context");
        log.info("");
        log.info("Examples:");
        log.info("  texto conversation manual_de.site");
        log.info("  texto conversation manual_de.site -n 5 -v");
    }
}
