/*
 * Picks the client for the configured provider: OLLAMA, CHATGPT and COPILOT share
 * OpenAiCompatClient, and CLAUDE gets ClaudeLlmClient.
 */
package com.cyteto.texto.llmclient;

public class LlmClientFactory {

	public static LlmClient create( LlmClientConfig config ) {
		switch ( config.getProvider() ) {
			case OLLAMA:
			case CHATGPT:
			case COPILOT:
				return new OpenAiCompatClient( config );
			case CLAUDE:
				return new ClaudeLlmClient( config );
			default:
				throw new IllegalArgumentException( "Unknown provider: " + config.getProvider() );
		}
	}

}
