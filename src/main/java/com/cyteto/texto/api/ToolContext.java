package com.cyteto.texto.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Values handed to tools with each call; AgentConversation sets "siteName" and "question".
 */
public class ToolContext {

    private final Map<String, Object> values = new HashMap<>();

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
