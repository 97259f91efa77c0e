/*
 * Runs an interactive console chat against one LLM server described by a .llmserver file, so a
 * provider connection can be tried without a site or vector database. execute picks the file from
 * the first positional argument or from a numbered menu over the llmserver directory. It then
 * loops: load the config, print connection details, build a client and run the chat loop. When the
 * loop returns CHANGE_SERVER, the menu is shown again and a new client is built. One message
 * history list is created in execute and passed to every chat loop, so it carries across server
 * switches. One reader over standard input is shared by the menu and the chat loop.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.llm.Message;
import com.cyteto.texto.llmclient.ChatResponse;
import com.cyteto.texto.llmclient.LlmClient;
import com.cyteto.texto.llmclient.LlmClientConfig;
import com.cyteto.texto.llmclient.LlmClientConfigLoader;
import com.cyteto.texto.llmclient.LlmClientFactory;
import com.cyteto.texto.llmclient.LlmProvider;
import com.cyteto.texto.site.SiteConfigException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ChatCommand extends BaseCommand {

    /**
     * Relative path, so it resolves against the working directory the command is started from.
     */
    private static final String DEFAULT_LLMSERVER_DIR = "llmserver";

    /**
     * Tells execute whether to end the session or go back to the server menu.
     */
    private enum ReplResult { QUIT, CHANGE_SERVER }

    /**
     * selectServer and runRepl both read through this one buffered reader. Lines already pulled
     * into its buffer while the menu was showing are therefore still there for the chat loop,
     * which a second reader over System.in would not see.
     */
    private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

    @Override
    public int execute(String[] args, TextoConfig config, CommandLine cmd)
            throws ParseException {

        // A help request prints usage and exits with status 0 before any file is looked at.
        if (handleHelp(cmd, createOptions())) {
            return 0;
        }

        File configFile;
        // Only the first positional argument is used; any further ones are ignored.
        String[] positional = cmd.getArgs();
        if (positional != null && positional.length > 0) {
            configFile = new File(positional[0]);
            // Only existence is checked here; a path that cannot be parsed fails later in the
            // loader with status 2.
            if (!configFile.exists()) {
                printError("Config file not found: " + positional[0]);
                return 2;
            }
        } else {
            // At startup a null result ends with status 2, whether it came from a missing
            // directory, a read error or the user quitting the menu.
            configFile = selectServer();
            if (configFile == null) {
                return 2;
            }
        }

        // Created once, outside the server loop, so a /server switch keeps the earlier turns and
        // the next model sees them.
        List<Message> history = new ArrayList<>();

        while (true) {
            LlmClientConfig llmConfig;
            try {
                // The config is read again on every pass, including after a switch. If the newly
                // chosen file fails to load, the whole session ends with status 2.
                llmConfig = LlmClientConfigLoader.load(configFile);
            } catch (IOException e) {
                printError("Failed to read config file: " + e.getMessage());
                return 2;
            } catch (SiteConfigException e) {
                printError("Invalid config file: " + e.getMessage());
                return 2;
            }

            printConnectionInfo(llmConfig);
            // A fresh client is built for each pass; nothing of the previous client is reused.
            LlmClient client = LlmClientFactory.create(llmConfig);

            ReplResult result = runRepl(client, history);
            if (result == ReplResult.QUIT) {
                return 0;
            }

            // After /server, backing out of the menu (q, end of input or a read error) counts as a
            // normal exit and returns 0, unlike the same case at startup.
            configFile = selectServer();
            if (configFile == null) {
                return 0;
            }
        }
    }

    /**
     * Returns the chosen .llmserver file, or null when there is nothing to choose from, input ends
     * or the user quits. It keeps prompting until a valid number is entered.
     */
    private File selectServer() {
        File dir = new File(DEFAULT_LLMSERVER_DIR);
        if (!dir.exists() || !dir.isDirectory()) {
            printError("No .llmserver file given and directory '" + DEFAULT_LLMSERVER_DIR + "' not found.");
            log.error("Pass a .llmserver file as argument or run from the project directory.");
            return null;
        }
        // Only regular files whose name ends in .llmserver are listed; subdirectories are skipped.
        File[] files = dir.listFiles(f ->
                f.isFile() && f.getName().endsWith(".llmserver"));
        // listFiles returns null when the directory cannot be read, so that case is handled the
        // same way as an empty directory.
        if (files == null || files.length == 0) {
            printError("No .llmserver files found in " + dir.getAbsolutePath());
            return null;
        }
        // Sorting fixes the menu order, so the numbers match the array index plus one. For
        // example, a.llmserver and b.llmserver are shown as [1] and [2], and input 2 picks
        // files[1].
        Arrays.sort(files);

        log.info("Available LLM servers:");
        log.info("");
        for (int i = 0; i < files.length; i++) {
            log.info(String.format("  [%d] %s", i + 1, serverLabel(files[i])));
        }
        log.info("");

        while (true) {
            System.out.print("Select server [1-" + files.length + "]: ");
            System.out.flush();
            String input;
            try {
                input = reader.readLine();
            } catch (IOException e) {
                printError("Error reading input: " + e.getMessage());
                return null;
            }
            // Null means standard input reached its end, for example after Ctrl-D or a closed
            // pipe.
            if (input == null) return null;
            input = input.trim();
            if (input.equalsIgnoreCase("q") || input.equalsIgnoreCase("quit")) {
                return null;
            }
            try {
                // Input that is not a number and numbers outside 1 to files.length both fall
                // through to the hint and prompt again.
                int choice = Integer.parseInt(input);
                if (choice >= 1 && choice <= files.length) {
                    log.info("");
                    return files[choice - 1];
                }
            } catch (NumberFormatException ignored) {
            }
            log.info("Please enter a number between 1 and " + files.length
                    + " (or q to quit).");
        }
    }

    /**
     * Each menu label parses its file, so a broken file shows "(parse error: …)" instead of
     * aborting the whole menu.
     */
    private String serverLabel(File file) {
        // replace removes every occurrence of the suffix, so "mistral.llmserver" becomes
        // "mistral".
        String name = file.getName().replace(".llmserver", "");
        try {
            LlmClientConfig c = LlmClientConfigLoader.load(file);
            // %-30s left-pads the short name to 30 characters so that the provider, URL and model
            // columns line up.
            return String.format("%-30s  %s @ %s  model: %s",
                    name, c.getProvider().name().toLowerCase(), c.getUrl(), c.getModel());
        } catch (Exception e) {
            return name + "  (parse error: " + e.getMessage() + ")";
        }
    }

    private void printConnectionInfo(LlmClientConfig config) {
        log.info("Provider: " + config.getProvider().name().toLowerCase());
        log.info("URL:      " + config.getUrl());
        log.info("Model:    " + config.getModel());
        // OLLAMA is treated as keyless. For other providers only the provider name and the key's
        // source are printed, never the key value.
        if (config.getProvider() == LlmProvider.OLLAMA) {
            log.info("API key:  not required");
        } else if (config.getApiKey() != null) {
            log.info("API key:  " + config.getProvider().name().toLowerCase() + " (source: " + config.getApiKeySource() + ")");
        } else {
            log.warn("API key:  NOT FOUND - connection will fail");
        }
        if (config.getApiVersion() != null) {
            log.info("API ver:  " + config.getApiVersion());
        }
        log.info("========================================");
        log.info("Type your messages. Commands: /quit, /server, /clear, /history, /help");
        log.info("");
    }

    /**
     * Reads lines until the user quits, asks to switch servers or input ends. It appends each
     * successful exchange to the shared history list in place.
     */
    private ReplResult runRepl(LlmClient client, List<Message> history) {
        try {
            while (true) {
                System.out.print("You: ");
                System.out.flush();

                String input = reader.readLine();
                // End of input is treated like /quit.
                if (input == null) {
                    return ReplResult.QUIT;
                }
                input = input.trim();
                if (input.isEmpty()) {
                    continue;
                }

                if (input.startsWith("/")) {
                    // The whole trimmed line is matched after lowercasing, so "/QUIT" works but
                    // "/quit now" is reported as an unknown command.
                    String command = input.toLowerCase();
                    switch (command) {
                        case "/quit":
                        case "/exit":
                        case "/q":
                            log.info("Goodbye!");
                            return ReplResult.QUIT;
                        case "/server":
                            return ReplResult.CHANGE_SERVER;
                        case "/clear":
                        case "/reset":
                            // Clears the list that execute owns, so the history is also empty
                            // after any later server switch.
                            history.clear();
                            log.info("Conversation cleared.");
                            log.info("");
                            continue;
                        case "/history":
                            printHistory(history);
                            continue;
                        case "/help":
                        case "/h":
                        case "/?":
                            printReplHelp();
                            continue;
                        default:
                            log.info("Unknown command: " + input + ". Type /help for available commands.");
                            log.info("");
                            continue;
                    }
                }

                String lower = input.toLowerCase();
                // The bare words quit, exit and bye end the session instead of being sent to the
                // model.
                if (lower.equals("quit") || lower.equals("exit") || lower.equals("bye")) {
                    log.info("Goodbye!");
                    return ReplResult.QUIT;
                }

                try {
                    // The history passed in does not yet hold the current input, which goes as its
                    // own argument; the first argument is an empty string.
                    ChatResponse response = client.chat("", history, input);
                    // Both messages are appended only after chat returns. A failed call leaves the
                    // history unchanged, and user and assistant messages always stay paired.
                    history.add(Message.user(input));
                    history.add(Message.assistant(response.getText()));
                    log.info("");
                    log.info("Assistant:");
                    log.info("----------------------------------------");
                    log.info(response.getText());
                    log.info("----------------------------------------");
                    // Token usage is printed only when the response reports it.
                    if (response.getTokenUsage() != null) {
                        log.info("Tokens: " + response.getTokenUsage());
                    }
                    log.info("");
                } catch (IOException e) {
                    // A failed request is logged and the loop goes on, so the user can retry or
                    // switch servers.
                    log.error("Error: " + e.getMessage());
                    log.info("");
                }
            }
        } catch (IOException e) {
            // A failure reading standard input ends the session as QUIT, so execute returns 0.
            printError("Error reading input: " + e.getMessage());
            return ReplResult.QUIT;
        }
    }

    private void printHistory(List<Message> history) {
        log.info("");
        if (history.isEmpty()) {
            log.info("No conversation history yet.");
        } else {
            log.info("Conversation history:");
            log.info("----------------------------------------");
            for (Message msg : history) {
                log.info("[" + msg.getRole() + "] " + msg.getContent());
                log.info("");
            }
            log.info("----------------------------------------");
        }
        log.info("");
    }

    private void printReplHelp() {
        log.info("");
        log.info("Available commands:");
        log.info("  /quit, /exit, /q  - Exit the chat");
        log.info("  /server           - Switch to a different LLM server (history is preserved)");
        log.info("  /clear, /reset    - Clear conversation history");
        log.info("  /history          - Show conversation history");
        log.info("  /help, /h, /?     - Show this help");
        log.info("");
        log.info("Or just type your message to continue the conversation.");
        log.info("");
    }

    @Override
    protected void printUsageLine() {
        log.error("Usage: texto llmchat [<llmserver-file>]");
    }

    @Override
    protected void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        log.info("texto llmchat - Interactive chat for testing LLM provider connections");
        log.info("");
        formatter.printHelp("texto llmchat [options] [<llmserver-file>]", options);
        log.info("");
        log.info("Starts an interactive chat session with an LLM provider.");
        log.info("Does not require a site or vector database.");
        log.info("");
        log.info("If no <llmserver-file> is given, scans the 'llmserver/' directory");
        log.info("and presents a numbered selection menu.");
        log.info("");
        log.info("Use /server during the chat to switch providers. Conversation history");
        log.info("is preserved across switches, so you can ask the same question to");
        log.info("multiple models and compare answers.");
        log.info("");
        log.info("Supported providers: ollama, chatgpt, copilot, claude");
        log.info("");
        log.info("Examples:");
        log.info("  texto llmchat                            # pick from llmserver/ dir");
        log.info("  texto llmchat llmserver/mistral-instruct.llmserver");
    }
}
