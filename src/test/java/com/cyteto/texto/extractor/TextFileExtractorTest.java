package com.cyteto.texto.extractor;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.config.TextoConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TextFileExtractorTest {

    @Test
    void segmentsAreParagraphsWithFirstLineNumbers() throws Exception {
        File file = new File(StandIn.freshDir("text-file"), "doc.txt");
        Files.writeString(file.toPath(), "  First   line\n\tsecond\u0007 line\n\n \n\nNext\r\nparagraph\n\u0001\nLast\n");

        ExtractedDocument doc = new TextFileExtractor(new TextoConfig()).extract(file);
        assertEquals("doc.txt", doc.getDocumentName());
        assertEquals(List.of("First line second line", "Next paragraph", "Last"),
                doc.getSegments().stream().map(ExtractedDocument.TextSegment::getText).toList());
        assertEquals(List.of(1, 6, 9), doc.getSegments().stream().map(ExtractedDocument.TextSegment::getLineNumber).toList());

        TextoConfig raw = new TextoConfig();
        raw.setNormalizeWhitespace(false);
        raw.setRemoveControlChars(false);
        List<ExtractedDocument.TextSegment> segments = new TextFileExtractor(raw).extract(file).getSegments();
        assertEquals("  First   line\n\tsecond\u0007 line", segments.get(0).getText());
        // A line holding only a control character is no longer blank.
        assertEquals("Next\nparagraph\n\u0001\nLast", segments.get(1).getText());

        assertThrows(ExtractionException.class, () -> new TextFileExtractor(raw).extract(new File(file.getParent(), "none.txt")));
    }
}
