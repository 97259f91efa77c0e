/*
 * Checks SiteConfigLoader: the error message for each malformed form of the name and ingestion
 * sources, the forms a depth may take, ${...} substitution, and the resolution of referenced
 * .llmserver files next to the site file. The last test writes a config with quoting hazards
 * through toSiteYaml, parses it again and expects every field and the serialised text itself to
 * come back unchanged.
 */
package com.cyteto.texto.site;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.llmclient.LlmProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SiteConfigLoaderTest {

    /**
     * Parses YAML bytes with no site file behind them; tests needing referenced files use
     * loadSite(File) instead.
     */
    private static SiteConfig parse(String yaml) throws Exception {
        return SiteConfigLoader.loadSite(yaml.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Returns the message of the expected SiteConfigException so each case can compare exact text.
     */
    private static String error(String yaml) {
        return assertThrows(SiteConfigException.class, () -> parse(yaml)).getMessage();
    }

    @Test
    void rejectsMissingNameAndBadSources() {
        // A file holding only a comment counts as empty.
        assertEquals("Empty YAML content", error("# nothing\n"));
        assertEquals("Missing required global field 'name'", error("title: x\n"));
        // Once an ingestion section exists, it must have sources.
        assertEquals("Missing required field 'sources' in ingestion section", error("name: a\ningestion:\n  create-summaries: false\n"));
        assertEquals("'sources' must be a list", error("name: a\ningestion:\n  sources: http://x\n"));
        // Source indexes count from 0, so the bare string "b" is index 1.
        assertEquals("Source at index 1 must be a map", error("name: a\ningestion:\n  sources:\n    - url: a\n    - b\n"));
        assertEquals("Missing required field 'url' in source at index 0", error("name: a\ningestion:\n  sources:\n    - depth: 2\n"));
    }

    @Test
    void depthForms() throws Exception {
        // Depth forms: absent gives 1, 3 stays 3, 2.7 is cut to 2, and the quoted '4' becomes 4.
        SiteConfig config = parse("name: a\ningestion:\n  sources:\n    - url: u0\n    - url: u1\n      depth: 3\n"
                + "    - url: u2\n      depth: 2.7\n    - url: u3\n      depth: '4'\n");
        List<SourceConfig> sources = config.getSources();
        assertEquals(List.of(1, 3, 2, 4), sources.stream().map(SourceConfig::getDepth).toList());
        assertTrue(sources.get(0).getFileExtensions().isEmpty() && sources.get(0).getDiscardPhrases().isEmpty());
        // A non-numeric depth is rejected and the message names the source index and the value.
        assertEquals("Invalid 'depth' value in source at index 0: deep",
                error("name: a\ningestion:\n  sources:\n    - url: u\n      depth: deep\n"));
    }

    @Test
    void substitutesSystemPropertiesAndEnvironment() throws Exception {
        // ${name} is filled from a system property or an environment variable; an unset name stays
        // as written.
        System.setProperty("texto.test.site", "fromProperty");
        SiteConfig config = parse("name: ${texto.test.site}\ntitle: ${PATH}\ntopic: ${texto.test.unset}\n");
        assertEquals("fromProperty", config.getName());
        assertEquals(System.getenv("PATH"), config.getTitle());
        assertEquals("${texto.test.unset}", config.getTopic());
    }

    @Test
    void resolvesReferencedLlmServerFiles() throws Exception {
        File dir = StandIn.freshDir("site-llm");
        Files.writeString(new File(dir, "chat.llmserver").toPath(),
                "llm-server:\n  provider: Ollama\n  url: http://127.0.0.1:1/v1/chat/completions\n  model: m1\n");
        File site = new File(dir, "a.site");
        Files.writeString(site.toPath(), "name: a\nchat:\n  llm-server: chat.llmserver\n");
        SiteConfig config = SiteConfigLoader.loadSite(site);
        assertEquals(LlmProvider.OLLAMA, config.getChatLlmServer().getProvider());
        // No planner server is set, so the planner gets the chat server's config.
        assertEquals("m1", config.getPlannerLlmServer().getModel());

        Files.writeString(site.toPath(), "name: a\nchat:\n  llm-server: chat.llmserver\n  planner-llm-server: missing.llmserver\n");
        String message = assertThrows(SiteConfigException.class, () -> SiteConfigLoader.loadSite(site)).getMessage();
        // The message names the missing file and which key referred to it.
        assertTrue(message.startsWith("Referenced planner-llm-server file not found: ") && message.endsWith("missing.llmserver"), message);
    }

    @Test
    void toSiteYamlReadsBackToTheSameConfig() throws Exception {
        // Values contain colons, an apostrophe, #, a block scalar and regex brackets, each of
        // which toSiteYaml must quote or escape to read back unchanged.
        SiteConfig config = parse("name: docs\ntitle: 'Docs: the manual'\ntopic: it's all\n"
                + "chat:\n  greeting: 'Hello: ask #1'\n  allow-world-knowledge: true\n  tool-provider: a.B\n  pre-prompt: |\n    Line one\n    Line two\n"
                + "ingestion:\n  create-summaries: false\n  sources:\n"
                + "    - url: http://127.0.0.1:8080/docs/\n      depth: 2\n      file-extensions: [html, pdf]\n"
                + "      url-excludes: ['.*\\?print=.*', '[abc]']\n      same-site-excludes:\n        - url: http://127.0.0.1:8080/docs/old/\n"
                + "      access-token: t0k'en\n      discard-phrases: ['Cookie: accept', '#tag']\n    - url: /srv/files\n");
        SiteConfig back = parse(config.toSiteYaml());

        assertEquals("docs", back.getName());
        assertEquals("Docs: the manual", back.getTitle());
        assertEquals("it's all", back.getTopic());
        assertEquals("Hello: ask #1", back.getChat().getGreeting());
        assertTrue(back.isAllowWorldKnowledge());
        assertEquals("a.B", back.getToolProviderClass());
        assertEquals("Line one\nLine two", back.getPrePrompt());
        assertEquals(false, back.isCreateSummaries());
        SourceConfig first = back.getSources().get(0);
        assertEquals("http://127.0.0.1:8080/docs/", first.getUrl());
        assertEquals(2, first.getDepth());
        assertEquals(List.of("html", "pdf"), first.getFileExtensions());
        assertEquals(List.of(".*\\?print=.*", "[abc]"), first.getUrlExcludes());
        assertEquals(List.of("http://127.0.0.1:8080/docs/old/"), first.getSameSiteExcludes());
        assertEquals("t0k'en", first.getAccessToken());
        assertEquals(List.of("Cookie: accept", "#tag"), first.getDiscardPhrases());
        assertEquals("/srv/files", back.getSources().get(1).getUrl());
        // A source written without a token reads back with none.
        assertNull(back.getSources().get(1).getAccessToken());
        // Serialising again gives identical text, so the output is stable and not just equivalent.
        assertEquals(config.toSiteYaml(), back.toSiteYaml());
        // A minimal config must round-trip too.
        assertTrue(parse("name: bare\n").toSiteYaml().equals(parse(parse("name: bare\n").toSiteYaml()).toSiteYaml()));
    }
}
