package com.cyteto.texto.api;

import java.util.List;

/**
 * Supplies tools to an AgentConversation. A site names the implementing class in
 * chat.tool-provider; it needs a public no-argument constructor.
 */
public interface ToolProvider {

    String getName();

    List<Tool> getTools();
}
