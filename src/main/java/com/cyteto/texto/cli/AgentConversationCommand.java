/*
 * Runs an interactive console conversation with an AgentConversation built from the config and a
 * site file given on the command line. execute handles help, applies config overrides and loads
 * the site, then hands off to runRepl, which reads one line at a time from standard input. Lines
 * starting with a slash are local commands; other lines, apart from the quit words, are sent to
 * the agent, and its reasoning, answer and sources are logged. Returns 0 on a normal end and 2
 * when no site loads or input cannot be read.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.api.AgentAnswer;
import com.cyteto.texto.api.AgentConversation;
import com.cyteto.texto.api.ToolContext;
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

public class AgentConversationCommand extends BaseCommand {

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd) throws ParseException {
        // Help returns before any config is touched, so -h works without a site file.
        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        handleTextoConfig(cmd, args, config);

        // loadSiteConfig has already logged the specific cause when it returns null; this adds the
        // usage line and a hint.
        SiteConfig siteConfig = loadSiteConfig(cmd, config);
        if (siteConfig == null) {
            log.error("");
            printUsageLine();
            log.error("Use 'texto agent -h' for help");
            return 2;
        }

        // verbose and denseOnly are the inherited flags that parseArguments sets.
        return runRepl(config, siteConfig, verbose, denseOnly);
    }

    private int runRepl(TextoConfig config, SiteConfig siteConfig, boolean verbose, boolean denseOnly) {
        AgentConversation agent = new AgentConversation(config, siteConfig, verbose, denseOnly);

        log.info("Starting agent conversation with collection '" + config.getCollectionName(siteConfig) + "'");
        log.info("Type your questions or /help for available commands.");
        log.info("========================================");
        log.info("");

        // Left open; closing this reader would also close System.in.
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        try {
            while (true) {
                // The prompt goes to stdout without a newline and is flushed so it shows before
                // readLine blocks.
                System.out.print("You: ");
                System.out.flush();

                String input = reader.readLine();
                // null means end of input and ends the session the same way /quit does.
                if (input == null) {
                    break;
                }

                input = input.trim();
                if (input.isEmpty()) {
                    continue;
                }

                if (input.startsWith("/")) {
                    // Lower-cased so /QUIT and /quit match alike; the echo for an unknown command
                    // keeps the original casing.
                    String command = input.toLowerCase();
                    if (command.equals("/quit") || command.equals("/exit") || command.equals("/q")) {
                        log.info("Goodbye!");
                        break;
                    } else if (command.equals("/clear") || command.equals("/reset")) {
                        agent.clearHistory();
                        log.info("Conversation history cleared.");
                        log.info("");
                        continue;
                    } else if (command.equals("/help") || command.equals("/h") || command.equals("/?")) {
                        printReplHelp();
                        continue;
                    } else if (command.equals("/history")) {
                        printHistory(agent);
                        continue;
                    } else {
                        log.info("Unknown command: " + input);
                        log.info("Type /help for available commands.");
                        log.info("");
                        continue;
                    }
                }

                String lower = input.toLowerCase();
                // Bare quit words also end the session, so they are never sent to the agent as
                // questions.
                if (lower.equals("quit") || lower.equals("exit") || lower.equals("bye")) {
                    log.info("Goodbye!");
                    break;
                }

                try {
                    // A new ToolContext per question; the conversation history lives in the agent,
                    // which /clear resets.
                    AgentAnswer answer = agent.ask(input, new ToolContext());

                    if (answer.getThinking() != null && !answer.getThinking().isEmpty()) {
                        // Each line of the reasoning gets its own '~~ ' prefix, for both \n and
                        // \r\n line endings.
                        for (String line : answer.getThinking().split("\\r?\\n")) {
                            log.info("~~ " + line);
                        }
                        log.info("");
                    }

                    log.info("Assistant:");
                    log.info("----------------------------------------");
                    log.info(answer.getText());
                    log.info("----------------------------------------");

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

            agent.close();
            return 0;

        } catch (IOException e) {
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
        log.info("The agent will show its reasoning prefixed with '~~ '.");
        log.info("");
    }

    /**
     * Prints each stored message as its role followed by its content.
     */
    private void printHistory(AgentConversation agent) {
        log.info("");
        if (agent.getHistory().isEmpty()) {
            log.info("No conversation history yet.");
        } else {
            log.info("Conversation history:");
            log.info("----------------------------------------");
            for (Message msg : agent.getHistory()) {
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
        log.error("Usage: texto agent <site-file>");
    }

    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        log.info("texto agent - Agent-based interactive conversation with RAG");
        log.info("");
        formatter.printHelp("texto agent [options] <site-file>", options);
        log.info("");
        log.info("Start an interactive conversation using an agent that plans the best strategy");
        log.info("for each question (direct answer, RAG search, iterative search, clarification).");
        log.info("The planner's reasoning is shown prefixed with '~~ '.");
        log.info("");
        log.info("Required:");
        log.info("  <site-file>       Site configuration file");
        log.info("");
        log.info("Optional:");
        log.info("  --dense-only        Use dense-only search (disable hybrid)");
        log.info("  -v, --verbose       Show retrieved context and agent decisions");
        log.info("");
        log.info("Examples:");
        log.info("  texto agent manual_de.site");
        log.info("  texto agent manual_de.site -v");
    }
}
