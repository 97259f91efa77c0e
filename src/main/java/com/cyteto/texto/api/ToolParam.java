/*
 * Immutable holder of one tool parameter's name, declared ToolParamType and description, read
 * through getters; the values are stored as given, with no checks.
 */
package com.cyteto.texto.api;

/**
 * A named, typed parameter of a tool.
 */
public class ToolParam {

    private final String name;
    private final ToolParamType type;
    private final String description;

    public ToolParam(String name, ToolParamType type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public ToolParamType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
