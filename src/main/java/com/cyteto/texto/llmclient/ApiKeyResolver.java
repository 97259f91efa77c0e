/*
 * Finds an API key for a provider by trying a non-blank config-file value first, then an entry in
 * a properties file under the user's home directory, then an environment variable. It also reports
 * which source supplied the key. resolve returns a trimmed key and a source label, or null;
 * resolveApiKey copies that pair into a config. propertyKey and envVar map each provider to its
 * lookup name.
 */
package com.cyteto.texto.llmclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ApiKeyResolver {

	/**
	 * The path is fixed once, when the class loads, from the user.home system property.
	 */
	private static final String API_KEYS_FILE =
			System.getProperty("user.home") + "/.texto/api-keys.properties";

	/**
	 * Returns {key, sourceLabel}, or null when no source holds a non-blank value. A blank config
	 * key falls through to the later sources. Example: "  abc " returns {"abc", "config file"}
	 * without reading the file or the environment.
	 */
	public static String[] resolve(LlmProvider provider, String configFileKey) {
		// 1. Use config file value if provided
		if (configFileKey != null && !configFileKey.trim().isEmpty()) {
			return new String[]{configFileKey.trim(), "config file"};
		}

		// 2. Try api-keys.properties
		String propKey = propertyKey(provider);
		// OLLAMA has no property name, so the file lookup is skipped for it.
		if (propKey != null) {
			File apiKeysFile = new File(API_KEYS_FILE);
			if (apiKeysFile.exists()) {
				try (FileInputStream fis = new FileInputStream(apiKeysFile)) {
					Properties props = new Properties();
					props.load(fis);
					String key = props.getProperty(propKey);
					// A blank property counts as absent, so the environment variable can still
					// supply the key.
					if (key != null && !key.trim().isEmpty()) {
						return new String[]{key.trim(), "~/.texto/api-keys.properties"};
					}
				} catch (IOException ignored) {
					// file unreadable, skip
				}
			}
		}

		// 3. Try environment variable
		String envVar = envVar(provider);
		if (envVar != null) {
			String key = System.getenv(envVar);
			if (key != null && !key.trim().isEmpty()) {
				return new String[]{key.trim(), "env:" + envVar};
			}
		}

		// The caller must handle null here; resolveApiKey then leaves the config unchanged.
		return null;
	}

	public static void resolveApiKey(LlmClientConfig config) {
		// A null provider would throw from the switch in propertyKey, so it is stopped here along
		// with OLLAMA.
		if (config.getProvider() == null || config.getProvider() == LlmProvider.OLLAMA) {
			return;
		}

		// The key already on the config acts as the config-file value, so once it is set it beats
		// the file and the environment.
		String[] resolved = resolve(config.getProvider(), config.getApiKey());
		if (resolved != null) {
			config.setApiKey(resolved[0]);
			config.setApiKeySource(resolved[1]);
		}
	}

	public static String propertyKey(LlmProvider provider) {
		switch (provider) {
			case CHATGPT:
				return "openai.api-key";
			case COPILOT:
				return "azure.api-key";
			case CLAUDE:
				return "anthropic.api-key";
			default:
				return null;
		}
	}

	public static String envVar(LlmProvider provider) {
		switch (provider) {
			case CHATGPT:
				return "OPENAI_API_KEY";
			case COPILOT:
				return "AZURE_API_KEY";
			case CLAUDE:
				return "ANTHROPIC_API_KEY";
			default:
				return null;
		}
	}

}
