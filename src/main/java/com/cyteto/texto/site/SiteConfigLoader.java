/*
 * Turns site YAML text into a SiteConfig in two steps. First, ${...} placeholders in the text are
 * filled from system properties or environment variables. The text is then parsed by SnakeYAML
 * into nested maps, and each known key is copied into SiteConfig, ChatConfig, IngestionConfig and
 * SourceConfig objects, with missing required keys reported as SiteConfigException. Second,
 * resolveLlmServerFiles reads the server file names recorded during parsing, checks that each
 * exists under a base directory and loads it with LlmClientConfigLoader. Both public entry points
 * run the same two steps and differ only in where the text and base directory come from.
 */
package com.cyteto.texto.site;

import com.cyteto.texto.llmclient.LlmClientConfigLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Utility class for loading site.yaml configuration files.
 * Supports both file path and byte array input, with automatic environment variable substitution.
 */
public class SiteConfigLoader {

    /**
     * Load site configuration from a file, with environment variable substitution.
     * Referenced LLM server YAML files are loaded relative to the site.yaml parent directory.
     *
     * @param file the site.yaml file
     * @return the parsed SiteConfig
     * @throws IOException if the file cannot be read
     * @throws SiteConfigException if the YAML is invalid or referenced files are missing
     */
    public static SiteConfig loadSite(File file) throws IOException, SiteConfigException {
        String yamlContent = readFile(file);
        SiteConfig config = parseSiteConfig(yamlContent);
        // getAbsoluteFile is needed because a bare name such as "site.yaml" has no parent; once
        // made absolute, its parent is the working directory instead of null.
        File baseDir = file.getAbsoluteFile().getParentFile();
        resolveLlmServerFiles(config, baseDir);
        return config;
    }

    /**
     * Load site configuration from a byte array, with environment variable substitution.
     * Referenced LLM server YAML files are loaded relative to the given directory.
     *
     * @param yamlBytes the YAML content as bytes
     * @param baseDir the directory used to resolve relative LLM server file paths
     * @return the parsed SiteConfig
     * @throws IOException if referenced files cannot be read
     * @throws SiteConfigException if the YAML is invalid or referenced files are missing
     */
    public static SiteConfig loadSite(byte[] yamlBytes, File baseDir) throws IOException, SiteConfigException {
        String yamlContent = new String(yamlBytes, StandardCharsets.UTF_8);
        SiteConfig config = parseSiteConfig(yamlContent);
        // A null baseDir makes new File(null, name) treat each referenced name as relative to the
        // working directory.
        resolveLlmServerFiles(config, baseDir);
        return config;
    }

    private static String readFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return new String(fis.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String substitute(String text) {
        // Checks a system property first and falls back to the environment, so -DKEY=x overrides
        // an environment variable KEY. A key found in neither returns null, and StringSubstitutor
        // then leaves the ${KEY} text unchanged.
        return new StringSubstitutor(key -> {
            String value = System.getProperty(key);
            return value != null ? value : System.getenv(key);
        }).replace(text);
    }

    @SuppressWarnings("unchecked")
    private static SiteConfig parseSiteConfig(String yamlContent) throws SiteConfigException {
        Yaml yaml = new Yaml();
        Map<String, Object> root;
        try {
            // Substitution runs on the raw text before parsing, so a replaced value becomes YAML
            // source: a value holding a colon, quote or newline can change the parsed structure.
            root = yaml.load(new StringReader(substitute(yamlContent)));
        } catch (YAMLException | ClassCastException e) {
            // A syntax error, or a top level that is a list or a scalar rather than a map.
            throw new SiteConfigException("Invalid site YAML: " + e.getMessage(), e);
        }

        // SnakeYAML returns null for an empty or comment-only document, which would otherwise fail
        // at the first root.get.
        if (root == null) {
            throw new SiteConfigException("Empty YAML content");
        }

        SiteConfig config = new SiteConfig();

        Object nameObj = root.get("name");
        if (nameObj == null) {
            throw new SiteConfigException("Missing required global field 'name'");
        }
        // toString accepts non-string scalars, so name: 42 becomes "42".
        config.setName(nameObj.toString());

        Object titleObj = root.get("title");
        if (titleObj != null) {
            config.setTitle(titleObj.toString());
        }

        Object topicObj = root.get("topic");
        if (topicObj != null) {
            config.setTopic(topicObj.toString());
        }

        Object chatObj = root.get("chat");
        // A missing chat section, or one that is not a map, still gets an empty ChatConfig, so
        // resolveLlmServerFiles and callers always find a non-null chat in a config built here.
        if (chatObj instanceof Map) {
            config.setChat(parseChatSection((Map<String, Object>) chatObj));
        } else {
            config.setChat(new ChatConfig());
        }

        Object ingestionObj = root.get("ingestion");
        // The ingestion section is set only when present as a map; otherwise it is left as
        // SiteConfig holds it, which is why resolveLlmServerFiles checks it for null.
        if (ingestionObj instanceof Map) {
            config.setIngestion(parseIngestionSection((Map<String, Object>) ingestionObj));
        }

        return config;
    }

    @SuppressWarnings("unchecked")
    private static ChatConfig parseChatSection(Map<String, Object> map) {
        ChatConfig chat = new ChatConfig();

        Object greetingObj = map.get("greeting");
        if (greetingObj != null) {
            chat.setGreeting(greetingObj.toString());
        }

        Object avatarObj = map.get("avatar");
        if (avatarObj != null) {
            chat.setAvatar(avatarObj.toString());
        }

        Object prePromptObj = map.get("pre-prompt");
        if (prePromptObj != null) {
            // Trimming drops the final newline that a YAML literal block adds, so a one-line block
            // becomes a single-line value and appendChatSection writes it back as a plain quoted
            // field.
            chat.setPrePrompt(prePromptObj.toString().trim());
        }

        Object allowWorldKnowledgeObj = map.get("allow-world-knowledge");
        if (allowWorldKnowledgeObj != null) {
            // Boolean.parseBoolean gives true only for the text "true" in any case; SnakeYAML
            // booleans print as "true" or "false", while a string such as "enabled" or the number
            // 1 gives false.
            chat.setAllowWorldKnowledge(Boolean.parseBoolean(allowWorldKnowledgeObj.toString()));
        }

        Object llmServerObj = map.get("llm-server");
        if (llmServerObj != null) {
            // Only the file name is stored here; the file is opened later in
            // resolveLlmServerFiles, once the base directory is known.
            chat.setLlmServerFile(llmServerObj.toString());
        }

        Object plannerObj = map.get("planner-llm-server");
        if (plannerObj != null) {
            chat.setPlannerLlmServerFile(plannerObj.toString());
        }

        Object toolProviderObj = map.get("tool-provider");
        if (toolProviderObj != null) {
            chat.setToolProviderClass(toolProviderObj.toString());
        }

        return chat;
    }

    @SuppressWarnings("unchecked")
    private static IngestionConfig parseIngestionSection(Map<String, Object> map) throws SiteConfigException {
        IngestionConfig ingestion = new IngestionConfig();

        Object sourcesObj = map.get("sources");
        // Once an ingestion section exists, sources is required; an empty list is accepted and
        // yields no sources.
        if (sourcesObj == null) {
            throw new SiteConfigException("Missing required field 'sources' in ingestion section");
        }

        if (!(sourcesObj instanceof List)) {
            throw new SiteConfigException("'sources' must be a list");
        }

        List<SourceConfig> sources = new ArrayList<>();
        List<?> sourcesList = (List<?>) sourcesObj;

        // The indexed loop keeps the position for error messages, so "Source at index 2" points to
        // the third entry.
        for (int i = 0; i < sourcesList.size(); i++) {
            Object sourceObj = sourcesList.get(i);
            if (!(sourceObj instanceof Map)) {
                throw new SiteConfigException("Source at index " + i + " must be a map");
            }

            sources.add(parseSourceConfig((Map<String, Object>) sourceObj, i));
        }

        ingestion.setSources(sources);

        Object createSummariesObj = map.get("create-summaries");
        if (createSummariesObj != null) {
            // This field defaults to true, so an absent key keeps summaries on, while a present
            // value keeps them on only if its text is "true".
            ingestion.setCreateSummaries(Boolean.parseBoolean(createSummariesObj.toString()));
        }

        Object summarizerObj = map.get("summarizer-llm-server");
        if (summarizerObj != null) {
            ingestion.setSummarizerLlmServerFile(summarizerObj.toString());
        }

        return ingestion;
    }

    @SuppressWarnings("unchecked")
    private static SourceConfig parseSourceConfig(Map<String, Object> sourceMap, int index) throws SiteConfigException {
        SourceConfig source = new SourceConfig();

        Object urlObj = sourceMap.get("url");
        if (urlObj == null) {
            throw new SiteConfigException("Missing required field 'url' in source at index " + index);
        }
        source.setUrl(urlObj.toString());

        Object sameSiteExcludesObj = sourceMap.get("same-site-excludes");
        // Entries may be plain strings or maps with a url key; a map without url and an empty
        // entry are dropped. A non-list value here, or for the other list fields, is ignored.
        if (sameSiteExcludesObj instanceof List) {
            List<String> sameSiteExcludes = new ArrayList<>();
            for (Object item : (List<?>) sameSiteExcludesObj) {
                if (item instanceof Map) {
                    Object urlValue = ((Map<String, Object>) item).get("url");
                    if (urlValue != null) {
                        sameSiteExcludes.add(urlValue.toString());
                    }
                } else if (item != null) {
                    sameSiteExcludes.add(item.toString());
                }
            }
            // Set only when the key holds a list; otherwise SourceConfig keeps its own default, as
            // with the other list fields below.
            source.setSameSiteExcludes(sameSiteExcludes);
        }

        Object fileExtensionsObj = sourceMap.get("file-extensions");
        if (fileExtensionsObj instanceof List) {
            List<String> extensions = new ArrayList<>();
            for (Object ext : (List<?>) fileExtensionsObj) {
                if (ext != null) {
                    extensions.add(ext.toString());
                }
            }
            source.setFileExtensions(extensions);
        }

        Object urlExcludesObj = sourceMap.get("url-excludes");
        if (urlExcludesObj instanceof List) {
            List<String> excludes = new ArrayList<>();
            for (Object exclude : (List<?>) urlExcludesObj) {
                if (exclude != null) {
                    excludes.add(exclude.toString());
                }
            }
            source.setUrlExcludes(excludes);
        }

        Object accessTokenObj = sourceMap.get("access-token");
        if (accessTokenObj != null) {
            source.setAccessToken(accessTokenObj.toString());
        }

        Object discardPhrasesObj = sourceMap.get("discard-phrases");
        if (discardPhrasesObj instanceof List) {
            List<String> phrases = new ArrayList<>();
            for (Object item : (List<?>) discardPhrasesObj) {
                if (item != null) {
                    phrases.add(item.toString());
                }
            }
            source.setDiscardPhrases(phrases);
        }

        Object depthObj = sourceMap.get("depth");
        // A YAML integer arrives as a Number; intValue truncates a float, so depth: 2.9 becomes 2.
        // An absent depth leaves SourceConfig's default in place.
        if (depthObj instanceof Number) {
            source.setDepth(((Number) depthObj).intValue());
        } else if (depthObj != null) {
            // A quoted value such as '3' arrives as text and is parsed; anything that is not an
            // integer, including '2.5', fails with the source index in the message.
            try {
                source.setDepth(Integer.parseInt(depthObj.toString()));
            } catch (NumberFormatException e) {
                throw new SiteConfigException("Invalid 'depth' value in source at index " + index + ": " + depthObj);
            }
        }

        return source;
    }

    private static void resolveLlmServerFiles(SiteConfig config, File baseDir) throws IOException, SiteConfigException {
        ChatConfig chat = config.getChat();
        if (chat != null) {
            if (chat.getLlmServerFile() != null) {
                File llmFile = new File(baseDir, chat.getLlmServerFile());
                // Checking existence here turns a missing file into a SiteConfigException that
                // names the resolved absolute path, rather than a read error from the loader.
                if (!llmFile.exists()) {
                    throw new SiteConfigException(
                            "Referenced llm-server file not found: " + llmFile.getAbsolutePath());
                }
                // Example: with the site file in /srv/site and llm-server: llm.yaml, this loads
                // /srv/site/llm.yaml.
                chat.setChatLlmServer(LlmClientConfigLoader.load(llmFile));
            }
            if (chat.getPlannerLlmServerFile() != null) {
                File plannerFile = new File(baseDir, chat.getPlannerLlmServerFile());
                if (!plannerFile.exists()) {
                    throw new SiteConfigException(
                            "Referenced planner-llm-server file not found: " + plannerFile.getAbsolutePath());
                }
                // Stored separately so getPlannerLlmServer returns this config instead of falling
                // back to the chat server.
                chat.setPlannerLlmServer(LlmClientConfigLoader.load(plannerFile));
            }
        }

        IngestionConfig ingestion = config.getIngestion();
        // The null check covers configs whose YAML had no ingestion map, where parseSiteConfig
        // never set one.
        if (ingestion != null && ingestion.getSummarizerLlmServerFile() != null) {
            File summarizerFile = new File(baseDir, ingestion.getSummarizerLlmServerFile());
            if (!summarizerFile.exists()) {
                throw new SiteConfigException(
                        "Referenced summarizer-llm-server file not found: " + summarizerFile.getAbsolutePath());
            }
            ingestion.setSummarizerLlmServer(LlmClientConfigLoader.load(summarizerFile));
        }
    }
}
