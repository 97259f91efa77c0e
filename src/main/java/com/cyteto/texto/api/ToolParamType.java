package com.cyteto.texto.api;

/**
 * Declared type of a tool parameter; the planner's values are cleaned by it.
 */
public enum ToolParamType {
    STRING,
    NUMBER,
    DATE,
    BOOLEAN
}
