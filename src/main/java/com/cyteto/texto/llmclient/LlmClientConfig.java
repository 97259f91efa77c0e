/*
 * Plain mutable holder for one server's provider, endpoint url, model, key and api version. The
 * setters store values unchanged and nothing is validated here. The clients read it: requireApiKey
 * checks the provider and key, and a null apiVersion makes ClaudeLlmClient fall back to its
 * default and OpenAiCompatClient leave out the api-version query parameter.
 */
package com.cyteto.texto.llmclient;

/**
 * Connection settings of one LLM or embedding server, as read from a .llmserver file.
 */
public class LlmClientConfig {

	private LlmProvider provider;
	private String url;
	private String model;
	private String apiKey;
	private String apiKeySource;
	private String apiVersion;

	public LlmProvider getProvider() {
		return provider;
	}

	public void setProvider( LlmProvider provider ) {
		this.provider = provider;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl( String url ) {
		this.url = url;
	}

	public String getModel() {
		return model;
	}

	public void setModel( String model ) {
		this.model = model;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey( String apiKey ) {
		this.apiKey = apiKey;
	}

	public String getApiKeySource() {
		return apiKeySource;
	}

	public void setApiKeySource( String apiKeySource ) {
		this.apiKeySource = apiKeySource;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion( String apiVersion ) {
		this.apiVersion = apiVersion;
	}

}
