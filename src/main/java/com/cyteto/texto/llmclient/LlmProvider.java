/*
 * The four backends a config can name, parsed case-insensitively from the YAML provider field.
 */
package com.cyteto.texto.llmclient;

public enum LlmProvider {

	OLLAMA,
	CHATGPT,
	COPILOT,
	CLAUDE

}
