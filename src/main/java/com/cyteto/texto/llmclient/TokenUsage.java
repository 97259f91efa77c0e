package com.cyteto.texto.llmclient;

/**
 * Input and output token counts that an LLM server reported for one or more calls.
 */
public class TokenUsage {

	private final int inputTokens;
	private final int outputTokens;

	public TokenUsage( int inputTokens, int outputTokens ) {
		this.inputTokens = inputTokens;
		this.outputTokens = outputTokens;
	}

	public int getInputTokens() {
		return inputTokens;
	}

	public int getOutputTokens() {
		return outputTokens;
	}

	/**
	 * Returns a new usage holding the sums of both.
	 */
	public TokenUsage add( TokenUsage other ) {
		return new TokenUsage( inputTokens + other.inputTokens, outputTokens + other.outputTokens );
	}

	@Override
	public String toString() {
		return "input " + inputTokens + ", output " + outputTokens + ", total " + ( inputTokens + outputTokens );
	}

}
