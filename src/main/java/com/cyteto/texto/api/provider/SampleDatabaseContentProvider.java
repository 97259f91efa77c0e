package com.cyteto.texto.api.provider;

import com.cyteto.texto.api.ContentFetchException;
import com.cyteto.texto.api.ContentProvider;
import com.cyteto.texto.api.FetchedContent;

public class SampleDatabaseContentProvider implements ContentProvider {

    @Override
    public String getId() {
        return "db";
    }

    @Override
    public String getName() {
        return "Database Content (Sample)";
    }

    @Override
    public String getDescription() {
        return "Sample provider that fetches document content from a database";
    }

    @Override
    public boolean supports(String uri) {
        // A null URI yields false rather than an exception, and the prefix match is
        // case-sensitive.
        return uri != null && uri.startsWith("db://");
    }

    @Override
    public FetchedContent fetch(String uri) throws ContentFetchException {
        String path = uri.substring("db://".length());
        String[] parts = path.split("/");
        if (parts.length < 2) {
            throw new ContentFetchException("Invalid db:// URI format. Expected: db://table/id");
        }
        String tableName = parts[0];
        String docId = parts[1];
        String mockHtmlContent = generateMockContent(tableName, docId);

        // getBytes() uses the platform default charset, and the file name comes from the id, so id
        // "42" gives "42.html".
        return new FetchedContent(mockHtmlContent.getBytes(), "text/html", docId + ".html")
                .withMetadata("table", tableName)
                .withMetadata("documentId", docId);
    }

    /**
     * The title and heading use docId, and only the first paragraph varies with tableName.
     */
    private String generateMockContent(String tableName, String docId) {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head><title>" + docId + "</title></head>\n" +
                "<body>\n" +
                "<h1>Document: " + docId + "</h1>\n" +
                "<p>This is sample content from table: " + tableName + "</p>\n" +
                "<p>In a real implementation, this content would be fetched from your database.</p>\n" +
                "<h2>Implementation Notes</h2>\n" +
                "<p>To implement a real database provider:</p>\n" +
                "<ol>\n" +
                "<li>Create a DataSource or connection pool</li>\n" +
                "<li>Query the database for document content</li>\n" +
                "<li>Return the content with appropriate content-type</li>\n" +
                "</ol>\n" +
                "</body>\n" +
                "</html>";
    }
}
