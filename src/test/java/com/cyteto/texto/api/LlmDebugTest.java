/*
 * Replays a saved llm-question.txt through LlmDebug against the chat server that llm_server.py
 * runs locally, reached through an Ollama client set as the site's chat server. The same file is
 * sent twice: as written, the history's earlier user message gives the follow-up its subject, and
 * without the history the reply says the context does not cover the question.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.llmclient.LlmClientConfig;
import com.cyteto.texto.llmclient.LlmProvider;
import com.cyteto.texto.site.SiteConfig;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LlmDebugTest {

    /** An llm-question.txt as a conversation's follow-up question writes it. */
    private static final String QUESTION_FILE = """
            === SYSTEM PROMPT ===

            Use the following context to answer the question. If the answer is not in the context, say so.

            Context:
            --- Context chunk 1 ---
            The printer needs a driver from the vendor. The scanner costs 99 euros.

            === CONVERSATION HISTORY ===

            [USER] Tell me about the scanner

            [ASSISTANT] It scans paper.

            === USER QUESTION (original) ===

            And the price?

            === USER QUESTION (rewritten for search) ===

            And the price scanner

            === SOURCES ===

            - file:///docs/scanner.txt
            """;

    @Test
    void replaysQuestionFileWithHistory() throws Exception {
        // Closing the helper stops the server process even when an assertion fails.
        try (StandIn s = StandIn.start("llm_server.py")) {
            LlmClientConfig server = new LlmClientConfig();
            server.setProvider(LlmProvider.OLLAMA);
            server.setUrl(s.url() + "/v1/chat/completions");
            server.setModel("mistral");
            SiteConfig site = new SiteConfig();
            site.getChat().setChatLlmServer(server);

            // The follow-up is answered from the context through the history's user message.
            assertEquals("The scanner costs 99 euros.", new LlmDebug().perform(site, QUESTION_FILE));

            // (?s) lets the dot cross newlines, and the lazy match stops right before the
            // lookahead on '=== USER', so the history section is cut while the question header
            // stays.
            String withoutHistory = QUESTION_FILE.replaceAll("(?s)=== CONVERSATION HISTORY ===.*?(?==== USER)", "");
            assertEquals("The context does not say anything about: And the price?",
                    new LlmDebug().perform(site, withoutHistory));
        }
    }
}
