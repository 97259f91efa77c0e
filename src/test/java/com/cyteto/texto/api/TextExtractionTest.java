/*
 * Tests text extraction end to end: a sources file lists one entry per line, each readable entry
 * becomes a .txt file under texts/, sources-mapping.properties records which source each text came
 * from, and the return value reports the outcome (0 when all succeed, 1 when some fail, 2 in the
 * cases checked here where nothing was extracted). The first test covers every format and source
 * kind, the second exit codes and ProgressTracker calls, the third discard phrases.
 */
package com.cyteto.texto.api;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.api.provider.SampleDatabaseContentProvider;
import com.cyteto.texto.cli.TextCommand;
import com.cyteto.texto.config.TextoConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TextExtractionTest {

    @Test
    void textJobExtractsEveryFormatAndSourceKind() throws Exception {
        File dir = StandIn.freshDir("text-job");
        Path src = dir.toPath().resolve("src");
        Files.createDirectories(src);
        // The expected page.txt shows the HTML rules: the script is dropped, runs of spaces
        // collapse, heading and paragraph become blank-line-separated blocks, and each table row
        // becomes its cells joined by ' | '.
        Files.writeString(src.resolve("page.html"), "<html><body><h1>Title</h1><p>First   <b>para</b>.</p>"
                + "<script>hidden()</script><table><tr><th>A</th><th>B</th></tr><tr><td>1</td><td>2</td></tr></table></body></html>");
        // Two Word paragraphs must come out as two blocks separated by a blank line.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(src.resolve("memo.docx"))) {
            doc.createParagraph().createRun().setText("Word first");
            doc.createParagraph().createRun().setText("Word second");
            doc.write(out);
        }
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(src.resolve("prices.xlsx"))) {
            Row row = book.createSheet("Prices").createRow(0);
            row.createCell(0).setCellValue("Apple");
            row.createCell(1).setCellValue("cheap");
            book.write(out);
        }
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage();
            pdf.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(50, 700);
                content.showText("Portable text");
                content.endText();
            }
            pdf.save(src.resolve("scan.pdf").toFile());
        }
        // The ODT is assembled as a bare zip holding only a mimetype entry and content.xml, which
        // is enough for its two text:p paragraphs to be read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(src.resolve("notes.odt").toFile()))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
            zip.write("application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("content.xml"));
            zip.write(("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"><office:body><office:text>"
                    + "<text:p>Open first</text:p><text:p>Open second</text:p></office:text></office:body>"
                    + "</office:document-content>").getBytes(StandardCharsets.UTF_8));
        }
        // Source code is expected back verbatim, indentation included.
        Files.writeString(src.resolve("Main.java"), "class Main {\n    int x;\n}\n");
        // Same base name as page.html, and written in the configured content encoding.
        Files.writeString(src.resolve("page.txt"), "Gr\u00f6\u00dfe\n", StandardCharsets.ISO_8859_1);
        // A .zip with plain text inside is still an unsupported format and counts as one failure.
        Files.writeString(src.resolve("archive.zip"), "not extracted");

        // Port 0 takes any free port; the Content-Disposition filename makes the text served.txt
        // instead of a name taken from the URL path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get", exchange -> {
            byte[] body = "<p>Served page</p>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"served.html\"");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ContentProviderRegistry.getInstance().register(new SampleDatabaseContentProvider());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/get?id=1";
        List<String> sources = new ArrayList<>();
        // page.html precedes page.txt, so the second source to claim page.txt is written as
        // page_2.txt.
        for (String name : List.of("page.html", "memo.docx", "prices.xlsx", "scan.pdf", "notes.odt", "Main.java", "page.txt", "archive.zip", "missing.txt")) {
            sources.add(src.resolve(name).toString());
        }
        // The Word file is listed as a file: URI instead of a path, and the mapping keeps that URI
        // as written.
        sources.set(1, src.resolve("memo.docx").toUri().toString());
        sources.add(url);
        sources.add("db://docs/42");
        File sourcesFile = new File(dir, "sources.txt");
        Files.write(sourcesFile.toPath(), sources);

        TextoConfig config = new TextoConfig();
        // page.txt is written in ISO-8859-1, and this setting is what decodes its umlaut and sharp
        // s correctly.
        config.setContentEncoding("ISO-8859-1");
        int code;
        try {
            code = new TextCommand().perform(config, dir.getPath(), sourcesFile.getPath(), false);
        } finally {
            // Stopping the server here also releases it when perform throws.
            server.stop(0);
            ContentProviderRegistry.getInstance().unregister("db");
        }

        // archive.zip (unsupported) and missing.txt fail, the rest succeed.
        assertEquals(1, code);
        Path texts = dir.toPath().resolve("texts");
        assertEquals("Title\n\nFirst para.\n\nA | B\n1 | 2\n", Files.readString(texts.resolve("page.txt")));
        assertEquals("Word first\n\nWord second\n", Files.readString(texts.resolve("memo.txt")));
        assertTrue(Files.readString(texts.resolve("prices.txt")).contains("Apple | cheap"));
        assertTrue(Files.readString(texts.resolve("scan.txt")).contains("Portable text"));
        assertEquals("Open first\n\nOpen second\n", Files.readString(texts.resolve("notes.txt")));
        assertEquals("class Main {\n    int x;\n}\n", Files.readString(texts.resolve("Main.txt")));
        assertEquals("Gr\u00f6\u00dfe\n", Files.readString(texts.resolve("page_2.txt")));
        assertEquals("Served page\n", Files.readString(texts.resolve("served.txt")));
        assertTrue(Files.readString(texts.resolve("42.txt")).contains("Document: 42"));
        List<String> mapping = Files.readAllLines(texts.resolve("sources-mapping.properties"));
        // Eleven sources minus the two failures leave nine mapping lines.
        assertEquals(9, mapping.size());
        assertTrue(mapping.contains("memo.txt=" + sources.get(1)));
        assertTrue(mapping.contains("served.txt=" + url));
        assertTrue(mapping.contains("42.txt=db://docs/42"));
    }

    @Test
    void exitCodesAndTrackerSteps() throws Exception {
        File dir = StandIn.freshDir("text-codes");
        TextoConfig config = new TextoConfig();
        // A sources file that does not exist returns 2.
        assertEquals(2, TextExtraction.extract(config, dir.getPath(), dir + "/none.txt", false, null));

        File sourcesFile = new File(dir, "sources.txt");
        // All three entries fail: an unsupported extension, a missing file and a scheme no
        // provider handles, which also returns 2.
        Files.write(sourcesFile.toPath(), List.of(dir + "/a.exe", dir + "/gone.txt", "nothing://x/y"));
        Files.writeString(dir.toPath().resolve("a.exe"), "binary");
        List<String> steps = new ArrayList<>();
        // The tracker records each call and throws StopProgressException when a step message
        // contains 'stop', so the test directory name must not contain that word.
        ProgressTracker tracker = new ProgressTracker() {
            public void start(Integer totalSteps) {
                steps.add("start " + totalSteps);
            }

            public void step(String message) throws StopProgressException {
                steps.add(message);
                if (message.contains("stop")) {
                    throw new StopProgressException();
                }
            }

            public void complete() {
                steps.add("complete");
            }
        };
        assertEquals(2, TextExtraction.extract(config, dir.getPath(), sourcesFile.getPath(), false, tracker));
        // Five calls fit one start, one step per source and a final complete.
        assertEquals(5, steps.size());
        assertEquals("complete", steps.get(4));

        Files.write(sourcesFile.toPath(), List.of(dir + "/stop.txt"));
        // The step for stop.txt makes the tracker throw, and the call ends with a RuntimeException
        // rather than a return code.
        assertThrows(RuntimeException.class, () -> TextExtraction.extract(config, dir.getPath(), sourcesFile.getPath(), false, tracker));
    }

    @Test
    void discardPhrasesDropWholeParagraphs() throws Exception {
        File dir = StandIn.freshDir("text-discard");
        Path file = dir.toPath().resolve("legal.md");
        // The four paragraphs are 'Keep this.', a footer paragraph whose second line holds a
        // phrase, 'Keep that.' and a menu line holding 'Login'; a match removes the whole
        // paragraph, including 'Footer line'.
        Files.writeString(file, "Keep this.\n\nFooter line\nAll rights reserved.\n\nKeep that.\n\nMenu | Login\n");
        Files.write(dir.toPath().resolve("sources.txt"), List.of(file.toString()));

        int code = TextExtraction.extract(new TextoConfig(), dir.getPath(), dir + "/sources.txt",
                List.of("All rights reserved", "Login"), false, null);

        assertEquals(0, code);
        assertEquals("Keep this.\n\nKeep that.\n", Files.readString(dir.toPath().resolve("texts/legal.txt")));
    }
}
