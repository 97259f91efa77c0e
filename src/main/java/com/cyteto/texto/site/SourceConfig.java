/*
 * Mutable settings of one ingestion source: a start url, a crawl depth, an optional access token,
 * and four string lists for file extensions, url excludes, same-site excludes and discard phrases.
 * The lists start empty, and every list setter replaces null with a new empty list, so the list
 * getters never return null. That lets SiteConfig.toSiteYaml call isEmpty on them directly.
 * Getters return the stored lists themselves, so a caller that modifies them modifies this config.
 */
package com.cyteto.texto.site;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the ingestion sources list. The list setters turn null into an empty list.
 */
public class SourceConfig {

    private String url;
    /**
     * Depth is 1 unless setDepth is called, and no range is checked.
     */
    private int depth = 1;
    private List<String> fileExtensions = new ArrayList<>();
    private List<String> urlExcludes = new ArrayList<>();
    private List<String> sameSiteExcludes = new ArrayList<>();
    private String accessToken;
    private List<String> discardPhrases = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public List<String> getFileExtensions() {
        return fileExtensions;
    }

    public void setFileExtensions(List<String> fileExtensions) {
        this.fileExtensions = fileExtensions != null ? fileExtensions : new ArrayList<>();
    }

    public List<String> getUrlExcludes() {
        return urlExcludes;
    }

    public void setUrlExcludes(List<String> urlExcludes) {
        this.urlExcludes = urlExcludes != null ? urlExcludes : new ArrayList<>();
    }

    public List<String> getSameSiteExcludes() {
        return sameSiteExcludes;
    }

    public void setSameSiteExcludes(List<String> sameSiteExcludes) {
        this.sameSiteExcludes = sameSiteExcludes != null ? sameSiteExcludes : new ArrayList<>();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<String> getDiscardPhrases() {
        return discardPhrases;
    }

    public void setDiscardPhrases(List<String> discardPhrases) {
        this.discardPhrases = discardPhrases != null ? discardPhrases : new ArrayList<>();
    }
}
