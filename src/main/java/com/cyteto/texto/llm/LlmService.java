/*
 * Contract for chat calls: system and user prompts in, String out, IOException possible.
 */
package com.cyteto.texto.llm;

import java.io.IOException;
import java.util.List;

public interface LlmService {

    String chat(String systemPrompt, String userPrompt) throws IOException;

    /**
     * Same call, plus a list of earlier Message history.
     */
    String chat(String systemPrompt, List<Message> history, String userPrompt) throws IOException;

}
