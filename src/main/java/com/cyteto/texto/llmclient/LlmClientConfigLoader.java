/*
 * Builds an LlmClientConfig from YAML read from a file or a stream. It requires an llm-server map
 * containing url and model, defaults the provider to OLLAMA and normalises api-version to text.
 * For providers other than OLLAMA it passes any api-key entry through ApiKeyResolver, so the
 * config ends up with a key and its source label when one is found. Validation failures are
 * reported as SiteConfigException.
 */
package com.cyteto.texto.llmclient;

import com.cyteto.texto.site.SiteConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class LlmClientConfigLoader {

	public static LlmClientConfig load( File file ) throws IOException, SiteConfigException {
		// This overload closes the file after parsing; the stream overload leaves closing to its
		// caller.
		try ( FileInputStream fis = new FileInputStream( file ) ) {
			return load( fis );
		}
	}

	@SuppressWarnings( "unchecked" )
	public static LlmClientConfig load( InputStream inputStream ) throws SiteConfigException {
		Yaml yaml = new Yaml();
		// An empty document loads as null, which parseRoot rejects with a SiteConfigException.
		Map<String, Object> root = yaml.load( inputStream );
		return parseRoot( root );
	}

	@SuppressWarnings( "unchecked" )
	private static LlmClientConfig parseRoot( Map<String, Object> root ) throws SiteConfigException {
		if ( root == null ) {
			throw new SiteConfigException( "Empty YAML content" );
		}

		Object serverObj = root.get( "llm-server" );
		if ( serverObj == null ) {
			throw new SiteConfigException( "Missing 'llm-server' root element" );
		}
		if ( ! ( serverObj instanceof Map ) ) {
			throw new SiteConfigException( "'llm-server' must be a map" );
		}

		Map<String, Object> serverMap = (Map<String, Object>) serverObj;
		LlmClientConfig config = new LlmClientConfig();

		// provider
		Object providerObj = serverMap.get( "provider" );
		if ( providerObj != null ) {
			try {
				// Matching ignores case and surrounding spaces, so "Claude " becomes CLAUDE.
				config.setProvider( LlmProvider.valueOf( providerObj.toString().trim().toUpperCase() ) );
			} catch ( IllegalArgumentException e ) {
				throw new SiteConfigException(
						"Unknown provider '" + providerObj + "'. Valid values: ollama, chatgpt, copilot, claude"
				);
			}
		} else {
			config.setProvider( LlmProvider.OLLAMA );
		}

		// url
		Object urlObj = serverMap.get( "url" );
		if ( urlObj == null ) {
			throw new SiteConfigException( "Missing 'url' in llm-server config" );
		}
		// toString lets numeric YAML scalars through as text for url and model alike.
		config.setUrl( urlObj.toString().trim() );

		// model
		Object modelObj = serverMap.get( "model" );
		if ( modelObj == null ) {
			throw new SiteConfigException( "Missing 'model' in llm-server config" );
		}
		config.setModel( modelObj.toString().trim() );

		// api-version (optional)
		Object apiVersionObj = serverMap.get( "api-version" );
		// YAML reads an unquoted 2024-06-01 as a date, which is taken back as that day.
		if ( apiVersionObj instanceof java.util.Date date ) {
			// The instant's ISO text begins with year-month-day, so its first ten characters give
			// the day in UTC.
			apiVersionObj = date.toInstant().toString().substring( 0, 10 );
		}
		if ( apiVersionObj != null ) {
			config.setApiVersion( apiVersionObj.toString().trim() );
		}

		// api-key from config (optional)
		String configFileKey = null;
		if ( serverMap.containsKey( "api-key" ) && serverMap.get( "api-key" ) != null ) {
			// The value is left untrimmed here; ApiKeyResolver trims it and treats a blank value
			// as absent.
			configFileKey = serverMap.get( "api-key" ).toString();
		}

		// resolve API key for cloud providers
		if ( config.getProvider() != LlmProvider.OLLAMA ) {
			String[] resolved = ApiKeyResolver.resolve( config.getProvider(), configFileKey );
			// When no key is found, apiKey stays unset; nothing in this loader rejects a missing
			// key.
			if ( resolved != null ) {
				config.setApiKey( resolved[0] );
				config.setApiKeySource( resolved[1] );
			}
		}

		return config;
	}

}
