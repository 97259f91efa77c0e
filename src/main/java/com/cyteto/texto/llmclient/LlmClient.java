/*
 * Contract for sending a system prompt and user message, optionally with earlier messages, and
 * getting a ChatResponse; failures surface as IOException.
 */
package com.cyteto.texto.llmclient;

import com.cyteto.texto.llm.Message;

import java.io.IOException;
import java.util.List;

public interface LlmClient {

	ChatResponse chat( String systemPrompt, String userMessage ) throws IOException;

	ChatResponse chat( String systemPrompt, List<Message> history, String userMessage ) throws IOException;

}
