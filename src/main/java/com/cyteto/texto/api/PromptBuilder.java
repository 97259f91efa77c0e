/*
 * Builds the plain-text system prompts for two LLM calls from the site config: an answering prompt
 * that carries retrieved context chunks, and a planner prompt that lists the routing actions the
 * model must choose from. Both prompts branch on whether a pre-prompt is set and whether world
 * knowledge is allowed. The methods are static and stateless, so each call builds a new string
 * from its arguments.
 */
package com.cyteto.texto.api;

import com.google.gson.JsonObject;
import com.cyteto.texto.site.SiteConfig;

import java.util.Map;

/**
 * Builds system prompts for LLM answering and planning steps.
 */
public class PromptBuilder {

    /**
     * Constructs the system prompt for answering.
     * If PREPROMPT is set, it is used as the domain instruction; fixed operational rules are appended.
     * Otherwise uses a generic prompt.
     */
    public static String buildAnsweringPrompt(SiteConfig siteConfig, Map<String, JsonObject> expandedChunks) {
        StringBuilder sb = new StringBuilder();

        String prePrompt = siteConfig.getPrePrompt();
        // A null pre-prompt and an empty one are treated the same; a non-empty pre-prompt leads
        // the prompt, followed by a blank line and the fixed rules.
        if ( prePrompt != null && !prePrompt.isEmpty() ) {
            sb.append( prePrompt ).append( "\n\n" );
            // The world-knowledge flag chooses between letting the model add general knowledge and
            // limiting it strictly to the context.
            if ( siteConfig.isAllowWorldKnowledge() ) {
                sb.append( "Use the provided context as your primary source.\n" );
                sb.append( "You may supplement with your general knowledge where the context is insufficient.\n" );
            } else {
                sb.append( "Answer exclusively based on the context information provided below.\n" );
                sb.append( "If the information is not in the provided context, say so explicitly.\n" );
            }
            // The step-by-step and answer-language rules are added only in the pre-prompt branch,
            // not in the two generic prompts below.
            sb.append( "For how-to questions give a numbered step-by-step guide.\n" );
            sb.append( "Answer in the language of the question.\n" );
        } else if ( siteConfig.isAllowWorldKnowledge() ) {
            sb.append( "Use the following context as your primary source. " );
            sb.append( "You may supplement with your general knowledge where needed.\n" );
        } else {
            sb.append( "Use the following context to answer the question. " );
            sb.append( "If the answer is not in the context, say so.\n" );
        }

        // A null or empty map adds no Context section at all, so the prompt ends after the
        // instructions.
        if ( expandedChunks != null && !expandedChunks.isEmpty() ) {
            sb.append( "\nContext:\n" );
            int chunkNum = 1;
            // Chunks appear in the map's own iteration order. Numbering counts only payloads that
            // have a "text" field; for example, if the second of three lacks it, the others are
            // numbered 1 and 2.
            for ( JsonObject payload : expandedChunks.values() ) {
                if ( payload.has( "text" ) ) {
                    sb.append( "--- Context chunk " ).append( chunkNum++ ).append( " ---\n" );
                    sb.append( payload.get( "text" ).getAsString() );
                    sb.append( "\n\n" );
                }
            }
        }

        return sb.toString();
    }

    /**
     * Constructs the system prompt for conversation planning.
     * If PREPROMPT or a topic is set, they are appended so the planner knows the domain.
     */
    public static String buildPlannerPrompt(SiteConfig siteConfig, String toolSection) {
        StringBuilder sb = new StringBuilder();
        // The planner prompt always starts with the same role line and the same list of eight
        // actions; only the tool section, the knowledge-base block and the restriction note vary.
        sb.append( "You are a routing agent. Given a user question and conversation history, decide what to do.\n\n" );
        sb.append( "Available actions:\n" );
        sb.append( "- SEARCH_AND_ANSWER — search the knowledge base and answer (default for all questions)\n" );
        sb.append( "- SEARCH_ITERATIVE — decompose into sub-questions; list them as QUERIES: q1 | q2 | ...\n" );
        sb.append( "- ASK_CLARIFICATION — question is too ambiguous; specify what to ask as QUESTION: ...\n" );
        sb.append( "- SUMMARIZE — user wants an overview or summary; optionally specify TOPIC: what to summarize\n" );
        sb.append( "- CHITCHAT — greeting, thanks, or meta-question about the assistant itself\n" );
        sb.append( "- COMPARE — side-by-side comparison of two or more things; list them as ENTITIES: A | B | ...\n" );
        sb.append( "- GENERATE — user wants a document, draft, or template created; specify TASK: what to generate\n" );
        sb.append( "- TRANSLATE — user wants the answer in another language; specify LANGUAGE: target language\n" );
        // The tool section is inserted exactly as given between the action list and the output
        // rules, with no added separator, so it must bring its own line breaks.
        if ( toolSection != null && !toolSection.isEmpty() ) {
            sb.append( toolSection );
        }
        // These rules ask for a <think> block followed by exactly one action line plus optional
        // parameter lines.
        sb.append( "\nAlways start your response with <think>...</think> containing your reasoning.\n" );
        sb.append( "Then output exactly one action line, and optional parameter lines.\n" );
        sb.append( "Output nothing else.\n" );
        String prePrompt = siteConfig.getPrePrompt();
        String topic = siteConfig.getTopic();
        // The Knowledge base block appears if either the topic or the pre-prompt is non-empty, and
        // it lists the topic before the pre-prompt.
        if ( ( prePrompt != null && !prePrompt.isEmpty() ) || ( topic != null && !topic.isEmpty() ) ) {
            sb.append( "\nKnowledge base:\n" );
            if ( topic != null && !topic.isEmpty() ) sb.append( "Topic: " ).append( topic ).append( "\n" );
            if ( prePrompt != null && !prePrompt.isEmpty() ) sb.append( prePrompt ).append( "\n" );
        }
        // When world knowledge is not allowed, a note steers the planner toward SEARCH_AND_ANSWER
        // for questions related to the topic.
        if ( !siteConfig.isAllowWorldKnowledge() ) {
            sb.append( "\nThis knowledge base restricts answers to its own content. " );
            sb.append( "Always prefer SEARCH_AND_ANSWER for any question that could be related to the above topic. " );
            sb.append( "Do not use ANSWER_DIRECT for topic questions even if the concept seems familiar from general knowledge.\n" );
        }
        return sb.toString();
    }

}
