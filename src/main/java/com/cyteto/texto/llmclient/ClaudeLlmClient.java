package com.cyteto.texto.llmclient;

import com.cyteto.texto.llm.Message;

import java.io.IOException;
import java.util.List;

public class ClaudeLlmClient implements LlmClient {

    public ClaudeLlmClient(LlmClientConfig config) {
    }

    @Override
    public ChatResponse chat(String contextText, String userMessage) throws IOException {
        throw new UnsupportedOperationException("issue 6");
    }

    @Override
    public ChatResponse chat(String contextText, List<Message> history, String userMessage) throws IOException {
        throw new UnsupportedOperationException("issue 6");
    }
}
