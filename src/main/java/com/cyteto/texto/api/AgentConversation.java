package com.cyteto.texto.api;

import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.llm.Message;
import com.cyteto.texto.llmclient.ChatResponse;
import com.cyteto.texto.llmclient.LlmClient;
import com.cyteto.texto.llmclient.LlmClientConfig;
import com.cyteto.texto.llmclient.LlmClientFactory;
import com.cyteto.texto.llmclient.TokenUsage;
import com.cyteto.texto.pack.TextoPackLoader;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.site.SiteConfigException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Texto conversation with agentic capabilities.
 *
 * <p>On each {@link #ask(String, ToolContext)} call, a planner LLM decides how to handle the
 * user's message before retrieving context from the knowledge base. This
 * enables multi-step reasoning, chit-chat, summarisation, and iterative search.</p>
 *
 * <p>Instantiate via {@link #fromTexto(File, LlmClientConfig, LlmClientConfig)} for
 * quick setup from a {@code .texto} pack file, or via
 * {@link #AgentConversation(TextoConfig, SiteConfig, boolean, boolean)} for full control.</p>
 */
public class AgentConversation {

    private static final Logger log = LogManager.getLogger( AgentConversation.class );

    /**
     * Context window set for the duration of a SUMMARIZE or GENERATE turn and then restored. All
     * other actions use the configured window.
     */
    private static final int BROAD_CONTEXT_WINDOW = 15;

    private final TextoConfig config;
    private final SiteConfig siteConfig;
    private final boolean verbose;
    private final boolean denseOnly;

    private final Conversation conversation;
    private LlmClient plannerLlm;

    /**
     * Planner-level history, kept separately from the inner conversation's own history. Each
     * successful ask() adds exactly one user message followed by one assistant message. A failed
     * ask() adds nothing.
     */
    private final List<Message> agentHistory = new ArrayList<>();

    /** Optional progress tracker — receives step notifications and can request a stop. */
    private ProgressTracker progressTracker;

    // --- Tool registry ---

    private final List<Tool> tools = new ArrayList<>();
    /**
     * Upper bound on planner follow-up calls per question in TOOL_CALL. Each round runs one tool
     * and makes one planner call.
     */
    private static final int MAX_TOOL_ROUNDS = 5;

    /**
     * Registers a tool that the planner LLM can call during conversations.
     *
     * @param tool the tool to register
     */
    public void registerTool( Tool tool ) {
        // Registration order is the order tools appear in both prompts. Lookup takes the first
        // tool with a matching name, so a later tool with a duplicate name is never called.
        tools.add( tool );
    }

    /**
     * Creates an {@code AgentConversation} from a {@code .texto} pack file.
     *
     * <p>Uses a default {@link TextoConfig}.
     * To use a custom config, use the four-arg variant.</p>
     *
     * @param textoFile  path to the {@code .texto} pack file
     * @param chatLlm    chat/generation LLM configuration
     * @param plannerLlm planner LLM configuration (used for the decision step)
     * @return a ready-to-use {@code AgentConversation}
     */
    public static AgentConversation fromTexto( File textoFile,
                                                LlmClientConfig chatLlm,
                                                LlmClientConfig plannerLlm ) throws IOException, SiteConfigException {
        return fromTexto( textoFile, chatLlm, plannerLlm, new TextoConfig() );
    }

    /**
     * Creates an {@code AgentConversation} from a {@code .texto} pack file with a
     * custom {@link TextoConfig}.
     *
     * @param textoFile  path to the {@code .texto} pack file
     * @param chatLlm    chat/generation LLM configuration
     * @param plannerLlm planner LLM configuration (used for the decision step)
     * @param config     pre-configured Texto base configuration
     * @return a ready-to-use {@code AgentConversation}
     */
    public static AgentConversation fromTexto( File textoFile,
                                                LlmClientConfig chatLlm,
                                                LlmClientConfig plannerLlm,
                                                TextoConfig config ) throws IOException, SiteConfigException {
        // The chat and planner servers passed in replace whatever the pack file configured.
        SiteConfig siteConfig = TextoPackLoader.load( textoFile, config );
        siteConfig.getChat().setChatLlmServer( chatLlm );
        siteConfig.getChat().setPlannerLlmServer( plannerLlm );
        return new AgentConversation( config, siteConfig, false, false );
    }

    /**
     * Creates an {@code AgentConversation} with the given base config and site config.
     *
     * @param config     Texto configuration
     * @param siteConfig site configuration (must have {@code plannerLlmServer} set)
     * @param verbose    enable LLM trace logging
     * @param denseOnly  use dense-only search
     */
    public AgentConversation( TextoConfig config, SiteConfig siteConfig, boolean verbose, boolean denseOnly ) {
        this( config, siteConfig, verbose, denseOnly, null );
    }

    /**
     * Creates an {@code AgentConversation} with a progress tracker for step notifications.
     *
     * @param config          Texto configuration
     * @param siteConfig      site configuration (must have {@code plannerLlmServer} set)
     * @param verbose         enable LLM trace logging
     * @param denseOnly       use dense-only search
     * @param progressTracker optional progress tracker for step notifications and stop checks
     */
    public AgentConversation( TextoConfig config, SiteConfig siteConfig,
                               boolean verbose, boolean denseOnly,
                               ProgressTracker progressTracker ) {
        this.config = config;
        this.siteConfig = siteConfig;
        this.verbose = verbose;
        this.denseOnly = denseOnly;
        this.progressTracker = progressTracker;
        this.conversation = new Conversation( config, siteConfig, verbose, denseOnly, progressTracker );
        // Runs during construction. A bad tool provider class makes the constructor throw
        // IllegalArgumentException, and no instance is returned.
        loadToolProvider();
    }

    /**
     * Attaches a progress tracker after construction.
     *
     * @param progressTracker the tracker to attach (may be {@code null})
     */
    public void setProgressTracker( ProgressTracker progressTracker ) {
        this.progressTracker = progressTracker;
        // Also passed to the inner conversation, so its steps report to the same tracker and check
        // the same stop request.
        this.conversation.setProgressTracker( progressTracker );
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Answers a user question using the agentic planner → action → response loop.
     *
     * <p>The flow is:</p>
     * <ol>
     *   <li>Planner LLM decides the action (search, chitchat, summarize, …)</li>
     *   <li>Action executor retrieves context and generates the response</li>
     *   <li>Agent history is updated (always user+assistant pair)</li>
     * </ol>
     *
     * @param question    the user's message
     * @param toolContext context passed to tools; receives the site name and the question
     * @return the answer with planner reasoning, sources, and token usage
     */
    public AgentAnswer ask( String question, ToolContext toolContext ) {

        // toolContext must be non-null, because it is written before any other work. The question
        // is stored even when the planner picks no tool.
        toolContext.set( "siteName", siteConfig.getName() );
        toolContext.set( "question", question );

        TokenUsage totalUsage = null;

        try {

            // Step 1: Planner decision
            if ( progressTracker != null ) progressTracker.step( "Planning action" );
            String plannerSystem = buildPlannerSystemPrompt();
            // The planner sees prior turns as chat history, with the new question as the current
            // user turn.
            ChatResponse plannerResult = getPlannerLlm().chat( plannerSystem, agentHistory, question );
            totalUsage = accum( totalUsage, plannerResult.getTokenUsage() );
            String plannerResponse = plannerResult.getText();
            if ( verbose ) {
                log.info( "Planner response: " + plannerResponse );
            }

            // The reasoning is taken from the raw response and returned to the caller. Parsing
            // below uses only the text outside the think block.
            String thinkingText = extractThinking( plannerResponse );
            String plannerDecisionAndPlan = removeThinkingBlock( plannerResponse ).trim();

            // Step 2: Extract action
            String action = parseAction( plannerDecisionAndPlan );
            log.info( "Agent action: " + action );
            // Logged before the action runs, so the log records the decision even if the action
            // later fails.
            appendToLlmLog( plannerSystem, question, plannerResponse, action );

            // Step 3: Execute action
            String answerText;
            // Actions that do not search, such as CHITCHAT, ASK_CLARIFICATION and TOOL_CALL, keep
            // this empty source list.
            List<String> allSources = Collections.emptyList();

            switch ( action ) {

                case "ANSWER_DIRECT" -> {
                    // Fall back to SEARCH_AND_ANSWER so the answer comes with sources.
                    log.warn( "Planner returned ANSWER_DIRECT — falling back to SEARCH_AND_ANSWER" );
                    Answer fallback = conversation.ask( question );
                    answerText = fallback.getText();
                    allSources = fallback.getSources();
                }

                case "SEARCH_AND_ANSWER" -> {
                    Answer result = conversation.ask( question );
                    answerText = result.getText();
                    allSources = result.getSources();
                }

                case "SEARCH_ITERATIVE" -> {
                    // The planner is expected to write sub-queries as pipe-separated values on a
                    // QUERIES: line. Without that line, this falls back to the plain search.
                    List<String> subQueries = parseQueries( plannerDecisionAndPlan );
                    if ( subQueries.isEmpty() ) {
                        // Fallback to standard search
                        Answer fallback = conversation.ask( question );
                        answerText = fallback.getText();
                        allSources = fallback.getSources();
                    } else {
                        List<String> combined = new ArrayList<>();
                        StringBuilder intermediateAnswers = new StringBuilder();
                        for ( String subQuery : subQueries ) {
                            // Use a fresh conversation per sub-query
                            Conversation tempConv = new Conversation( config, siteConfig, verbose, denseOnly );
                            try {
                                Answer subAnswer = tempConv.ask( subQuery );
                                intermediateAnswers.append( "Sub-question: " ).append( subQuery ).append( "\n" );
                                intermediateAnswers.append( "Answer: " ).append( subAnswer.getText() ).append( "\n\n" );
                                combined.addAll( subAnswer.getSources() );
                            } finally {
                                // Close failures are ignored so that one sub-query cannot discard
                                // the answers already collected.
                                try { tempConv.close(); } catch ( IOException _ ) {}
                            }
                        }
                        // Synthesise the collected answers into a final answer
                        String synthesisSystem = "Based on the following answers to sub-questions, provide a comprehensive answer to the original question: " + question;
                        // This call gets no agent history. The sub-answers are the only context it
                        // sees.
                        ChatResponse synthesisResult = getPlannerLlm().chat( synthesisSystem, intermediateAnswers.toString() );
                        totalUsage = accum( totalUsage, synthesisResult.getTokenUsage() );
                        answerText = synthesisResult.getText();
                        // Deduplicate sources
                        allSources = new ArrayList<>( new LinkedHashSet<>( combined ) );
                    }
                }

                case "ASK_CLARIFICATION" -> {
                    String clarificationQuestion = parseClarificationQuestion( plannerDecisionAndPlan );
                    // No LLM call and no search. The planner's own QUESTION: line becomes the
                    // reply.
                    answerText = clarificationQuestion.isEmpty()
                        ? "Could you please clarify your question?"
                        : clarificationQuestion;
                }

                // Route OUT_OF_SCOPE to SEARCH_AND_ANSWER so the RAG pipeline
                // decides relevance.
                case "OUT_OF_SCOPE" -> {
                    log.warn( "Planner returned OUT_OF_SCOPE — falling back to SEARCH_AND_ANSWER" );
                    Answer fallback = conversation.ask( question );
                    answerText = fallback.getText();
                    allSources = fallback.getSources();
                }

                case "SUMMARIZE" -> {
                    String topic = parseSingleParam( plannerDecisionAndPlan, "TOPIC:" );
                    // With no TOPIC: line, the user's full question is used as the search text.
                    String searchQuery = topic.isEmpty() ? question : topic;
                    // Temporarily widen the context window; restored in finally.
                    int originalWindow = config.getContextWindow();
                    // The inner conversation was built with this same config object, so it sees
                    // the widened window during the ask below.
                    config.setContextWindow( BROAD_CONTEXT_WINDOW );
                    try {
                        Answer broadResult = conversation.ask( searchQuery );
                        String summarizeSystem = "Summarize the following information in a clear, concise way.";
                        ChatResponse summaryResult = getPlannerLlm().chat( summarizeSystem, broadResult.getText() );
                        totalUsage = accum( totalUsage, summaryResult.getTokenUsage() );
                        answerText = summaryResult.getText();
                        allSources = broadResult.getSources();
                    } finally {
                        // Runs even if the search or the LLM call throws, so later turns never
                        // keep the widened window.
                        config.setContextWindow( originalWindow );
                    }
                }

                case "CHITCHAT" -> {
                    String chitchatSystem = "You are a helpful assistant. Respond in a friendly, concise way. " +
                        "If asked what you can do, mention that you can search and answer questions about the knowledge base.";
                    // Unlike the other follow-up calls, chit-chat gets the full agent history so
                    // replies can refer to earlier turns.
                    ChatResponse chitchatResult = getPlannerLlm().chat( chitchatSystem, agentHistory, question );
                    totalUsage = accum( totalUsage, chitchatResult.getTokenUsage() );
                    answerText = chitchatResult.getText();
                }

                case "COMPARE" -> {
                    // The planner is expected to write entities as pipe-separated values on an
                    // ENTITIES: line. Each entity is sent as its own search query, so "A | B"
                    // gives two searches.
                    List<String> entities = parseListParam( plannerDecisionAndPlan, "ENTITIES:" );
                    if ( entities.isEmpty() ) {
                        Answer fallback = conversation.ask( question );
                        answerText = fallback.getText();
                        allSources = fallback.getSources();
                    } else {
                        List<String> combined = new ArrayList<>();
                        StringBuilder entityAnswers = new StringBuilder();
                        for ( String entity : entities ) {
                            Conversation tempConv = new Conversation( config, siteConfig, verbose, denseOnly );
                            try {
                                // Each entity goes to a separate conversation, not the main one.
                                // The main conversation's state is not touched by the comparison.
                                Answer subAnswer = tempConv.ask( entity );
                                entityAnswers.append( "### " ).append( entity ).append( "\n" );
                                entityAnswers.append( subAnswer.getText() ).append( "\n\n" );
                                combined.addAll( subAnswer.getSources() );
                            } finally {
                                try { tempConv.close(); } catch ( IOException _ ) {}
                            }
                        }
                        String compareSystem = "Compare the following entities side by side in a structured way, highlighting similarities and differences. Original question: " + question;
                        ChatResponse compareResult = getPlannerLlm().chat( compareSystem, entityAnswers.toString() );
                        totalUsage = accum( totalUsage, compareResult.getTokenUsage() );
                        answerText = compareResult.getText();
                        // Duplicates are removed while first-seen order is kept. For example,
                        // sources [a, b, a, c] become [a, b, c].
                        allSources = new ArrayList<>( new LinkedHashSet<>( combined ) );
                    }
                }

                case "GENERATE" -> {
                    String task = parseSingleParam( plannerDecisionAndPlan, "TASK:" );
                    String searchQuery = task.isEmpty() ? question : task;
                    // Temporarily widen the context window; restored in finally.
                    int originalWindow = config.getContextWindow();
                    // Same temporary widening as SUMMARIZE, again restored in finally.
                    config.setContextWindow( BROAD_CONTEXT_WINDOW );
                    try {
                        Answer searchResult = conversation.ask( searchQuery );
                        String generateSystem = "Using the following knowledge base content as context, fulfill this request: " + question;
                        ChatResponse generateResult = getPlannerLlm().chat( generateSystem, searchResult.getText() );
                        totalUsage = accum( totalUsage, generateResult.getTokenUsage() );
                        answerText = generateResult.getText();
                        allSources = searchResult.getSources();
                    } finally {
                        config.setContextWindow( originalWindow );
                    }
                }

                case "TRANSLATE" -> {
                    String language = parseSingleParam( plannerDecisionAndPlan, "LANGUAGE:" );
                    // Use dense-only search
                    Conversation denseConv = new Conversation( config, siteConfig, verbose, true );
                    try {
                        // denseConv was built with dense-only search forced on, whatever this
                        // instance's denseOnly setting is.
                        Answer searchResult = denseConv.ask( question );
                        // With no LANGUAGE: line, the target language is left for the model to
                        // infer from the text.
                        String targetLanguage = language.isEmpty() ? "the user's language" : language;
                        String translateSystem = "Translate the following text into " + targetLanguage + ". Output only the translation, nothing else.";
                        ChatResponse translateResult = getPlannerLlm().chat( translateSystem, searchResult.getText() );
                        totalUsage = accum( totalUsage, translateResult.getTokenUsage() );
                        answerText = translateResult.getText();
                        allSources = searchResult.getSources();
                    } finally {
                        try { denseConv.close(); } catch ( IOException _ ) {}
                    }
                }

                case "TOOL_CALL" -> {
                    if ( progressTracker != null ) progressTracker.step( "Executing tool" );
                    String toolSystem = buildToolLoopSystemPrompt();
                    StringBuilder toolResultsContext = new StringBuilder();
                    // Round 0 parses FUNCTION: and PARAM: lines from the planner's first response.
                    // Later rounds parse the follow-up response instead.
                    String currentAction = plannerDecisionAndPlan;

                    answerText = null;
                    // If the model asks for a tool in every round, answerText stays null and the
                    // summary call below produces the answer.
                    for ( int round = 0; round < MAX_TOOL_ROUNDS; round++ ) {
                        String functionName = parseSingleParam( currentAction, "FUNCTION:" );
                        Map<String, String> toolParams = parseToolParams( currentAction );

                        // Function names are matched exactly and case-sensitively. A missing
                        // FUNCTION: line gives "", which matches no tool.
                        Tool tool = tools.stream()
                            .filter( t -> t.getName().equals( functionName ) )
                            .findFirst()
                            .orElse( null );

                        if ( tool != null ) {
                            // Only the parameters of a known tool are cleaned by type. Keys that
                            // the tool does not declare pass through unchanged.
                            toolParams = sanitizeToolParams( toolParams, tool );
                        }

                        String toolResult;
                        if ( tool == null ) {
                            toolResult = "Error: unknown tool '" + functionName + "'";
                            log.warn( "Unknown tool requested by LLM: " + functionName );
                        } else {
                            try {
                                // Tool exceptions and unknown tool names become "Error: ..." text.
                                // That text is fed back to the model as the result instead of
                                // aborting the turn.
                                toolResult = tool.execute( toolParams, toolContext );
                            } catch ( Exception e ) {
                                toolResult = "Error: " + e.getMessage();
                                log.warn( "Tool '{}' failed: {}", functionName, e.getMessage() );
                            }
                        }

                        toolResultsContext.append( "Tool: " ).append( functionName ).append( "\n" );
                        toolResultsContext.append( "Result: " ).append( toolResult ).append( "\n\n" );

                        // Each planner call is stateless here, so every round resends the results
                        // of all earlier rounds. The input therefore grows with each round.
                        String followUp = "Tool results:\n" + toolResultsContext + "\nUser question: " + question;
                        ChatResponse followUpResult = getPlannerLlm().chat( toolSystem, followUp );
                        totalUsage = accum( totalUsage, followUpResult.getTokenUsage() );

                        String followUpResponse = followUpResult.getText();
                        String followUpStripped = removeThinkingBlock( followUpResponse ).trim();
                        String followUpAction = parseAction( followUpStripped );

                        appendToolRoundToLlmLog( round, functionName, toolParams, toolResult,
                            followUp, followUpResponse, followUpStripped, followUpAction );

                        // A further TOOL_CALL makes its text the source for the next round's
                        // FUNCTION: and PARAM: lines.
                        if ( "TOOL_CALL".equals( followUpAction ) ) {
                            currentAction = followUpStripped;
                            continue;
                        }

                        // The model may still prefix its answer with an ACTION: line. (?m) makes ^
                        // and $ match on each line, so every such line is removed and the rest is
                        // kept.
                        answerText = followUpStripped.replaceAll( "(?m)^ACTION:.*$", "" ).trim();
                        break;
                    }

                    // Also covers a follow-up that was nothing but an ACTION: line or a think
                    // block, which leaves an empty string after stripping.
                    if ( answerText == null || answerText.isEmpty() ) {
                        String summarySystem = "Based on the tool results, answer the user question concisely.";
                        String summaryInput = "Tool results:\n" + toolResultsContext + "\nQuestion: " + question;
                        ChatResponse summaryResult = getPlannerLlm().chat( summarySystem, summaryInput );
                        totalUsage = accum( totalUsage, summaryResult.getTokenUsage() );
                        answerText = summaryResult.getText();
                    }
                }

                default -> {
                    // Unknown action — fallback to search
                    log.warn( "Unknown agent action: " + action + " — falling back to SEARCH_AND_ANSWER" );
                    Answer fallback = conversation.ask( question );
                    answerText = fallback.getText();
                    allSources = fallback.getSources();
                }
            }

            // Step 4: Update agent history (always the user question + assistant answer)
            agentHistory.add( Message.user( question ) );
            agentHistory.add( Message.assistant( answerText ) );

            // Roles whose model is not configured are left out of the map.
            Map<String, String> modelsUsed = buildModelsUsed();
            return new AgentAnswer( thinkingText, answerText, allSources, totalUsage, modelsUsed );

        } catch ( StopProgressException e ) {
            // A stop request becomes an unchecked exception. Agent history is not updated for the
            // stopped question.
            throw new RuntimeException( "Agent conversation was stopped by user.", e );
        } catch ( IOException e ) {
            // Only the message is logged here. The full cause travels in the rethrown exception.
            log.error( "Agent error: " + e.getMessage() );
            throw new RuntimeException( e );
        }
    }

    /**
     * Clears the conversation history (both agent history and the underlying
     * RAG conversation).
     */
    public void clearHistory() {
        agentHistory.clear();
        conversation.clearHistory();
    }

    /**
     * Returns the agent-level conversation history.
     *
     * @return unmodifiable list of messages
     */
    public List<Message> getHistory() {
        return Collections.unmodifiableList( agentHistory );
    }

    /**
     * Closes the underlying RAG conversation and releases resources.
     */
    public void close() throws IOException {
        conversation.close();
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Lazily creates the planner LLM client on first use.
     */
    private LlmClient getPlannerLlm() {
        // Created on the first ask(), not in the constructor, so a missing planner server only
        // fails when the planner is first needed.
        if ( plannerLlm == null ) {
            plannerLlm = LlmClientFactory.create( siteConfig.getPlannerLlmServer() );
        }
        return plannerLlm;
    }

    private void loadToolProvider() {
        String className = siteConfig.getToolProviderClass();
        if ( className == null || className.isBlank() ) return;
        try {
            // The class must be on the classpath and have a public no-arg constructor. The
            // ClassCastException catch must stay ahead of the general Exception catch, or Java
            // rejects it as unreachable.
            Class<?> clazz = Class.forName( className );
            ToolProvider provider = (ToolProvider) clazz.getDeclaredConstructor().newInstance();
            for ( Tool tool : provider.getTools() ) {
                registerTool( tool );
            }
            // The count comes from a second getTools() call, not from the list that was
            // registered.
            log.info( "Loaded tool provider '{}' with {} tool(s)", provider.getName(), provider.getTools().size() );
        } catch ( ClassNotFoundException e ) {
            throw new IllegalArgumentException( "Tool provider class not found: " + className, e );
        } catch ( ClassCastException e ) {
            throw new IllegalArgumentException( "Class does not implement ToolProvider: " + className, e );
        } catch ( Exception e ) {
            throw new IllegalArgumentException( "Failed to instantiate tool provider: " + className, e );
        }
    }

    /**
     * Builds the planner system prompt from {@link PromptBuilder}.
     */
    private String buildPlannerSystemPrompt() {
        // The tool section is inserted into the planner prompt. It is an empty string when no
        // tools are registered.
        return PromptBuilder.buildPlannerPrompt( siteConfig, buildToolSection() );
    }

    private String buildToolSection() {
        // With no tools, TOOL_CALL is never offered to the planner. If the planner still returns
        // TOOL_CALL, every lookup reports an unknown tool.
        if ( tools.isEmpty() ) return "";

        StringBuilder sb = new StringBuilder();
        sb.append( "- TOOL_CALL — call an external tool\n" );
        sb.append( "\nAvailable tools:\n" );
        for ( Tool tool : tools ) {
            sb.append( "- " ).append( tool.getName() ).append( "(" );
            List<ToolParam> params = tool.getParameters();
            for ( int i = 0; i < params.size(); i++ ) {
                if ( i > 0 ) sb.append( ", " );
                sb.append( params.get( i ).getName() );
            }
            sb.append( "): " ).append( tool.getDescription() ).append( "\n" );
            for ( ToolParam p : params ) {
                sb.append( "  - " ).append( p.getName() ).append( " (" ).append( p.getType().name() ).append( ")" )
                    .append( ": " ).append( p.getDescription() ).append( "\n" );
            }
        }

        // This format must match parseToolParams and parseSingleParam("FUNCTION:"). The same text
        // appears in buildToolLoopSystemPrompt, and the two must change together.
        sb.append( "\nTo call a tool use EXACTLY this format — every parameter on its own PARAM: line:\n" );
        sb.append( "TOOL_CALL\n" );
        sb.append( "FUNCTION: project-info\n" );
        sb.append( "PARAM: calculateCostVariance=true\n" );
        sb.append( "PARAM: maxEntryCount=10\n" );
        sb.append( "END_TOOL_CALL\n" );
        sb.append( "IMPORTANT: Every parameter MUST start with \"PARAM: \". Never write bare key=value lines.\n" );
        sb.append( "IMPORTANT: Each PARAM: line must contain only the key=value — no comments, reasoning, or extra text on the same line.\n" );
        sb.append( "IMPORTANT: Always end a tool call block with END_TOOL_CALL on its own line. Do not write anything after a PARAM: line until END_TOOL_CALL.\n" );
        return sb.toString();
    }

    /**
     * Used for every follow-up call in the tool loop. It offers the same tools and call format as
     * the planner prompt, plus the option of a plain final answer.
     */
    private String buildToolLoopSystemPrompt() {
        StringBuilder sb = new StringBuilder();
        sb.append( "You are answering a user question. Tool results are provided below.\n" );
        sb.append( "You may call another tool or provide your final answer directly (no action prefix needed).\n" );
        sb.append( "\nAvailable tools:\n" );
        for ( Tool tool : tools ) {
            sb.append( "- " ).append( tool.getName() ).append( "(" );
            List<ToolParam> params = tool.getParameters();
            for ( int i = 0; i < params.size(); i++ ) {
                if ( i > 0 ) sb.append( ", " );
                sb.append( params.get( i ).getName() );
            }
            sb.append( "): " ).append( tool.getDescription() ).append( "\n" );
            for ( ToolParam p : params ) {
                sb.append( "  - " ).append( p.getName() ).append( " (" ).append( p.getType().name() ).append( ")" )
                    .append( ": " ).append( p.getDescription() ).append( "\n" );
            }
        }
        sb.append( "\nTo call another tool use EXACTLY this format — every parameter on its own PARAM: line:\n" );
        sb.append( "TOOL_CALL\n" );
        sb.append( "FUNCTION: project-info\n" );
        sb.append( "PARAM: calculateCostVariance=true\n" );
        sb.append( "PARAM: maxEntryCount=10\n" );
        sb.append( "END_TOOL_CALL\n" );
        sb.append( "IMPORTANT: Every parameter MUST start with \"PARAM: \". Never write bare key=value lines.\n" );
        sb.append( "IMPORTANT: Each PARAM: line must contain only the key=value — no comments, reasoning, or extra text on the same line.\n" );
        sb.append( "IMPORTANT: Always end a tool call block with END_TOOL_CALL on its own line. Do not write anything after a PARAM: line until END_TOOL_CALL.\n" );
        return sb.toString();
    }

    /**
     * Extracts the planner reasoning from &lt;think&gt;&lt;/think&gt; tags.
     *
     * @param response raw planner response
     * @return the text inside &lt;think&gt; tags, or an empty string if absent
     */
    private String extractThinking( String response ) {
        final String OPEN = "<think>";
        final String CLOSE = "</think>";
        // Only the first <think> and the first </think> are considered. If the close tag comes
        // first, or either tag is missing, the result is "".
        int start = response.indexOf( OPEN );
        int end = response.indexOf( CLOSE );
        if ( start >= 0 && end > start ) {
            return response.substring( start + OPEN.length(), end ).trim();
        }
        return "";
    }

    /**
     * Strips the &lt;think&gt;&lt;/think&gt; block from the planner response,
     * returning only the structured decision + plan part.
     *
     * @param response raw planner response
     * @return response with &lt;think&gt; block removed
     */
    private String removeThinkingBlock( String response ) {
        final String OPEN = "<think>";
        final String CLOSE = "</think>";
        int start = response.indexOf( OPEN );
        int end = response.indexOf( CLOSE );
        // Uses the same tag rule as extractThinking, so the two methods always agree on whether a
        // block was found. Text before and after the block is kept. For example,
        // "A<think>x</think>B" becomes "AB".
        if ( start >= 0 && end > start ) {
            // Remove from start of OPEN to end of CLOSE (inclusive)
            String before = response.substring( 0, start );
            String after = response.substring( end + CLOSE.length() );
            return before + after;
        }
        return response;
    }

    /**
     * Bare action words are recognised only if they are in this set. Values after "ACTION:" are
     * not checked against it, and unknown values fall to the default branch of the switch.
     */
    private static final Set<String> KNOWN_ACTIONS = new HashSet<>(
        Arrays.asList(
            "ANSWER_DIRECT", "SEARCH_AND_ANSWER", "SEARCH_ITERATIVE",
            "ASK_CLARIFICATION", "OUT_OF_SCOPE", "SUMMARIZE", "CHITCHAT",
            "COMPARE", "GENERATE", "TRANSLATE", "TOOL_CALL"
        )
    );

    /**
     * Parses the {@code ACTION:} line from the planner response.
     *
     * <p>Accepts both the canonical {@code ACTION: VALUE} form and a bare
     * action word on a line by itself.</p>
     *
     * @param response stripped planner response (without &lt;think&gt; block)
     * @return action name (e.g. "SEARCH_AND_ANSWER"); "SEARCH_AND_ANSWER" if none is found
     */
    private String parseAction( String response ) {
        // The first matching line wins. "ACTION: COMPARE" gives "COMPARE", and a line reading just
        // "CHITCHAT" gives "CHITCHAT". Matching is case-sensitive.
        for ( String line : response.split( "\\r?\\n" ) ) {
            line = line.trim();
            if ( line.startsWith( "ACTION:" ) ) {
                return line.substring( "ACTION:".length() ).trim();
            }
            // Tolerate bare action words without the "ACTION:" prefix
            if ( KNOWN_ACTIONS.contains( line ) ) {
                return line;
            }
        }
        // No recognisable action means a plain knowledge-base search.
        return "SEARCH_AND_ANSWER";
    }

    /**
     * Parses the {@code QUERIES:} line from the planner response for SEARCH_ITERATIVE.
     *
     * @param response stripped planner response
     * @return list of sub-query strings
     */
    private List<String> parseQueries( String response ) {
        return parseListParam( response, "QUERIES:" );
    }

    private void appendToLlmLog( String systemPrompt, String userQuestion, String response, String action ) {
        try {
            // The file is opened in append mode, so each call adds a record to the end. Write
            // failures only produce a warning and never break the answer.
            File logFile = new File( config.getSiteTempDir( siteConfig ), "llm.log" );
            logFile.getParentFile().mkdirs();
            String timestamp = LocalDateTime.now().format( DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" ) );
            try ( BufferedWriter w = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( logFile, true ), StandardCharsets.UTF_8 ) ) ) {
                w.write( "════════════════════════════════════════════════════════════\n" );
                w.write( "PLANNER CALL  " + timestamp + "\n" );
                w.write( "════════════════════════════════════════════════════════════\n" );
                w.write( "=== SYSTEM PROMPT ===\n\n" );
                w.write( systemPrompt );
                w.write( "\n\n" );
                // Written before the current turn is added to history, so this shows exactly the
                // history the planner received.
                if ( !agentHistory.isEmpty() ) {
                    w.write( "=== HISTORY ===\n\n" );
                    for ( Message msg : agentHistory ) {
                        w.write( "[" + msg.getRole().getValue() + "] " + msg.getContent() + "\n\n" );
                    }
                }
                w.write( "=== USER QUESTION ===\n\n" );
                w.write( userQuestion );
                w.write( "\n\n" );
                w.write( "=== PLANNER RESPONSE ===\n\n" );
                w.write( response );
                w.write( "\n\n" );
                w.write( "=== ACTION CHOSEN ===\n\n" );
                w.write( action );
                w.write( "\n\n" );
            }
        } catch ( IOException e ) {
            log.warn( "Could not write llm.log: " + e.getMessage() );
        }
    }

    /**
     * Writes one record per tool round. Round numbers start at 0.
     */
    private void appendToolRoundToLlmLog( int round, String functionName, Map<String, String> params,
                                           String toolResult, String followUp, String followUpResponse,
                                           String followUpStripped, String followUpAction ) {
        try {
            File logFile = new File( config.getSiteTempDir( siteConfig ), "llm.log" );
            logFile.getParentFile().mkdirs();
            String timestamp = LocalDateTime.now().format( DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" ) );
            try ( BufferedWriter w = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( logFile, true ), StandardCharsets.UTF_8 ) ) ) {
                w.write( "────────────────────────────────────────────────────────────\n" );
                w.write( "TOOL ROUND " + round + "  " + timestamp + "\n" );
                w.write( "────────────────────────────────────────────────────────────\n" );
                w.write( "=== FUNCTION ===\n\n" );
                w.write( functionName + "\n\n" );
                w.write( "=== PARAMS ===\n\n" );
                for ( Map.Entry<String, String> e : params.entrySet() ) {
                    w.write( "  " + e.getKey() + " = " + e.getValue() + "\n" );
                }
                w.write( "\n" );
                w.write( "=== TOOL RESULT ===\n\n" );
                w.write( toolResult );
                w.write( "\n\n" );
                w.write( "=== FOLLOW-UP MESSAGE SENT TO LLM ===\n\n" );
                w.write( followUp );
                w.write( "\n\n" );
                w.write( "=== FOLLOW-UP RESPONSE FROM LLM ===\n\n" );
                w.write( followUpResponse );
                w.write( "\n\n" );
                w.write( "=== AFTER THINK BLOCK ===\n\n" );
                w.write( followUpStripped );
                w.write( "\n\n" );
                w.write( "=== ACTION ===\n\n" );
                w.write( followUpAction );
                w.write( "\n\n" );
            }
        } catch ( IOException e ) {
            log.warn( "Could not write llm.log tool round: " + e.getMessage() );
        }
    }

    private String parseClarificationQuestion( String response ) {
        return parseSingleParam( response, "QUESTION:" );
    }

    /**
     * Extracts the value of a single named parameter line (e.g. {@code TOPIC:}, {@code LANGUAGE:}).
     *
     * @param response stripped planner response
     * @param prefix   the parameter prefix to search for (e.g. {@code "TOPIC:"})
     * @return the parameter value, or an empty string if not found
     */
    private String parseSingleParam( String response, String prefix ) {
        // Returns the value from the first line that starts with the prefix, after trimming.
        // Matching is case-sensitive, so "topic:" does not match "TOPIC:".
        for ( String line : response.split( "\\r?\\n" ) ) {
            line = line.trim();
            if ( line.startsWith( prefix ) ) {
                return line.substring( prefix.length() ).trim();
            }
        }
        return "";
    }

    /**
     * Strips extra text appended by the planner to parameter values.
     *
     * <p>Models sometimes append commentary or reasoning after the actual value
     * (e.g. {@code 2026-04-10 Get tasks for next week.} or
     * {@code 7 to include more tasks without overwhelming.}).
     * This method truncates the value based on the declared parameter type.</p>
     */
    private Map<String, String> sanitizeToolParams( Map<String, String> params, Tool tool ) {
        // Builds a lookup from parameter name to its declared type, so the values below can be
        // cleaned by type.
        Map<String, ToolParamType> typeMap = new LinkedHashMap<>();
        for ( ToolParam p : tool.getParameters() ) {
            typeMap.put( p.getName(), p.getType() );
        }

        Map<String, String> sanitized = new LinkedHashMap<>();
        for ( Map.Entry<String, String> entry : params.entrySet() ) {
            String name = entry.getKey();
            String raw = entry.getValue();
            ToolParamType type = typeMap.get( name );
            // Parameters that the tool does not declare keep their raw value.
            String clean = type != null ? sanitizeParamValue( raw, type ) : raw;
            sanitized.put( name, clean );
        }
        return sanitized;
    }

    private String sanitizeParamValue( String raw, ToolParamType type ) {
        switch ( type ) {
            case NUMBER -> {
                // Keep leading digits (and optional leading '-'), strip trailing text
                int end = 0;
                // An optional leading minus sign, then digits and dots. For example, "7 to include
                // more" becomes "7" and "-3.5 units" becomes "-3.5". A value with no leading digit
                // is returned unchanged.
                if ( end < raw.length() && raw.charAt( end ) == '-' ) end++;
                while ( end < raw.length() && ( Character.isDigit( raw.charAt( end ) ) || raw.charAt( end ) == '.' ) ) end++;
                String kept = raw.substring( 0, end );
                return kept.chars().anyMatch( Character::isDigit ) ? kept : raw;
            }
            case DATE -> {
                // Keep YYYY-MM-DD or DD.MM.YYYY
                if ( raw.length() >= 10 && raw.charAt( 4 ) == '-' && raw.charAt( 7 ) == '-' ) {
                    // A value with dashes at positions 4 and 7 keeps its first ten characters, so
                    // "YYYY-MM-DD plus text" becomes "YYYY-MM-DD".
                    return raw.substring( 0, 10 );
                }
                // Dotted date: digits and up to two dots (e.g. 25.01.2026)
                int i = 0;
                int dots = 0;
                // Reads digits and at most two dots. For example, "1.2.3 next week" becomes
                // "1.2.3". A value with fewer than two dots, such as "12.5 days", is returned
                // unchanged.
                while ( i < raw.length() ) {
                    char c = raw.charAt( i );
                    if ( Character.isDigit( c ) ) {
                        i++;
                    } else if ( c == '.' && dots < 2 ) {
                        dots++;
                        i++;
                    } else {
                        break;
                    }
                }
                // Only truncate if we found a plausible date pattern (two dots = DD.MM.YYYY)
                return ( dots == 2 && i > 0 ) ? raw.substring( 0, i ) : raw;
            }
            case BOOLEAN -> {
                // Keep true/false, strip trailing text
                String lower = raw.toLowerCase();
                // Case-insensitive prefix match, so "True, because..." becomes "true". Any other
                // value is passed through unchanged.
                if ( lower.startsWith( "true" ) ) return "true";
                if ( lower.startsWith( "false" ) ) return "false";
                return raw;
            }
            default -> {
                return raw;
            }
        }
    }

    /**
     * Parses tool call parameters from the planner response.
     *
     * <p>Lines prefixed with {@code PARAM:} are recognised as parameters. Bare
     * key=value lines are accepted too if the key looks like a parameter name and
     * is neither an action nor {@code FUNCTION}/{@code ACTION}. Parsing stops at
     * {@code END_TOOL_CALL}.</p>
     *
     * @param block text containing the tool call section
     * @return map of parameter names to their values
     */
    private Map<String, String> parseToolParams( String block ) {
        Map<String, String> params = new LinkedHashMap<>();
        for ( String line : block.split( "\\r?\\n" ) ) {
            line = line.trim();
            // Lines after END_TOOL_CALL are ignored, so trailing commentary is never parsed as
            // parameters.
            if ( line.equals( "END_TOOL_CALL" ) ) break;
            if ( line.startsWith( "PARAM:" ) ) {
                String kv = line.substring( "PARAM:".length() ).trim();
                int eq = kv.indexOf( '=' );
                // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c". A line
                // with no key, such as "=x", is skipped. A repeated key keeps its last value.
                if ( eq > 0 ) {
                    params.put( kv.substring( 0, eq ).trim(), kv.substring( eq + 1 ).trim() );
                }
            } else {
                // Tolerate bare key=value lines for models that drop the PARAM:
                // prefix. Accept only valid parameter-name shapes
                // (identifier characters, optional hyphens).
                int eq = line.indexOf( '=' );
                if ( eq > 0 ) {
                    String key = line.substring( 0, eq ).trim();
                    // Keys with spaces are rejected, so prose like "note that x=5" is not taken as
                    // a parameter. Action names and FUNCTION/ACTION keys are also rejected.
                    if ( key.matches( "[A-Za-z][A-Za-z0-9_-]*" )
                        && !KNOWN_ACTIONS.contains( key )
                        && !key.equalsIgnoreCase( "FUNCTION" )
                        && !key.equalsIgnoreCase( "ACTION" ) ) {
                        params.put( key, line.substring( eq + 1 ).trim() );
                    }
                }
            }
        }
        return params;
    }

    /**
     * Parses a pipe-delimited list parameter (e.g. {@code ENTITIES:} or {@code QUERIES:}).
     *
     * @param block text containing the parameter
     * @param prefix the parameter prefix (e.g. {@code "ENTITIES:"})
     * @return list of trimmed non-empty items
     */
    private List<String> parseListParam( String block, String prefix ) {
        List<String> items = new ArrayList<>();
        for ( String line : block.split( "\\r?\\n" ) ) {
            line = line.trim();
            if ( line.startsWith( prefix ) ) {
                String rest = line.substring( prefix.length() ).trim();
                // Splits on '|' and drops empty items, so "A | B || C" gives [A, B, C].
                for ( String item : rest.split( "\\|" ) ) {
                    String trimmed = item.trim();
                    if ( !trimmed.isEmpty() ) {
                        items.add( trimmed );
                    }
                }
                // Only the first line with the prefix is read.
                break;
            }
        }
        return items;
    }

    /**
     * Builds the set of models that participated in this answer:
     * the planner LLM, the chat LLM used by the inner RAG conversation,
     * and the embedding model used for vector search.
     */
    private Map<String, String> buildModelsUsed() {
        Map<String, String> models = new LinkedHashMap<>();
        putModel( models, "chat",      siteConfig.getChatLlmServer() );
        putModel( models, "planner",   siteConfig.getPlannerLlmServer() );
        putModel( models, "embedding", config.getEmbeddingServer() );
        return models;
    }

    private static void putModel( Map<String, String> models, String role, LlmClientConfig cfg ) {
        // A null config or a null or blank model name means that role is left out.
        if ( cfg != null && cfg.getModel() != null && !cfg.getModel().isBlank() ) {
            models.put( role, cfg.getModel() );
        }
    }

    private static TokenUsage accum( TokenUsage current, TokenUsage next ) {
        // Either value may be null. The result is null only when both are null.
        if ( current == null ) return next;
        if ( next == null ) return current;
        return current.add( next );
    }
}
