package com.cyteto.texto.llmclient;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.llm.Message;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each provider's client against the LLM stand-in, configured from a .llmserver file as llmchat
 * loads it. The stand-in's plain-chat reply quotes the question, the previous user message and
 * the system prompt it received, and counts the words sent as input tokens.
 */
class LlmClientsTest {

    private static final List<Message> HISTORY =
            List.of(Message.user("How do printers work"), Message.assistant("They print pages"));

    private static LlmClient client(String name, String yaml) throws Exception {
        File file = new File(StandIn.freshDir("llmclient-" + name), name + ".llmserver");
        Files.writeString(file.toPath(), "llm-server:\n" + yaml);
        return LlmClientFactory.create(LlmClientConfigLoader.load(file));
    }

    private static int words(String text) {
        Matcher m = Pattern.compile("\\w+").matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /** Sends a system prompt with history, then an empty system prompt without history. */
    private static void assertChat(LlmClient client) throws IOException {
        ChatResponse r = client.chat("Be brief.", HISTORY, "Which paper sizes fit");
        assertTrue(r.getText().startsWith("You wrote: \"Which paper sizes fit\". Before that you wrote: "
                + "\"How do printers work\" (2 earlier messages)."), r.getText());
        assertTrue(r.getText().endsWith("Instructions followed: \"Be brief.\"."), r.getText());
        assertEquals(2 + 4 + 3 + 4, r.getTokenUsage().getInputTokens());
        assertEquals(words(r.getText()), r.getTokenUsage().getOutputTokens());

        // An empty system prompt is left out, and the two-argument form sends no history.
        r = client.chat("", "Which paper sizes fit");
        assertEquals("You wrote: \"Which paper sizes fit\".", r.getText());
        assertEquals(4, r.getTokenUsage().getInputTokens());
    }

    @Test
    void ollamaChatsWithoutKey() throws Exception {
        try (StandIn s = StandIn.start("llm_server.py")) {
            assertChat(client("ollama", "  provider: ollama\n  url: " + s.url() + "/v1/chat/completions\n"
                    + "  model: mistral\n"));
        }
    }

    @Test
    void chatgptChatsWithBearerKey() throws Exception {
        try (StandIn s = StandIn.start("llm_server.py")) {
            assertChat(client("chatgpt", "  provider: chatgpt\n  url: " + s.url() + "/v1/chat/completions\n"
                    + "  model: gpt-4o\n  api-key: sk-test\n"));
        }
    }

    @Test
    void copilotChatsWithApiKeyHeaderAndVersion() throws Exception {
        try (StandIn s = StandIn.start("llm_server.py")) {
            assertChat(client("copilot", "  provider: copilot\n  url: " + s.url()
                    + "/openai/deployments/gpt-4o/chat/completions\n  model: gpt-4o\n  api-key: azure-test\n"
                    + "  api-version: 2024-06-01\n"));
        }
    }

    @Test
    void claudeChatsWithTopLevelSystemPrompt() throws Exception {
        // The stand-in refuses a system message inside "messages" and requests without the key
        // and version headers.
        try (StandIn s = StandIn.start("llm_server.py")) {
            assertChat(client("claude", "  provider: claude\n  url: " + s.url() + "/v1/messages\n"
                    + "  model: claude-sonnet-4-5\n  api-key: ant-test\n"));
        }
    }

    @Test
    void httpErrorsAndMissingKeysAreIOExceptions() throws Exception {
        try (StandIn s = StandIn.start("llm_server.py")) {
            // Azure without api-version answers 400; the status and the server's message come back.
            LlmClient noVersion = client("copilot-noversion", "  provider: copilot\n  url: " + s.url()
                    + "/openai/deployments/gpt-4o/chat/completions\n  model: gpt-4o\n  api-key: azure-test\n");
            IOException e = assertThrows(IOException.class, () -> noVersion.chat("", "Hello"));
            assertTrue(e.getMessage().contains("HTTP 400: Missing required query parameter: api-version"),
                    e.getMessage());

            // A cloud provider without a key fails before any request: the url would answer 404.
            for (LlmProvider provider : List.of(LlmProvider.CHATGPT, LlmProvider.COPILOT, LlmProvider.CLAUDE)) {
                LlmClientConfig config = new LlmClientConfig();
                config.setProvider(provider);
                config.setUrl(s.url() + "/nowhere");
                config.setModel("m");
                e = assertThrows(IOException.class, () -> LlmClientFactory.create(config).chat("", "Hello"));
                assertTrue(e.getMessage().startsWith("No API key for " + provider.name().toLowerCase()),
                        e.getMessage());
                assertTrue(e.getMessage().contains(ApiKeyResolver.envVar(provider)), e.getMessage());
            }
        }
    }
}
