/*
 * Holds a parsed site file and writes it back as YAML. Chat settings are read through delegating
 * getters on the chat section. That section starts as an empty ChatConfig, while the ingestion
 * section may be null, in which case getSources and isCreateSummaries supply defaults. toSiteYaml
 * writes the global keys, then the chat section through ChatConfig.appendChatSection, then the
 * ingestion section with its sources. Each string value is passed through quote so it reads back
 * unchanged.
 */
package com.cyteto.texto.site;

import com.cyteto.texto.llmclient.LlmClientConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A site file: global fields, the chat section and the optional ingestion section.
 */
public class SiteConfig {

    private String name;
    private String title;
    private String topic;
    /**
     * Starts non-null, so the delegating getters below work when no chat section was set.
     */
    private ChatConfig chat = new ChatConfig();
    private IngestionConfig ingestion;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public ChatConfig getChat() {
        return chat;
    }

    public void setChat(ChatConfig chat) {
        this.chat = chat;
    }

    public IngestionConfig getIngestion() {
        return ingestion;
    }

    public void setIngestion(IngestionConfig ingestion) {
        this.ingestion = ingestion;
    }

    public String getPrePrompt() {
        return chat.getPrePrompt();
    }

    public boolean isAllowWorldKnowledge() {
        return chat.isAllowWorldKnowledge();
    }

    public LlmClientConfig getChatLlmServer() {
        return chat.getChatLlmServer();
    }

    public LlmClientConfig getPlannerLlmServer() {
        return chat.getPlannerLlmServer();
    }

    public String getToolProviderClass() {
        return chat.getToolProviderClass();
    }

    /**
     * Empty when the site has no ingestion section.
     */
    public List<SourceConfig> getSources() {
        // Without ingestion, each call returns a new empty list, so adding to it changes nothing
        // stored here.
        return ingestion != null ? ingestion.getSources() : new ArrayList<>();
    }

    /**
     * Without an ingestion section the IngestionConfig default (on) applies.
     */
    public boolean isCreateSummaries() {
        return ingestion == null || ingestion.isCreateSummaries();
    }

    /**
     * Writes this config in the site file format that SiteConfigLoader reads back. Referenced
     * llm-server files are written by name, as they were given.
     */
    public String toSiteYaml() {
        StringBuilder sb = new StringBuilder();
        // appendValue skips null fields, so keys that are unset stay absent from the output.
        appendValue(sb, "", "name", name);
        appendValue(sb, "", "title", title);
        appendValue(sb, "", "topic", topic);
        sb.append("chat:\n");
        chat.appendChatSection(sb);
        if (ingestion != null) {
            sb.append("ingestion:\n");
            // create-summaries is always written when the section exists, as an unquoted true or
            // false.
            sb.append("  create-summaries: ").append(ingestion.isCreateSummaries()).append("\n");
            appendValue(sb, "  ", "summarizer-llm-server", ingestion.getSummarizerLlmServerFile());
            // An empty source list is written as "sources: []", so the key still carries a value.
            sb.append(ingestion.getSources().isEmpty() ? "  sources: []\n" : "  sources:\n");
            for (SourceConfig source : ingestion.getSources()) {
                sb.append("    - url: ").append(quote(source.getUrl())).append("\n");
                // depth is written unquoted, so it reads back as a number.
                sb.append("      depth: ").append(source.getDepth()).append("\n");
                appendValue(sb, "      ", "access-token", source.getAccessToken());
                // Each list key is left out when its list is empty; SourceConfig keeps these lists
                // non-null.
                appendList(sb, "file-extensions", source.getFileExtensions());
                appendList(sb, "url-excludes", source.getUrlExcludes());
                appendList(sb, "same-site-excludes", source.getSameSiteExcludes());
                appendList(sb, "discard-phrases", source.getDiscardPhrases());
            }
        }
        return sb.toString();
    }

    private static void appendValue(StringBuilder sb, String indent, String key, String value) {
        if (value != null) {
            sb.append(indent).append(key).append(": ").append(quote(value)).append("\n");
        }
    }

    private static void appendList(StringBuilder sb, String key, List<String> values) {
        if (!values.isEmpty()) {
            // Six spaces put the key at the same indent as the other fields of a "    - " source
            // entry.
            sb.append("      ").append(key).append(":\n");
            for (String value : values) {
                sb.append("        - ").append(quote(value)).append("\n");
            }
        }
    }

    /**
     * YAML single-quoted scalar, so patterns and URLs keep every character.
     */
    static String quote(String value) {
        // Example: "it's" becomes 'it''s'. Single-quoted YAML has no backslash escapes, so
        // backslashes in patterns stay literal.
        return "'" + value.replace("'", "''") + "'";
    }
}
