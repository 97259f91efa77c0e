package com.cyteto.texto.api;

import com.cyteto.texto.llmclient.TokenUsage;

import java.util.List;

/**
 * An answer text with the source URLs of its context and the token usage of the LLM call.
 */
public class Answer {

    private final String text;
    private final List<String> sources;
    private final TokenUsage tokenUsage;

    public Answer(String text, List<String> sources) {
        this(text, sources, null);
    }

    public Answer(String text, List<String> sources, TokenUsage tokenUsage) {
        this.text = text;
        this.sources = sources;
        this.tokenUsage = tokenUsage;
    }

    public String getText() {
        return text;
    }

    public List<String> getSources() {
        return sources;
    }

    public TokenUsage getTokenUsage() {
        return tokenUsage;
    }
}
