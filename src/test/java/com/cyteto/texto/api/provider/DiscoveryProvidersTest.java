package com.cyteto.texto.api.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.api.Discovering;
import com.cyteto.texto.api.ProgressTracker;
import com.cyteto.texto.api.StopProgressException;
import com.cyteto.texto.cli.InputHelper;
import com.cyteto.texto.site.IngestionConfig;
import com.cyteto.texto.site.SiteConfig;
import com.cyteto.texto.site.SourceConfig;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DiscoveryProvidersTest {

    @Test
    void httpCrawlKeepsDepthExcludesAndExtensions() throws Exception {
        File root = StandIn.freshDir("discover-http-site");
        // The start page links a duplicate with a fragment, a page matching the URL exclude, one
        // under the excluded private/ prefix, a page that does not exist, a PDF and a page above
        // the docs/ base, so each filter has one link to drop.
        write(root, "docs/index.html", "a.html", "a.html#top", "b.html", "c.html?print=1", "private/p.html",
                "missing.html", "report.pdf", "../outside.html");
        // a.html repeats two known pages and adds deep/d.html, two links from the start; d.html in
        // turn reaches e.html and f.pdf at three links, past depth 2 of the first crawl but within
        // depth 3 of the second.
        write(root, "docs/a.html", "b.html", "deep/d.html", "index.html");
        write(root, "docs/b.html");
        write(root, "docs/c.html");
        write(root, "docs/private/p.html", "hidden.pdf");
        write(root, "docs/deep/d.html", "e.html", "f.pdf");
        write(root, "docs/deep/e.html");
        write(root, "outside.html");
        // Written directly, since write would fill them with their own names.
        Files.writeString(new File(root, "docs/report.pdf").toPath(), "%PDF-1.4");
        Files.writeString(new File(root, "docs/deep/f.pdf").toPath(), "%PDF-1.4");
        // Port 0 lets the system pick a free port, read back through getAddress; the root is made
        // absolute because SimpleFileServer rejects relative paths.
        HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress("127.0.0.1", 0),
                root.getAbsoluteFile().toPath(), SimpleFileServer.OutputLevel.NONE);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
            SourceConfig source = source(base + "index.html", 2);
            // Same-site excludes are given as URL prefixes, while the URL exclude below matches
            // part of a URL, here the print=1 query.
            source.setSameSiteExcludes(List.of(base + "private/"));
            source.setUrlExcludes(List.of("print=1"));
            File dir = StandIn.freshDir("discover-http");
            // Traced order: index first, then its surviving links a, b and report.pdf in link
            // order, and last deep/d.html found from a.html; a.html#top adds nothing, so the
            // fragment is dropped before duplicates are checked.
            assertEquals(0, Discovering.discover(dir.getPath(), site(source), false, false, null));
            assertEquals(List.of(base + "index.html", base + "a.html", base + "b.html", base + "report.pdf",
                    base + "deep/d.html"), sources(dir));

            // Pages without the extension are still followed, one level further here
            source.setDepth(3);
            // The upper-case extension still keeps the .pdf URLs, so the match ignores case.
            source.setFileExtensions(List.of(".PDF"));
            File pdfs = StandIn.freshDir("discover-http-pdf");
            assertEquals(0, Discovering.discover(pdfs.getPath(), site(source), false, false, null));
            assertEquals(List.of(base + "report.pdf", base + "deep/f.pdf"), sources(pdfs));

            // An existing list is kept, a stop from the tracker and an unsupported source fail
            assertEquals(2, Discovering.discover(dir.getPath(), site(source(base, 1)), false, false, null));
            // The refused run left the five entries of the first crawl in dir as they were.
            assertEquals(5, sources(dir).size());
            File stopped = StandIn.freshDir("discover-http-stop");
            // A tracker whose step always throws, so discovery is stopped at its first step.
            ProgressTracker stop = new ProgressTracker() {
                public void start(Integer totalSteps) { }
                public void step(String message) throws StopProgressException { throw new StopProgressException(); }
                public void complete() { }
            };
            assertEquals(2, Discovering.discover(stopped.getPath(), site(source), false, false, stop));
            assertEquals(2, Discovering.discover(stopped.getPath(), site(source("ftp://127.0.0.1/x", 1)),
                    false, false, null));
            assertEquals(2, Discovering.discover(stopped.getPath(), site(source(base + "none.html", 1)),
                    false, false, null));
            // None of the three failing runs wrote a list into this directory.
            assertFalse(new File(stopped, "sources.txt").exists());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void fileWalkKeepsDepthExcludesAndExtensions() throws Exception {
        File root = StandIn.freshDir("discover-file-tree");
        // Upper-case B.MD, a PDF, files one and two folders down and a file under tmp/ cover case,
        // extensions, depth and exclusion.
        for (String name : List.of("a.txt", "B.MD", "c.pdf", "sub/d.txt", "sub/deep/e.txt", "tmp/f.txt")) {
            write(root, name);
        }
        SourceConfig tree = source(root.toURI().toString(), 2);
        // One extension with a leading dot and one without; both are expected to match.
        tree.setFileExtensions(List.of(".txt", "md"));
        String abs = root.getAbsolutePath() + "/";
        // URL excludes are regular expressions, so the absolute path is quoted to keep characters
        // such as dots literal.
        tree.setUrlExcludes(List.of(Pattern.quote(abs + "tmp/")));
        // A plain path to one file with depth 0 and no extension filter.
        SourceConfig single = source(new File(root, "c.pdf").getPath(), 0);
        File dir = StandIn.freshDir("discover-file");
        assertEquals(0, Discovering.discover(dir.getPath(), site(tree, single), false, false, null));
        // B.MD, a.txt and sub/d.txt follow character order, where upper case comes first;
        // sub/deep/e.txt lies past depth 2 and tmp/f.txt is excluded; the tree, though given as a
        // file: URI, is listed as absolute paths, and the second source's c.pdf comes last.
        assertEquals(List.of(abs + "B.MD", abs + "a.txt", abs + "sub/d.txt", abs + "c.pdf"), sources(dir));

        File missing = StandIn.freshDir("discover-file-missing");
        // A path that does not exist fails with 2.
        assertEquals(2, Discovering.discover(missing.getPath(), site(source(abs + "nothing", 1)), false, false, null));
    }

    @Test
    void sharePointListsFolderThroughGraph() throws Exception {
        File lib = StandIn.freshDir("discover-sp-library");
        // Reports holds a match, a PDF, a subfolder with a match and an excluded name, a file two
        // folders down and, outside Reports, Other/d.txt.
        for (String name : List.of("Reports/a.txt", "Reports/x.pdf", "Reports/Old/b.md", "Reports/Old/skip.md",
                "Reports/Old/Older/c.md", "Other/d.txt")) {
            write(lib, name);
        }
        // The server serves the library directory and accepts the token given as its last
        // argument; try-with-resources closes it.
        try (StandIn sp = StandIn.start("sharepoint.py", lib.getPath(), "secret")) {
            // Clearing this property in finally keeps it from leaking into other tests in the same
            // JVM.
            System.setProperty("texto.graphUrl", sp.url() + "/v1.0");
            SourceConfig source = source("sharepoint://contoso.sharepoint.com/sites/team/Shared%20Documents/Reports", 2);
            source.setAccessToken("secret");
            source.setFileExtensions(List.of("txt", "md"));
            source.setUrlExcludes(List.of("skip"));
            File dir = StandIn.freshDir("discover-sp");
            assertEquals(0, Discovering.discover(dir.getPath(), site(source), false, false, null));
            List<String> names = new ArrayList<>();
            // Each listed URL is downloaded back through InputHelper; since write stores each
            // file's relative name as its content, name=content shows which file a URL reached.
            for (String url : sources(dir)) {
                InputHelper.DownloadResult download = InputHelper.downloadUrl(url);
                names.add(download.suggestedFileName + "=" + Files.readString(download.tempFile.toPath()));
                download.tempFile.delete();
            }
            // b.md comes before a.txt; skip.md is excluded, x.pdf has the wrong extension,
            // Older/c.md lies past depth 2 and Other/d.txt is outside the folder.
            assertEquals(List.of("b.md=Reports/Old/b.md", "a.txt=Reports/a.txt"), names);

            source.setAccessToken("wrong");
            File denied = StandIn.freshDir("discover-sp-denied");
            // A token the server does not accept makes discovery fail with 2.
            assertEquals(2, Discovering.discover(denied.getPath(), site(source), false, false, null));
        } finally {
            System.clearProperty("texto.graphUrl");
        }
    }

    /**
     * Writes a file holding its own name, or an HTML page with the given links.
     */
    private static void write(File root, String name, String... links) throws IOException {
        File file = new File(root, name);
        // Creates nested folders such as docs/deep before writing.
        file.getParentFile().mkdirs();
        // A non-HTML file with no links holds its own name; any .html name or any link gives the
        // HTML opening, so an HTML page without links has an empty body.
        StringBuilder text = new StringBuilder(links.length == 0 && !name.endsWith(".html") ? name : "<html><body>");
        for (String link : links) {
            text.append("<a href=\"").append(link).append("\">").append(link).append("</a>\n");
        }
        Files.writeString(file.toPath(), text);
    }

    private static SourceConfig source(String url, int depth) {
        SourceConfig source = new SourceConfig();
        source.setUrl(url);
        source.setDepth(depth);
        return source;
    }

    /**
     * Wraps the sources, in order, in the ingestion block of a site named test.
     */
    private static SiteConfig site(SourceConfig... sources) {
        IngestionConfig ingestion = new IngestionConfig();
        ingestion.setSources(List.of(sources));
        SiteConfig site = new SiteConfig();
        site.setName("test");
        site.setIngestion(ingestion);
        return site;
    }

    /**
     * Files.readAllLines throws if discovery wrote no sources.txt.
     */
    private static List<String> sources(File dir) throws IOException {
        return Files.readAllLines(new File(dir, "sources.txt").toPath());
    }
}
