package com.cyteto.texto.llmclient;

import com.cyteto.texto.llm.Message;

import java.io.IOException;
import java.util.List;

public interface LlmClient {

	ChatResponse chat( String contextText, String userMessage ) throws IOException;

	/**
	 * Same as the two-argument form, but also passes earlier conversation messages.
	 */
	ChatResponse chat( String contextText, List<Message> history, String userMessage ) throws IOException;

}
