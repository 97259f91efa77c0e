package com.cyteto.texto.api;

import com.cyteto.texto.llmclient.TokenUsage;

import java.util.List;
import java.util.Map;

/**
 * An agent's answer: the planner's reasoning, the answer text, its sources, the summed token
 * usage and the models used per role (chat, planner, embedding).
 */
public class AgentAnswer {

    private final String thinking;
    private final String text;
    private final List<String> sources;
    private final TokenUsage tokenUsage;
    private final Map<String, String> modelsUsed;

    public AgentAnswer(String thinking, String text, List<String> sources, TokenUsage tokenUsage,
                       Map<String, String> modelsUsed) {
        this.thinking = thinking;
        this.text = text;
        this.sources = sources;
        this.tokenUsage = tokenUsage;
        this.modelsUsed = modelsUsed;
    }

    public String getThinking() {
        return thinking;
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

    public Map<String, String> getModelsUsed() {
        return modelsUsed;
    }
}
