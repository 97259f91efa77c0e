package com.cyteto.texto.api;

import com.cyteto.texto.llm.Message;
import com.cyteto.texto.llmclient.LlmClient;
import com.cyteto.texto.llmclient.LlmClientFactory;
import com.cyteto.texto.site.SiteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * API class for testing LLM connectivity and functionality.
 * Parses a debug prompt with labeled sections (=== name ===) and invokes an LLM client.
 * Supports system prompt, optional conversation history, and user question.
 */
public class LlmDebug {

    // Pattern to match section delimiter lines: === sectionName ===
    private static final Pattern SECTION_PATTERN = Pattern.compile(
            "^=== (.+?) ===$", Pattern.MULTILINE );

    public LlmDebug() {
    }

    /**
     * Convenience method that creates an LLM client from site config.
     *
     * @param siteConfig     Site configuration (determines which LLM to use)
     * @param llmQuestionText   The debug prompt text with === sectionName === delimiters
     * @return The LLM response content
     * @throws IOException if LLM client creation fails or LLM call fails
     */
    public String perform( SiteConfig siteConfig, String llmQuestionText ) throws IOException {
        // The client is chosen by the site's chat LLM server.
        LlmClient llmClient = LlmClientFactory.create( siteConfig.getChatLlmServer() );
        return perform( llmClient, llmQuestionText );
    }

    /**
     * Sends a debug prompt to the LLM and returns the response.
     *
     * Expected input format:
     * <pre>
     * === SYSTEM PROMPT ===
     * (system prompt text)
     *
     * === CONVERSATION HISTORY ===
     * [USER] (previous user message)
     * [ASSISTANT] (assistant response)
     * ...
     *
     * === USER QUESTION ===
     * (final question to ask)
     * </pre>
     *
     * @param llmClient      LLM client to use for the call
     * @param llmQuestionText   The debug prompt text with === sectionName === delimiters
     * @return The LLM response content
     * @throws IOException              If the LLM call fails
     * @throws IllegalArgumentException If required sections are missing
     */
    public String perform( LlmClient llmClient, String llmQuestionText ) throws IOException {
        String systemPrompt = null;
        String userQuestion = null;
        List<Message> history = new ArrayList<>();

        // Split on section delimiters
        Matcher matcher = SECTION_PATTERN.matcher( llmQuestionText );

        // Each entry holds the marker's start and end offsets. A section's content runs from its
        // marker's end to the next marker's start, or to the end of the text.
        List<int[]> sectionStarts = new ArrayList<>();
        List<String> sectionNames = new ArrayList<>();

        // Find all section markers and their positions
        while ( matcher.find() ) {
            sectionNames.add( matcher.group( 1 ) );
            sectionStarts.add( new int[] { matcher.start(), matcher.end() } );
        }

        // Extract section contents
        for ( int i = 0; i < sectionNames.size(); i++ ) {
            int contentStart = sectionStarts.get( i )[1]; // end of marker line
            int contentEnd = ( i + 1 < sectionStarts.size() )
                    ? sectionStarts.get( i + 1 )[0]
                    : llmQuestionText.length();

            // Surrounding whitespace is stripped. An empty section still yields "", which passes
            // validation below. Text before the first marker and sections with unknown names are
            // ignored.
            String content = llmQuestionText.substring( contentStart, contentEnd ).strip();
            String name = sectionNames.get( i );

            if ( name.equals( "SYSTEM PROMPT" ) ) {
                systemPrompt = content;
            } else if ( name.equals( "USER QUESTION" ) || name.equals( "USER QUESTION (original)" ) ) {
                userQuestion = content;
            } else if ( name.equals( "CONVERSATION HISTORY" ) ) {
                history = parseHistory( content );
            }
        }

        // Validate required sections
        if ( systemPrompt == null ) {
            throw new IllegalArgumentException( "Missing required section: === SYSTEM PROMPT ===" );
        }
        if ( userQuestion == null ) {
            throw new IllegalArgumentException( "Missing required section: === USER QUESTION ===" );
        }

        // Call LLM
        if ( history.isEmpty() ) {
            return llmClient.chat( systemPrompt, userQuestion ).getText();
        } else {
            return llmClient.chat( systemPrompt, history, userQuestion ).getText();
        }
    }

    /**
     * Parses the conversation history section.
     * Format: [USER] content or [ASSISTANT] content, one per message.
     */
    private List<Message> parseHistory( String historyText ) {
        List<Message> messages = new ArrayList<>();

        // Match [USER] or [ASSISTANT] followed by content until the next line starting with a role marker or the end
        Pattern msgPattern = Pattern.compile(
                "\\[(USER|ASSISTANT)]\\s*(.*?)(?=\\n\\[(?:USER|ASSISTANT)]|$)",
                Pattern.DOTALL );
        Matcher matcher = msgPattern.matcher( historyText );

        while ( matcher.find() ) {
            String role = matcher.group( 1 );
            String content = matcher.group( 2 ).strip();
            if ( role.equals( "USER" ) ) {
                messages.add( Message.user( content ) );
            } else {
                messages.add( Message.assistant( content ) );
            }
        }

        return messages;
    }
}
