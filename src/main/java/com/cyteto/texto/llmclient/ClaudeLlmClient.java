/*
 * Sends one chat turn to Anthropic's messages API and returns the joined reply text with token
 * counts. chat first checks that a key is present, then builds a JSON body with the model,
 * max_tokens, an optional system field, and the history followed by the new user message. It adds
 * the key and version headers and passes the request to OpenAiCompatClient.post, which sets the
 * URI, content type and POST body and turns failures into IOException. The two-argument chat is
 * the same call with an empty history.
 */
package com.cyteto.texto.llmclient;

import com.cyteto.texto.llm.Message;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;

/**
 * Client for Anthropic's messages API. The system prompt goes into the top-level "system" field,
 * the history and the user message into "messages".
 */
public class ClaudeLlmClient implements LlmClient {

	/**
	 * Sent as the anthropic-version header whenever the config gives no api version.
	 */
	private static final String DEFAULT_API_VERSION = "2023-06-01";

	/** The messages API requires an upper bound for the reply length. */
	private static final int MAX_TOKENS = 4096;

	private final LlmClientConfig config;
	private final HttpClient httpClient;
	private final Gson gson = new Gson();

	public ClaudeLlmClient( LlmClientConfig config ) {
		this.config = config;
		// Shares OpenAiCompatClient's client settings: HTTP/1.1 and a 30-second connect timeout.
		this.httpClient = OpenAiCompatClient.newHttpClient();
	}

	@Override
	public ChatResponse chat( String systemPrompt, String userMessage ) throws IOException {
		return chat( systemPrompt, List.of(), userMessage );
	}

	@Override
	public ChatResponse chat( String systemPrompt, List<Message> history, String userMessage ) throws IOException {
		OpenAiCompatClient.requireApiKey( config );

		JsonArray messages = new JsonArray();
		for ( Message msg : history ) {
			// History messages keep their order ahead of the new user message and use each role's
			// lowercase API name from getValue.
			messages.add( message( msg.getRole().getValue(), msg.getContent() ) );
		}
		messages.add( message( "user", userMessage ) );

		JsonObject body = new JsonObject();
		body.addProperty( "model", config.getModel() );
		body.addProperty( "max_tokens", MAX_TOKENS );
		// An empty system prompt is left out.
		if ( systemPrompt != null && !systemPrompt.isEmpty() ) {
			body.addProperty( "system", systemPrompt );
		}
		body.add( "messages", messages );

		String apiVersion = config.getApiVersion() != null ? config.getApiVersion() : DEFAULT_API_VERSION;
		HttpRequest.Builder request = HttpRequest.newBuilder()
				.header( "x-api-key", config.getApiKey() )
				.header( "anthropic-version", apiVersion );

		JsonObject response = OpenAiCompatClient.post( httpClient, request, config.getUrl(), gson.toJson( body ), config );

		// The reply is a list of content blocks; the text blocks are joined.
		StringBuilder text = new StringBuilder();
		for ( JsonElement block : response.getAsJsonArray( "content" ) ) {
			JsonObject b = block.getAsJsonObject();
			// Only blocks of type "text" contribute, and they are concatenated with no separator;
			// other block types are skipped.
			if ( "text".equals( b.get( "type" ).getAsString() ) ) {
				text.append( b.get( "text" ).getAsString() );
			}
		}

		// usage stays null when the reply has no usage object, and a missing or null count inside
		// it becomes 0 through intOf.
		TokenUsage usage = null;
		if ( response.has( "usage" ) && response.get( "usage" ).isJsonObject() ) {
			JsonObject u = response.getAsJsonObject( "usage" );
			usage = new TokenUsage( OpenAiCompatClient.intOf( u, "input_tokens" ), OpenAiCompatClient.intOf( u, "output_tokens" ) );
		}
		return new ChatResponse( text.toString(), usage );
	}

	private static JsonObject message( String role, String content ) {
		JsonObject m = new JsonObject();
		m.addProperty( "role", role );
		m.addProperty( "content", content );
		return m;
	}

}
