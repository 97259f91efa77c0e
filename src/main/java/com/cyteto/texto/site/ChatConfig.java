/*
 * Holds the chat settings read from the site YAML, both the referenced server file names and the
 * client configs later loaded from them, and writes the settings back out as an indented YAML
 * block. The loader fills the file-name fields while parsing and the LlmClientConfig fields only
 * afterwards, so those config fields stay null until that second step. The planner getter falls
 * back to the chat server when no separate planner config has been loaded.
 */
package com.cyteto.texto.site;

import com.cyteto.texto.llmclient.LlmClientConfig;

/**
 * Configuration for serving the chat UI (chat: section).
 */
public class ChatConfig {

    private String greeting;
    private String avatar;
    private String prePrompt;
    /**
     * Defaults to false, so appendChatSection writes the key only when it is true, and leaving it
     * out reads back as the same value.
     */
    private boolean allowWorldKnowledge = false;
    private LlmClientConfig chatLlmServer;
    /**
     * Path of the server YAML file, resolved by the loader against the site file's directory;
     * appendChatSection writes this name, not the loaded config.
     */
    private String llmServerFile;
    private LlmClientConfig plannerLlmServer;
    private String plannerLlmServerFile;
    private String toolProviderClass;

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPrePrompt() {
        return prePrompt;
    }

    public void setPrePrompt(String prePrompt) {
        this.prePrompt = prePrompt;
    }

    public boolean isAllowWorldKnowledge() {
        return allowWorldKnowledge;
    }

    public void setAllowWorldKnowledge(boolean allowWorldKnowledge) {
        this.allowWorldKnowledge = allowWorldKnowledge;
    }

    public LlmClientConfig getChatLlmServer() {
        return chatLlmServer;
    }

    public void setChatLlmServer(LlmClientConfig chatLlmServer) {
        this.chatLlmServer = chatLlmServer;
    }

    public String getLlmServerFile() {
        return llmServerFile;
    }

    public void setLlmServerFile(String llmServerFile) {
        this.llmServerFile = llmServerFile;
    }

    public LlmClientConfig getPlannerLlmServer() {
        // Example: with only llm-server set, this returns the chat server config, so callers get a
        // planner whenever a chat server is loaded.
        return plannerLlmServer != null ? plannerLlmServer : chatLlmServer;
    }

    public void setPlannerLlmServer(LlmClientConfig plannerLlmServer) {
        this.plannerLlmServer = plannerLlmServer;
    }

    public String getPlannerLlmServerFile() {
        return plannerLlmServerFile;
    }

    public void setPlannerLlmServerFile(String plannerLlmServerFile) {
        this.plannerLlmServerFile = plannerLlmServerFile;
    }

    public String getToolProviderClass() {
        return toolProviderClass;
    }

    public void setToolProviderClass(String toolProviderClass) {
        this.toolProviderClass = toolProviderClass;
    }

    /**
     * Appends the non-null chat section fields (indented with 2 spaces) to the given
     * StringBuilder in YAML format, as single-quoted scalars. A multi-line pre-prompt is written
     * as a literal block.
     */
    void appendChatSection(StringBuilder sb) {
        appendField(sb, "greeting", greeting);
        appendField(sb, "avatar", avatar);
        if (allowWorldKnowledge) {
            sb.append("  allow-world-knowledge: true\n");
        }
        appendField(sb, "llm-server", llmServerFile);
        appendField(sb, "planner-llm-server", plannerLlmServerFile);
        appendField(sb, "tool-provider", toolProviderClass);
        if (prePrompt != null) {
            // A single-line value goes through the same quoting as the other fields; a value with
            // any newline becomes a literal block whose lines are indented four spaces, under the
            // key's two.
            if (prePrompt.contains("\n")) {
                sb.append("  pre-prompt: |\n");
                // The -1 limit keeps trailing empty segments, so "a\n" yields "a" and "", and an
                // empty indented line is written for the second.
                for (String line : prePrompt.split("\n", -1)) {
                    sb.append("    ").append(line).append("\n");
                }
            } else {
                appendField(sb, "pre-prompt", prePrompt);
            }
        }
    }

    private static void appendField(StringBuilder sb, String key, String value) {
        if (value != null) {
            sb.append("  ").append(key).append(": ").append(SiteConfig.quote(value)).append("\n");
        }
    }

    @Override
    public String toString() {
        // Shows only the first 50 characters of the pre-prompt and leaves out every other field.
        return "ChatConfig{prePrompt='" + (prePrompt != null ? prePrompt.substring(0, Math.min(50, prePrompt.length())) + "..." : null) + "'}";
    }
}
