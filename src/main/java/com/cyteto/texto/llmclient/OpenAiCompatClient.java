package com.cyteto.texto.llmclient;

import com.cyteto.texto.llm.Message;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * Client for the OpenAI chat-completions form, spoken by Ollama (no key), ChatGPT (bearer key)
 * and Copilot / Azure OpenAI (api-key header, api-version query parameter). The configured url is
 * the full endpoint that requests are posted to.
 */
public class OpenAiCompatClient implements LlmClient {

	private final LlmClientConfig config;
	private final HttpClient httpClient;
	private final Gson gson = new Gson();

	public OpenAiCompatClient( LlmClientConfig config ) {
		this.config = config;
		this.httpClient = newHttpClient();
	}

	@Override
	public ChatResponse chat( String systemPrompt, String userMessage ) throws IOException {
		return chat( systemPrompt, List.of(), userMessage );
	}

	@Override
	public ChatResponse chat( String systemPrompt, List<Message> history, String userMessage ) throws IOException {
		requireApiKey( config );

		// An empty system prompt is left out rather than sent as an empty message.
		JsonArray messages = new JsonArray();
		if ( systemPrompt != null && !systemPrompt.isEmpty() ) {
			messages.add( message( "system", systemPrompt ) );
		}
		for ( Message msg : history ) {
			messages.add( message( msg.getRole().getValue(), msg.getContent() ) );
		}
		messages.add( message( "user", userMessage ) );

		JsonObject body = new JsonObject();
		body.addProperty( "model", config.getModel() );
		body.add( "messages", messages );
		body.addProperty( "stream", false );

		String url = config.getUrl();
		HttpRequest.Builder request = HttpRequest.newBuilder();
		if ( config.getProvider() == LlmProvider.COPILOT ) {
			if ( config.getApiVersion() != null ) {
				url += ( url.contains( "?" ) ? "&" : "?" ) + "api-version="
						+ URLEncoder.encode( config.getApiVersion(), StandardCharsets.UTF_8 );
			}
			request.header( "api-key", config.getApiKey() );
		} else if ( config.getProvider() == LlmProvider.CHATGPT ) {
			request.header( "Authorization", "Bearer " + config.getApiKey() );
		}

		JsonObject response = post( httpClient, request, url, gson.toJson( body ), config );
		JsonObject reply = response.getAsJsonArray( "choices" ).get( 0 ).getAsJsonObject()
				.getAsJsonObject( "message" );
		JsonElement content = reply.get( "content" );
		String text = content == null || content.isJsonNull() ? "" : content.getAsString();

		TokenUsage usage = null;
		if ( response.has( "usage" ) && response.get( "usage" ).isJsonObject() ) {
			JsonObject u = response.getAsJsonObject( "usage" );
			usage = new TokenUsage( intOf( u, "prompt_tokens" ), intOf( u, "completion_tokens" ) );
		}
		return new ChatResponse( text, usage );
	}

	private static JsonObject message( String role, String content ) {
		JsonObject m = new JsonObject();
		m.addProperty( "role", role );
		m.addProperty( "content", content );
		return m;
	}

	static HttpClient newHttpClient() {
		return HttpClient.newBuilder()
				.version( HttpClient.Version.HTTP_1_1 )
				.connectTimeout( Duration.ofSeconds( 30 ) )
				.build();
	}

	static int intOf( JsonObject o, String name ) {
		return o.has( name ) && !o.get( name ).isJsonNull() ? o.get( name ).getAsInt() : 0;
	}

	/**
	 * A cloud provider without a key fails here, before any request is made.
	 */
	static void requireApiKey( LlmClientConfig config ) throws IOException {
		LlmProvider provider = config.getProvider();
		if ( provider == LlmProvider.OLLAMA || ( config.getApiKey() != null && !config.getApiKey().isBlank() ) ) {
			return;
		}
		throw new IOException( "No API key for " + provider.name().toLowerCase() + ": set api-key in the "
				+ ".llmserver file, " + ApiKeyResolver.propertyKey( provider )
				+ " in ~/.texto/api-keys.properties or the environment variable " + ApiKeyResolver.envVar( provider ) );
	}

	/**
	 * Posts the JSON body and returns the parsed JSON reply. A non-2xx status becomes an
	 * IOException carrying the status and the server's error message.
	 */
	static JsonObject post( HttpClient httpClient, HttpRequest.Builder request, String url, String body,
			LlmClientConfig config ) throws IOException {
		String provider = config.getProvider().name().toLowerCase();
		HttpResponse<String> response;
		try {
			response = httpClient.send( request.uri( URI.create( url ) )
					.header( "Content-Type", "application/json" )
					.POST( HttpRequest.BodyPublishers.ofString( body, StandardCharsets.UTF_8 ) )
					.build(), HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
		} catch ( InterruptedException e ) {
			Thread.currentThread().interrupt();
			throw new IOException( provider + " request to " + url + " was interrupted", e );
		} catch ( IOException e ) {
			// A refused connection carries no message of its own.
			throw new IOException( provider + " request to " + url + " failed: " + e, e );
		}
		if ( response.statusCode() / 100 != 2 ) {
			throw new IOException( provider + " request to " + url + " failed: HTTP " + response.statusCode()
					+ ": " + errorMessage( response.body() ) );
		}
		try {
			return new Gson().fromJson( response.body(), JsonObject.class );
		} catch ( JsonParseException e ) {
			throw new IOException( provider + " reply from " + url + " is not JSON: " + e.getMessage(), e );
		}
	}

	/**
	 * The message of an error reply: {"error": "..."} (Ollama), {"error": {"message": "..."}}
	 * (OpenAI, Azure, Anthropic), or the body itself.
	 */
	static String errorMessage( String body ) {
		try {
			JsonObject o = new Gson().fromJson( body, JsonObject.class );
			JsonElement error = o == null ? null : o.get( "error" );
			if ( error != null && error.isJsonPrimitive() ) {
				return error.getAsString();
			}
			if ( error != null && error.isJsonObject() && error.getAsJsonObject().has( "message" ) ) {
				return error.getAsJsonObject().get( "message" ).getAsString();
			}
		} catch ( RuntimeException ignored ) {
			// not JSON, fall through to the raw body
		}
		return body;
	}

}
