/*
 * Turns each listed source into plain text: extract reads the sources file, extractSource picks a
 * download, a registry fetch or a local read, extractText picks a reader by extension, HTML and
 * Tika output pass through htmlToText, and cleanText applies the configured clean-up and discard
 * phrases. Each text is written under a name from uniqueName, which shares one usedNames set
 * across the run so no two sources get the same file. A failing source is counted and the loop
 * goes on; only a stop request from the tracker leaves it early. The mapping file is written once,
 * after every source has been tried.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.cli.InputHelper;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.extractor.ExtractionException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.microsoft.OfficeParserConfig;
import org.apache.tika.sax.ToXMLContentHandler;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.xml.sax.SAXException;

/**
 * Reads every source listed in sources.txt and writes its text to tempDir/texts/&lt;name&gt;.txt,
 * with texts/sources-mapping.properties mapping each .txt name to its source. Paragraphs are
 * separated by blank lines.
 */
public class TextExtraction {

    private static final Logger log = LogManager.getLogger(TextExtraction.class);

    /**
     * Extensions handed to Tika's auto-detecting parser, whose XHTML output is then read like
     * HTML.
     */
    private static final Set<String> TIKA_FORMATS = Set.of("pdf", "docx", "odt", "xlsx");

    /**
     * Extensions read as raw text in the configured source-code encoding, so their line layout
     * reaches cleanText unchanged.
     */
    private static final Set<String> SOURCE_CODE_FORMATS = Set.of(
            "java", "js", "ts", "py", "sh", "bat", "c", "cpp", "h", "hpp", "go", "rs", "cs", "kt",
            "rb", "php", "sql", "xml", "json", "yaml", "yml", "css");

    /** HTML elements that start and end a paragraph. */
    private static final Set<String> BLOCK_TAGS = Set.of(
            "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "dt", "dd", "pre", "blockquote",
            "table", "tr", "caption", "ul", "ol", "dl", "section", "article", "header", "footer",
            "main", "aside", "nav", "figure", "figcaption", "address", "form", "fieldset", "hr");

    /**
     * Elements whose whole subtree is dropped, since their text is code or markup rather than page
     * content.
     */
    private static final Set<String> SKIPPED_TAGS = Set.of("script", "style", "noscript", "template");

    /**
     * Same as the full extract with an empty list of discard phrases.
     */
    public static int extract(TextoConfig config, String tempDir, String sourcesFile, boolean verbose, ProgressTracker tracker) {
        return extract(config, tempDir, sourcesFile, List.of(), verbose, tracker);
    }

    /**
     * Returns 0 when every source was extracted, 1 when some failed, and 2 when the sources file
     * is missing or empty or every source failed. Paragraphs containing any of discardPhrases are
     * left out.
     */
    public static int extract(TextoConfig config, String tempDir, String sourcesFile, List<String> discardPhrases, boolean verbose, ProgressTracker tracker) {
        log.info("========================================");
        log.info("text - Extract text");
        log.info("========================================");

        List<String> sources;
        try {
            // Lines are trimmed, and blank lines and lines starting with # are dropped, so a file
            // holding only comments counts as empty and returns 2.
            sources = Files.readAllLines(new File(sourcesFile).toPath(), StandardCharsets.UTF_8).stream()
                    .map(String::trim)
                    .filter(s -> !s.isEmpty() && !s.startsWith("#"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("Cannot read sources file: " + sourcesFile);
            return 2;
        }
        if (sources.isEmpty()) {
            log.error("No sources to process in " + sourcesFile);
            return 2;
        }

        File textsDir = new File(tempDir, "texts");
        textsDir.mkdirs();
        log.info("Extract " + sources.size() + " sources to " + textsDir);

        if (tracker != null) {
            tracker.start(sources.size());
        }

        // Insertion-ordered, so the mapping file lists sources in the order of the sources file;
        // only sources whose text was written get an entry.
        Map<String, String> mapping = new LinkedHashMap<>();
        // Shared with uniqueName for the whole run: two sources both named index.html are written
        // as index.txt and index_2.txt.
        Set<String> usedNames = new HashSet<>();
        int successCount = 0;
        int failureCount = 0;

        for (String source : sources) {
            String message;
            try {
                log.info("\nProcessing: " + source);
                Extracted extracted = extractSource(config, source);
                // Any exception from reading, parsing or cleaning lands in the catch below and
                // counts as one failure.
                String text = cleanText(extracted.text(), config, discardPhrases);

                // The extension is removed before .txt is added, so report.pdf becomes report.txt.
                String fileName = uniqueName(InputHelper.removeExtension(extracted.name()), usedNames);
                Files.writeString(new File(textsDir, fileName).toPath(), text, StandardCharsets.UTF_8);
                mapping.put(fileName, source);
                successCount++;
                message = "Extracted: " + source;
                if (verbose) {
                    log.info("  -> " + fileName + " (" + text.length() + " characters)");
                }
            } catch (Exception e) {
                log.error("  Error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                failureCount++;
                message = "Failed: " + source;
            }
            // Stepped for failed sources too, so the tracker's count reaches the number of
            // sources.
            if (tracker != null) {
                try {
                    tracker.step(message);
                } catch (StopProgressException e) {
                    // A stop request is the only way out of the loop before its end; the mapping
                    // file is then not written.
                    throw new RuntimeException("Text extraction was stopped by user.", e);
                }
            }
        }

        // Written after the loop and replaces any earlier mapping file in the directory.
        File mappingFile = new File(textsDir, "sources-mapping.properties");
        try (BufferedWriter writer = Files.newBufferedWriter(mappingFile.toPath(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                // Chunking reads the value back with doubled backslashes made single.
                writer.write(entry.getKey() + "=" + entry.getValue().replace("\\", "\\\\"));
                writer.newLine();
            }
        } catch (IOException e) {
            log.error("writing source mapping: " + e.getMessage());
            // A mapping write error returns 2 whatever the per-source counts were, and the tracker
            // is left uncompleted.
            return 2;
        }

        if (tracker != null) {
            tracker.complete();
        }
        Chunking.printSummary(successCount, failureCount);

        // All failed gives 2; with at least one success, any failure gives 1. Example: 3 extracted
        // and 1 failed returns 1.
        if (successCount == 0 && failureCount > 0) {
            return 2;
        }
        if (failureCount > 0) {
            return 1;
        }
        return 0;
    }

    /** A source's file name and its raw text. */
    private record Extracted(String name, String text) {
    }

    /**
     * Reads one source. http(s) URLs are downloaded, file: URIs and plain paths are read, and
     * other URIs are fetched through the ContentProviderRegistry.
     */
    private static Extracted extractSource(TextoConfig config, String source) throws Exception {
        // The download lands in a temporary file that finally deletes whether extraction succeeds
        // or throws.
        if (InputHelper.isUrl(source)) {
            InputHelper.DownloadResult download = InputHelper.downloadUrl(source);
            try (InputStream in = Files.newInputStream(download.tempFile.toPath())) {
                // The reader and the output name come from the download's suggested file name, not
                // from the URL text.
                return new Extracted(download.suggestedFileName, extractText(in, download.suggestedFileName, config));
            } finally {
                download.tempFile.delete();
            }
        }
        // A scheme of two or more letters marks a URI; "C:\..." stays a path.
        if (!source.startsWith("file:") && source.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
            // Errors from the provider lookup or fetch propagate to the per-source catch in
            // extract.
            FetchedContent content = ContentProviderRegistry.getInstance().fetch(source);
            String name = content.getFileName() != null ? content.getFileName() : source.substring(source.lastIndexOf('/') + 1);
            return new Extracted(name, extractText(new ByteArrayInputStream(content.getContent()), name, config));
        }
        // A file: URI is decoded by URI so escapes become characters; anything else is a path,
        // relative ones resolving against the working directory.
        File file = source.startsWith("file:") ? new File(URI.create(source)) : new File(source);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return new Extracted(file.getName(), extractText(in, file.getName(), config));
        }
    }

    /**
     * Picks the reader by the extension of fileName.
     */
    private static String extractText(InputStream in, String fileName, TextoConfig config) throws IOException, ExtractionException {
        // Lower-cased so PDF and pdf take the same branch; an extension in no list ends in the
        // exception at the bottom.
        String extension = InputHelper.getExtension(fileName).toLowerCase();
        if (extension.equals("html") || extension.equals("htm")) {
            // A null charset lets Jsoup detect the encoding from the bytes or a meta tag.
            return htmlToText(Jsoup.parse(in, null, "").body(), config.isConvertTablesToText());
        }
        if (TIKA_FORMATS.contains(extension)) {
            // Tika's XHTML keeps paragraphs, headings and tables, which the HTML path then turns
            // into text.
            ToXMLContentHandler handler = new ToXMLContentHandler();
            Metadata metadata = new Metadata();
            // Gives the parser the file name as a hint for type detection alongside the bytes.
            metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, fileName);
            // Page headers and footers repeat on every page and carry layout codes in spreadsheets.
            OfficeParserConfig officeConfig = new OfficeParserConfig();
            officeConfig.setIncludeHeadersAndFooters(false);
            ParseContext context = new ParseContext();
            context.set(OfficeParserConfig.class, officeConfig);
            try {
                // Tika and SAX errors are wrapped as ExtractionException; an IOException passes
                // through as declared.
                new AutoDetectParser().parse(in, handler, metadata, context);
            } catch (TikaException | SAXException e) {
                throw new ExtractionException("Cannot parse " + fileName + ": " + e.getMessage(), e);
            }
            // The XHTML is parsed again by Jsoup, so HTML pages and Tika formats share the same
            // paragraph and table rules.
            return htmlToText(Jsoup.parse(handler.toString()).body(), config.isConvertTablesToText());
        }
        if (SOURCE_CODE_FORMATS.contains(extension)) {
            // Charset.forName throws for an unknown configured name, which fails only the current
            // source through extract's catch.
            return new String(in.readAllBytes(), Charset.forName(config.getSourceCodeEncoding()));
        }
        if (extension.equals("txt") || extension.equals("md")) {
            // Plain text and Markdown use the content encoding, which is set apart from the
            // source-code encoding.
            return new String(in.readAllBytes(), Charset.forName(config.getContentEncoding()));
        }
        throw new ExtractionException("Unsupported format: " + fileName);
    }

    /**
     * Block elements become paragraphs separated by blank lines. With tables on, each table row
     * becomes one line with its cells separated by " | ".
     */
    private static String htmlToText(Element root, boolean tables) {
        // paragraphs collects finished blocks; current is the open text that flush closes into a
        // paragraph.
        List<String> paragraphs = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        appendNodes(root, tables, paragraphs, current);
        // Closes text that followed the last block element, which no block boundary would flush.
        flush(paragraphs, current);
        return String.join("\n\n", paragraphs);
    }

    private static void appendNodes(Element element, boolean tables, List<String> paragraphs, StringBuilder current) {
        for (Node node : element.childNodes()) {
            // TextNode.text() gives whitespace-normalized text, so line breaks come only from br
            // and from block boundaries.
            if (node instanceof TextNode textNode) {
                current.append(textNode.text());
            } else if (node instanceof Element child) {
                String tag = child.normalName();
                if (SKIPPED_TAGS.contains(tag)) {
                    continue;
                }
                // br adds a line break inside the open paragraph rather than starting a new one.
                if (tag.equals("br")) {
                    current.append('\n');
                } else if (tables && tag.equals("table")) {
                    flush(paragraphs, current);
                    for (Element row : child.select("tr")) {
                        // Only cells directly inside the row count, and Element.text() flattens
                        // each cell's content into one string.
                        current.append(row.select("> td, > th").stream().map(Element::text)
                                .collect(Collectors.joining(" | "))).append('\n');
                    }
                    flush(paragraphs, current);
                } else {
                    // Non-block elements such as span or a run inline into the open paragraph.
                    boolean block = BLOCK_TAGS.contains(tag);
                    if (block) {
                        flush(paragraphs, current);
                    }
                    appendNodes(child, tables, paragraphs, current);
                    // A space after each cell keeps neighbouring cells apart when tables are not
                    // turned into rows.
                    if (tag.equals("td") || tag.equals("th")) {
                        current.append(' ');
                    }
                    if (block) {
                        flush(paragraphs, current);
                    }
                }
            }
        }
    }

    private static void flush(List<String> paragraphs, StringBuilder current) {
        // Runs of horizontal whitespace become one space, each line is stripped and empty lines
        // are dropped, so a paragraph never holds a blank line.
        String paragraph = current.toString().lines()
                .map(line -> line.replaceAll("\\h+", " ").strip())
                .filter(line -> !line.isEmpty())
                .collect(Collectors.joining("\n"));
        // An empty result adds nothing, so back-to-back block boundaries produce no empty
        // paragraphs.
        if (!paragraph.isEmpty()) {
            paragraphs.add(paragraph);
        }
        // Cleared in every case so the next paragraph starts empty.
        current.setLength(0);
    }

    /**
     * Splits the text into blank-line separated paragraphs, drops those holding a discard phrase,
     * applies removeControlChars and normalizeWhitespace (runs of spaces after the indentation), and
     * joins the rest with blank lines.
     */
    private static String cleanText(String text, TextoConfig config, List<String> discardPhrases) {
        // Line endings become \n first so the control-character filter, split and line handling
        // below see a single form.
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        if (config.isRemoveControlChars()) {
            // Removes control characters except newline and tab.
            text = text.replaceAll("[\\p{Cc}&&[^\\n\\t]]", "");
        }
        List<String> paragraphs = new ArrayList<>();
        // Splits at a newline followed by one or more lines holding only horizontal whitespace,
        // e.g. "a\n  \nb" gives a and b.
        for (String paragraph : text.split("\\n(\\h*\\n)+")) {
            // Runs after a non-space collapse to one space and trailing space goes: "  int   x;  "
            // becomes "  int x;".
            if (config.isNormalizeWhitespace()) {
                // Indentation stays, so source code keeps its shape.
                paragraph = paragraph.lines().map(line -> line.replaceAll("(?<=\\S)\\h+", " ").stripTrailing())
                        .collect(Collectors.joining("\n"));
            }
            // Plain case-sensitive substring match; a single matching phrase drops the whole
            // paragraph.
            if (paragraph.isBlank() || discardPhrases.stream().anyMatch(paragraph::contains)) {
                continue;
            }
            // Removes leading blank lines while the first text line keeps its indentation.
            paragraphs.add(paragraph.replaceFirst("^\\s*\\n", "").stripTrailing());
        }
        // Always ends with one newline; if every paragraph was dropped the written text is just a
        // newline.
        return String.join("\n\n", paragraphs) + "\n";
    }

    /**
     * Tries base.txt, then base_2.txt, base_3.txt and so on until one is free, and adds it to
     * usedNames so later calls skip it.
     */
    static String uniqueName(String baseName, Set<String> usedNames) {
        String name = baseName + ".txt";
        for (int i = 2; usedNames.contains(name); i++) {
            name = baseName + "_" + i + ".txt";
        }
        usedNames.add(name);
        return name;
    }
}
