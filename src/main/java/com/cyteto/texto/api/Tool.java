package com.cyteto.texto.api;

import java.util.List;
import java.util.Map;

/**
 * A function the agent's planner can call with TOOL_CALL.
 */
public interface Tool {

    String getName();

    String getDescription();

    List<ToolParam> getParameters();

    /**
     * Runs the tool. The returned text, or the message of a thrown exception, goes back to the
     * planner as the tool result.
     */
    String execute(Map<String, String> params, ToolContext context) throws Exception;
}
