/*
 * Holds one chat site's settings as a mutable bean filled through setters. Two getters fall back
 * to another field when their own is unset: the collection falls back to the site name, and the
 * planner server falls back to the chat server. The toString method prints a short summary instead
 * of every field.
 */
package com.cyteto.texto.site;

import com.cyteto.texto.llmclient.LlmClientConfig;

public class ChatSiteConfig {

    private String name;
    private String title;
    private String topic;
    private String greeting;
    private String avatar;
    private String collection;
    private String prePrompt;
    /**
     * World knowledge stays off unless setAllowWorldKnowledge(true) is called.
     */
    private boolean allowWorldKnowledge = false;
    private LlmClientConfig chatLlmServer;
    private String llmServerFile;
    private LlmClientConfig plannerLlmServer;
    private String plannerLlmServerFile;
    private String toolProviderClass;

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic( String topic ) {
        this.topic = topic;
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting( String greeting ) {
        this.greeting = greeting;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar( String avatar ) {
        this.avatar = avatar;
    }

    /**
     * There is no plain getter for collection, so reads go through getEffectiveCollection, and an
     * unset collection cannot be told apart from one equal to the name.
     */
    public void setCollection( String collection ) {
        this.collection = collection;
    }

    /**
     * Returns the collection name. Falls back to the
     * chat site name if no explicit collection is configured.
     */
    public String getEffectiveCollection() {
        // For example, with collection null and name "docs", this returns "docs". The fallback is
        // chosen anew on each call, so a later setName changes the result while collection stays
        // null.
        return collection != null ? collection : name;
    }

    public String getPrePrompt() {
        return prePrompt;
    }

    public void setPrePrompt( String prePrompt ) {
        this.prePrompt = prePrompt;
    }

    public boolean isAllowWorldKnowledge() {
        return allowWorldKnowledge;
    }

    public void setAllowWorldKnowledge( boolean allowWorldKnowledge ) {
        this.allowWorldKnowledge = allowWorldKnowledge;
    }

    public LlmClientConfig getChatLlmServer() {
        return chatLlmServer;
    }

    public void setChatLlmServer( LlmClientConfig chatLlmServer ) {
        this.chatLlmServer = chatLlmServer;
    }

    public String getLlmServerFile() {
        return llmServerFile;
    }

    public void setLlmServerFile( String llmServerFile ) {
        this.llmServerFile = llmServerFile;
    }

    /**
     * Returns the planner LLM server. Falls back to the chat
     * LLM server if not configured separately.
     */
    public LlmClientConfig getPlannerLlmServer() {
        // The fallback is read on each call, so replacing chatLlmServer also changes this result
        // while no planner server is set. plannerLlmServerFile has no such fallback.
        return plannerLlmServer != null ? plannerLlmServer : chatLlmServer;
    }

    public void setPlannerLlmServer( LlmClientConfig plannerLlmServer ) {
        this.plannerLlmServer = plannerLlmServer;
    }

    public String getPlannerLlmServerFile() {
        return plannerLlmServerFile;
    }

    public void setPlannerLlmServerFile( String plannerLlmServerFile ) {
        this.plannerLlmServerFile = plannerLlmServerFile;
    }

    public String getToolProviderClass() {
        return toolProviderClass;
    }

    public void setToolProviderClass( String toolProviderClass ) {
        this.toolProviderClass = toolProviderClass;
    }

    @Override
    public String toString() {
        // The summary covers only name, title, effective collection and prePrompt. prePrompt is
        // cut to at most 50 characters and always followed by "...", so a 20-character prompt
        // prints all 20 characters plus "...". A null prePrompt prints as null.
        return "ChatSiteConfig{" 
                + "name='" + name + '\'' 
                + ", title='" + title + '\'' 
                + ", collection='" + getEffectiveCollection() + '\'' 
                + ", prePrompt='" + ( prePrompt != null ? prePrompt.substring( 0, Math.min( 50, prePrompt.length() ) ) + "..." : null ) + '\'' +
                '}';
    }

}
