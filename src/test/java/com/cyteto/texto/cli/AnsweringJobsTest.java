/*
 * Runs the command-line jobs end to end over one shared ingestion: ingest writes a site cafe whose
 * sources are a local docs folder and a small web site served by SimpleFileServer, starts the LLM
 * server through StandIn for embeddings and chat, and runs IngestCommand once into work and data
 * directories under root. The other tests reuse that static state, calling EmbedCommand,
 * SearchCommand, Question, Conversation, AgentConversation and PackCommand on cafe.site; several
 * read work/cafe/llm-question.txt to see the prompt last sent to the chat server. The shared
 * TextoConfig is changed in one test and set back in finally.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.api.AgentAnswer;
import com.cyteto.texto.api.AgentConversation;
import com.cyteto.texto.api.Answer;
import com.cyteto.texto.api.Conversation;
import com.cyteto.texto.api.Question;
import com.cyteto.texto.api.Tool;
import com.cyteto.texto.api.ToolContext;
import com.cyteto.texto.api.ToolParam;
import com.cyteto.texto.api.ToolParamType;
import com.cyteto.texto.api.ToolProvider;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.pack.PackCommand;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.site.SiteConfigLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The answering jobs over a site ingested once from a file tree and a local web site, with the
 * LLM stand-in as embedding and chat server and jvector as store.
 */
class AnsweringJobsTest {

    /**
     * Shared by every test; set once in ingest and closed in stop.
     */
    private static StandIn llm;
    private static HttpServer web;
    private static File root;
    private static TextoConfig config;
    /**
     * Captured output of the single ingest run, checked by ingestRunsEveryStepWithSummaries.
     */
    private static String ingestOutput;

    /** A tool provider that the site names in chat.tool-provider; its tool records its parameters. */
    public static class RecordingTools implements ToolProvider {
        /**
         * Parameters of the last planner call, static so a test can read them after the agent ran
         * the tool.
         */
        static Map<String, String> received;

        @Override
        public String getName() {
            return "recording";
        }

        @Override
        public List<Tool> getTools() {
            return List.of(new Tool() {
                public String getName() {
                    return "planner";
                }

                public String getDescription() {
                    return "Plans tasks";
                }

                public List<ToolParam> getParameters() {
                    // One parameter each of number, date and boolean type, so the parsing of typed
                    // values can be checked.
                    return List.of(new ToolParam("days", ToolParamType.NUMBER, "days ahead"),
                            new ToolParam("from", ToolParamType.DATE, "first day"),
                            new ToolParam("until", ToolParamType.DATE, "last day"),
                            new ToolParam("urgent", ToolParamType.BOOLEAN, "urgent only"));
                }

                public String execute(Map<String, String> params, ToolContext context) {
                    // Keeps the map as passed; agentParsesPlannerReplies compares it whole.
                    received = params;
                    // Reads the site name from the context, so a reply such as planned 3 days for
                    // cafe shows the context was filled.
                    return "planned " + params.get("days") + " days for " + context.get("siteName");
                }
            });
        }
    }

    private static File write(String path, String content) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    private static File site(String name, String chat, String ingestion) throws Exception {
        // Builds the site YAML by concatenation, so chat and ingestion must be empty or
        // two-space-indented lines ending in a newline; the web source reads the port, so web must
        // already be running.
        return write(name + ".site", "name: " + name + "\ntopic: Coffee, tea and bicycles\nchat:\n  llm-server: chat.llmserver\n"
                + chat + "ingestion:\n" + ingestion + "  sources:\n    - url: " + root + "/docs\n      discard-phrases: [Accept cookies]\n"
                + "    - url: http://127.0.0.1:" + web.getAddress().getPort() + "/bikes/index.html\n");
    }

    @BeforeAll
    static void ingest() throws Exception {
        // Absolute, so the paths written into the site match those in the mapping and source
        // assertions.
        root = StandIn.freshDir("answering").getAbsoluteFile();
        llm = StandIn.start("llm_server.py");
        write("docs/espresso.md", "# Espresso\n\nEspresso is brewed by forcing hot water through finely ground coffee at nine bars.\n\n"
                + "Accept cookies to read on.\n");
        StringBuilder guide = new StringBuilder();
        // Fourteen short notes where only note 9 mentions cold brew, so a question on it hits one
        // note and the neighbouring notes arrive as context.
        for (int note = 0; note < 14; note++) {
            guide.append("Grinder note ").append(note).append(note == 9 ? ": the coarsest burr setting suits cold brew.\n\n" : ": wipe the hopper.\n\n");
        }
        write("docs/guide.md", guide.toString());
        // Its text takes the name guide-summary.txt, the name guide.md's summary would want, to
        // force a name clash.
        write("docs/guide-summary.md", "The grinder card lists the hopper and burr care.\n");
        write("docs/tea.txt", "Green tea steeps at eighty degrees for two minutes.\n\nBlack tea steeps in boiling water for four minutes.\n");
        write("web/bikes/index.html", "<html><body><p>Tubeless tires resist punctures.</p><a href=\"chain.html\">chain</a></body></html>");
        write("web/bikes/chain.html", "<html><body><p>Oil the bicycle chain every two hundred kilometres.</p></body></html>");
        web = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0), new File(root, "web").toPath(),
                SimpleFileServer.OutputLevel.NONE);
        web.start();
        // Points chat at the chat-completions path of the same server that serves embeddings.
        write("chat.llmserver", "llm-server:\n  url: " + llm.url() + "/v1/chat/completions\n  model: standin\n");

        config = new TextoConfig();
        config.getEmbeddingServer().setUrl(llm.url() + "/api/embed");
        config.setVectorDatabase("jvector");
        config.setTempDir(root + "/work");
        config.setDataDir(root + "/data");
        // Names RecordingTools by its class name as the chat tool provider and adds no ingestion
        // settings.
        File site = site("cafe", "  tool-provider: " + RecordingTools.class.getName() + "\n", "");
        ingestOutput = MainTest.run(() -> MainTest.command(new IngestCommand(), config, site.getPath()));
    }

    @AfterAll
    static void stop() {
        // Releases both servers started in ingest after all tests.
        llm.close();
        web.stop(0);
    }

    private static SiteConfig loadSite(String name) throws Exception {
        return SiteConfigLoader.loadSite(new File(root, name + ".site"));
    }

    @Test
    void ingestRunsEveryStepWithSummaries() throws Exception {
        assertTrue(ingestOutput.startsWith("0\n"), ingestOutput);
        // Each step is expected as an indented "Name:" line in the report.
        for (String step : new String[] { "Discover", "Text extraction", "Summarization", "Chunking", "Vocabulary", "Embedding", "Import" }) {
            assertTrue(ingestOutput.contains("  " + step + ":"), step);
        }
        assertTrue(ingestOutput.contains("Status: SUCCESS") && ingestOutput.contains("Mode: Hybrid (dense + sparse)"), ingestOutput);
        File texts = new File(root, "work/cafe/texts");
        String mapping = Files.readString(new File(texts, "sources-mapping.properties").toPath());
        // Summaries get a -summary.txt name and map back to their source, for files and web pages
        // alike.
        assertTrue(mapping.contains("espresso-summary.txt=" + root + "/docs/espresso.md"), mapping);
        assertTrue(mapping.contains("chain-summary.txt=http://127.0.0.1:"), mapping);
        // The discard phrase set on the docs source is gone from the extracted text.
        assertFalse(Files.readString(new File(texts, "espresso.txt").toPath()).contains("cookies"));
        // A source's text named like a summary keeps its name; the summaries take free names.
        assertTrue(mapping.contains("guide-summary.txt=" + root + "/docs/guide-summary.md"), mapping);
        // guide.md's summary would be guide-summary.txt, already taken by a source text, so it
        // gets the suffix _2.
        assertTrue(mapping.contains("guide-summary_2.txt=" + root + "/docs/guide.md"), mapping);
        assertTrue(mapping.contains("guide-summary-summary.txt=" + root + "/docs/guide-summary.md"), mapping);
        // The unsuffixed name still holds guide-summary.md's own text.
        assertTrue(Files.readString(new File(texts, "guide-summary.txt").toPath()).startsWith("The grinder card"));
        String chunks = Files.readString(new File(root, "work/cafe/chunks.jsonl").toPath());
        // Source texts and summaries alike are chunked under these names.
        for (String name : new String[] { "tea-summary", "guide", "guide-summary", "guide-summary_2", "guide-summary-summary" }) {
            assertTrue(chunks.contains("\"documentName\":\"" + name + ".txt\""), name);
        }

        // Without a reachable summarizer ingestion goes on; --no-summarize skips the step.
        File other = site("other", "", "  summarizer-llm-server: dead.llmserver\n");
        // An address where no server answers, so each summarizer call fails.
        write("dead.llmserver", "llm-server:\n  url: http://127.0.0.1:1/v1/chat/completions\n  model: none\n");
        // Ingestion still ends with 0 and writes no summaries.
        assertEquals(0, MainTest.command(new IngestCommand(), config, other.getPath()));
        assertFalse(new File(root, "work/other/texts/tea-summary.txt").exists());
        assertEquals(0, MainTest.command(new CleanCommand(), config, other.getPath()));
        // --no-summarize leaves the step out of the report altogether.
        String out = MainTest.run(() -> MainTest.command(new IngestCommand(), config, other.getPath(), "--no-summarize"));
        assertFalse(out.contains("Summarization:"), out);
    }

    @Test
    void embedAddsDenseAndSparseVectors() throws Exception {
        File embedded = new File(root, "work/cafe/chunks-embedded.jsonl");
        // Deleted first, so the file read below can only come from this run.
        embedded.delete();
        assertEquals(0, MainTest.command(new EmbedCommand(), config, new File(root, "cafe.site").getPath()));
        List<String> lines = Files.readAllLines(embedded.toPath());
        // One embedded line per chunk.
        assertEquals(Files.readAllLines(new File(root, "work/cafe/chunks.jsonl").toPath()).size(), lines.size());
        for (String line : lines) {
            JsonObject chunk = JsonParser.parseString(line).getAsJsonObject();
            // Each dense vector has 64 entries.
            assertEquals(64, chunk.getAsJsonArray("embedding").size());
            JsonObject sparse = chunk.getAsJsonObject("sparseVector");
            // The sparse vector is two parallel arrays, so their lengths must match.
            assertEquals(sparse.getAsJsonArray("indices").size(), sparse.getAsJsonArray("values").size());
            // Embedding keeps the chunk text and its source.
            assertTrue(chunk.has("text") && chunk.getAsJsonObject("source").has("sourceUrl"));
        }
    }

    @Test
    void searchShowsDocumentFromTheChunkSource() throws Exception {
        File site = new File(root, "cafe.site");
        // -v adds the line number and sparse score; the chain query finds the text taken from the
        // chain web page.
        String out = MainTest.run(() -> MainTest.command(new SearchCommand(), config, site.getPath(), "bicycle", "chain", "-v"));
        assertTrue(out.contains("Document: chain.txt") && out.contains("Line: 1") && out.contains("Score (sparse): "), out);
        // --dense-only with -n 1 and --no-text gives one result without its text.
        out = MainTest.run(() -> MainTest.command(new SearchCommand(), config, site.getPath(), "green tea", "--dense-only", "-n", "1", "--no-text"));
        assertTrue(out.contains("Found 1 results") && out.contains("Document: tea") && !out.contains("Text:"), out);
    }

    @Test
    void askAnswersWithSources() throws Exception {
        // The answer quotes tea.txt and lists that file's path among its sources.
        Answer answer = new Question().perform(config, loadSite("cafe"), "How long does green tea steep?", false, false);
        assertTrue(answer.getText().contains("Green tea steeps at eighty degrees for two minutes."), answer.getText());
        assertTrue(answer.getSources().contains(root + "/docs/tea.txt"), answer.getSources().toString());
        assertTrue(answer.getTokenUsage().getInputTokens() > 0);

        // The context window around note 9 reaches the prompt in document order, note 10 after note 9.
        String question = "Which burr setting suits cold brew?";
        // Run once as a plain question and once in a conversation; each writes the prompt that
        // assertNotesInOrder then reads.
        new Question().perform(config, loadSite("cafe"), question, false, false);
        assertNotesInOrder();
        Conversation conversation = new Conversation(config, loadSite("cafe"), false, false);
        conversation.ask(question);
        conversation.close();
        assertNotesInOrder();

        // -n 1 retrieves one chunk and the chunks beside it, in ask and in conversation.
        String site = new File(root, "cafe.site").getPath();
        // The shared config is changed inside, so finally sets the context window back for the
        // other tests.
        try {
            MainTest.run(() -> MainTest.command(new QuestionCommand(), config, "-n", "1", site, question));
            // With -n 1 the prompt holds three context chunks: the hit on note 9 and the chunks
            // beside it.
            assertContextChunks(3);
            config.setContextWindow(5);
            // Standard input gives the conversation one question and then /quit to end it.
            System.setIn(new ByteArrayInputStream((question + "\n/quit\n").getBytes(StandardCharsets.UTF_8)));
            MainTest.run(() -> MainTest.command(new ConversationCommand(), config, "-n", "1", site));
            assertContextChunks(3);
        } finally {
            config.setContextWindow(5);
        }
    }

    private static void assertContextChunks(int count) throws Exception {
        String request = Files.readString(new File(root, "work/cafe/llm-question.txt").toPath());
        // Splitting on the marker yields one piece more than there are markers, so three chunks
        // give four pieces.
        assertEquals(count, request.split("--- Context chunk ").length - 1, request);
        assertTrue(request.contains("Grinder note 9:"), request);
    }

    private static void assertNotesInOrder() throws Exception {
        String request = Files.readString(new File(root, "work/cafe/llm-question.txt").toPath());
        // For notes 5 to 13 the previous note must be present and come first, so notes 4 to 13 all
        // appear in order.
        for (int note = 5; note < 14; note++) {
            int before = request.indexOf("Grinder note " + (note - 1) + ":");
            assertTrue(before >= 0 && before < request.indexOf("Grinder note " + note + ":"), request);
        }
    }

    @Test
    void conversationRewritesFollowUps() throws Exception {
        // A fresh conversation, so its history holds only the turns asked here.
        Conversation conversation = new Conversation(config, loadSite("cafe"), false, false);
        conversation.ask("How long does green tea steep?");
        Answer answer = conversation.ask("And black tea?");
        assertTrue(answer.getText().contains("Black tea steeps in boiling water"), answer.getText());
        String request = Files.readString(new File(root, "work/cafe/llm-question.txt").toPath());
        // The follow-up is rewritten for search with a word from the earlier turn, here green, and
        // the earlier question is sent along as history.
        assertTrue(request.matches("(?s).*=== USER QUESTION \\(rewritten for search\\) ===\n\nAnd black tea[^\n]* green.*"), request);
        assertTrue(request.contains("[USER] How long does green tea steep?"), request);
        // Two questions and two answers give four history entries.
        assertEquals(4, conversation.getHistory().size());
        conversation.clearHistory();
        assertTrue(conversation.getHistory().isEmpty());
        conversation.close();
    }

    @Test
    void agentReachesEveryAction() throws Exception {
        // One agent and one ToolContext serve every question, so the history grows across all of
        // them.
        AgentConversation agent = new AgentConversation(config, loadSite("cafe"), false, false);
        ToolContext context = new ToolContext();
        AgentAnswer answer = agent.ask("Hello there", context);
        // A greeting is handled as chitchat: no sources, and the returned thinking names the
        // action.
        assertTrue(answer.getSources().isEmpty() && answer.getThinking().contains("CHITCHAT"), answer.getThinking());
        answer = agent.ask("How long does green tea steep?", context);
        assertTrue(answer.getSources().contains(root + "/docs/tea.txt"), answer.getText());
        // Each question is meant to lead to a different action; the loop only requires that each
        // answer has sources.
        for (String question : new String[] { "How long does green tea steep? And black tea?", "Summarize espresso",
                "Compare espresso and green tea", "Write a checklist for chain care", "Translate the chain advice into German" }) {
            answer = agent.ask(question, context);
            assertFalse(answer.getSources().isEmpty(), question);
        }
        assertTrue(answer.getText().startsWith("[German]"), answer.getText());
        // A vague question gets a clarification reply quoting its word.
        assertEquals("What exactly do you want to know about \"it\"?", agent.ask("it?", context).getText());
        // Reaches the planner tool of RecordingTools; its result and the model used show in the
        // answer.
        answer = agent.ask("planner days=3", context);
        assertTrue(answer.getText().contains("planned 3 days for cafe"), answer.getText());
        assertEquals("standin", answer.getModelsUsed().get("planner"));
        // Nine questions, each adding a question and an answer: 9 × 2 = 18 entries.
        assertEquals(18, agent.getHistory().size());
        agent.clearHistory();
        assertTrue(agent.getHistory().isEmpty());
        agent.close();
    }

    @Test
    void agentFromPackedTexto() throws Exception {
        File site = new File(root, "cafe.site");
        // Packs the ingested site into one cafe.texto file.
        assertEquals(0, MainTest.command(new PackCommand(), config, site.getPath(), root + "/cafe.texto"));
        // A separate config with its own work directory and no data directory set.
        TextoConfig packConfig = new TextoConfig();
        packConfig.getEmbeddingServer().setUrl(llm.url() + "/api/embed");
        packConfig.setVectorDatabase("jvector");
        packConfig.setTempDir(root + "/packwork");
        SiteConfig chat = loadSite("cafe");
        // The site's chat server is passed for both server arguments.
        AgentConversation agent = AgentConversation.fromTexto(new File(root, "cafe.texto"), chat.getChatLlmServer(),
                chat.getChatLlmServer(), packConfig);
        AgentAnswer answer = agent.ask("How often should the bicycle chain be oiled?", new ToolContext());
        assertTrue(answer.getText().contains("Oil the bicycle chain every two hundred kilometres."), answer.getText());
        assertTrue(answer.getSources().stream().anyMatch(s -> s.endsWith("/bikes/chain.html")), answer.getSources().toString());
        // The data directory used is not one under root.
        assertFalse(packConfig.getDataDir().startsWith(root.getPath()));
    }

    @Test
    void agentParsesPlannerReplies() throws Exception {
        // A scripted planner: each chat request takes the next reply and is kept for inspection.
        Deque<String> replies = new ArrayDeque<>();
        List<JsonObject> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port.
        HttpServer planner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        planner.createContext("/", exchange -> {
            // Each request body is parsed and kept in arrival order, so checks can look at the
            // last one or an earlier one.
            requests.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            JsonObject message = new JsonObject();
            // addProperty escapes the reply, which holds newlines, into valid JSON.
            message.addProperty("content", replies.poll());
            // The reply is wrapped as choices[0].message, the shape read back from a chat
            // completion.
            byte[] body = ("{\"choices\":[{\"message\":" + message + "}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        planner.start();
        try {
            write("planner.llmserver", "llm-server:\n  url: http://127.0.0.1:" + planner.getAddress().getPort() + "/v1/chat/completions\n  model: scripted\n");
            // Copies cafe.site with a planner server added under chat:, pointing at the scripted
            // server.
            write("scripted.site", Files.readString(new File(root, "cafe.site").toPath())
                    .replace("chat:\n", "chat:\n  planner-llm-server: planner.llmserver\n"));
            AgentConversation agent = new AgentConversation(config, loadSite("scripted"), false, false);
            ToolContext context = new ToolContext();

            // The think block is returned and not parsed; the ACTION: line wins over later bare words.
            replies.add("<think>CHITCHAT would be wrong\nneed details</think>\nACTION: ASK_CLARIFICATION\nCHITCHAT\nQUESTION: Which tea?");
            AgentAnswer answer = agent.ask("tea", context);
            assertEquals("CHITCHAT would be wrong\nneed details", answer.getThinking());
            // The QUESTION: line becomes the clarification text.
            assertEquals("Which tea?", answer.getText());

            // A bare action word; list items are trimmed, empty ones dropped, only the first list line read.
            replies.add("Comparing.\nCOMPARE\nENTITIES: espresso |  | green tea\nENTITIES: ignored");
            // The second reply answers the compare request that follows the plan.
            replies.add("side by side");
            answer = agent.ask("espresso or tea?", context);
            assertEquals("side by side", answer.getText());
            // The second message of the last request carries one ### section per entity.
            String compared = requests.getLast().getAsJsonArray("messages").get(1).getAsJsonObject().get("content").getAsString();
            assertTrue(compared.startsWith("### espresso\n") && compared.contains("### green tea\n") && !compared.contains("ignored"), compared);
            assertFalse(answer.getSources().isEmpty());

            // Tool parameters: typed values are cut to their value, bare key=value lines are taken,
            // prose and lines after END_TOOL_CALL are not; a follow-up ACTION: line is dropped.
            replies.add("TOOL_CALL\nFUNCTION: planner\nPARAM: days=7 to include more\nPARAM: from=2026-04-10 Get tasks\n"
                    + "PARAM: until=25.01.2026 next week\nPARAM: urgent=True, because\nnote=plain value\nnote that x=5\n"
                    + "END_TOOL_CALL\nPARAM: late=1");
            // The reply after the tool ran; its think block and ACTION: ANSWER line are stripped
            // from the text.
            replies.add("<think>done</think>\nACTION: ANSWER\nThe plan is ready.");
            answer = agent.ask("plan my week", context);
            // days keeps only 7, the dates only their first word, True becomes true and note=plain
            // value is taken, while note that x=5 and late=1 after END_TOOL_CALL are not.
            assertEquals(Map.of("days", "7", "from", "2026-04-10", "until", "25.01.2026", "urgent", "true", "note", "plain value"),
                    RecordingTools.received);
            assertEquals("The plan is ready.", answer.getText());
            // No retrieval took place, so there are no sources.
            assertTrue(answer.getSources().isEmpty());

            // An unknown tool is reported back to the planner; an empty final reply is summarized.
            replies.add("TOOL_CALL\nFUNCTION: nothing");
            // The three replies go to the tool-call request, the follow-up carrying the tool
            // results, and the summary request.
            replies.add("ACTION: ANSWER");
            replies.add("no such tool");
            assertEquals("no such tool", agent.ask("call it", context).getText());
            // size()-2 is the follow-up that carried the tool results, one before the summary
            // request.
            String followUp = requests.get(requests.size() - 2).getAsJsonArray("messages").get(1).getAsJsonObject().get("content").getAsString();
            assertTrue(followUp.startsWith("Tool results:\nTool: nothing\nResult: Error: unknown tool 'nothing'"), followUp);
            agent.close();
        } finally {
            // Stops the scripted server even when an assertion fails.
            planner.stop(0);
        }
    }
}
