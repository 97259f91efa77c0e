/*
 * Immutable pairing of a reply's text with its token usage; toString gives only the text, so the
 * object prints as the reply.
 */
package com.cyteto.texto.llmclient;

public class ChatResponse {

	private final String text;
	private final TokenUsage tokenUsage;

	public ChatResponse(String text, TokenUsage tokenUsage) {
		this.text = text;
		this.tokenUsage = tokenUsage;
	}

	public String getText() {
		return text;
	}
	
	public TokenUsage getTokenUsage() {
		return tokenUsage;
	}

	@Override
	public String toString() {
		return text;
	}

}
