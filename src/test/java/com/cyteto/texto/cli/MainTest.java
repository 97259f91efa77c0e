/*
 * Drives the command-line entry point and single commands, checking exit codes and what they
 * print. `run` swaps System.out for an in-memory UTF-8 stream, so a test can match the exit code
 * and the printed text as one string. `command` builds a command's own options, parses the
 * arguments with them and executes the command with a config made in the test, so no config file
 * is read. The tests cover help and error exits, per-run config overrides on chunking, the status
 * report for jvector collections, and clean and pack, ending with a site loaded back from its
 * .texto file.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.StandIn;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.pack.PackCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.commons.cli.CommandLine;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /** Runs the call with System.out captured; returns "exitCode\noutput". */
    static String run(Callable<Integer> call) throws Exception {
        // Kept so the finally block can restore it even when the call throws; otherwise later
        // tests would print into a dead buffer.
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on so everything printed before the call returns is already in the buffer,
        // and UTF-8 is used both here and in toString so non-ASCII output survives the round trip.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            int code = call.call();
            // A failed call such as `texto bogus` yields "2\nError: Unknown command: bogus…",
            // which is why the tests match on startsWith with the code and a newline first.
            return code + "\n" + buffer.toString(StandardCharsets.UTF_8);
        } finally {
            System.setOut(original);
        }
    }

    /** Parses and executes one command as Main does, with the given config. */
    static int command(BaseCommand cmd, TextoConfig config, String... args) throws Exception {
        // The options come from the command itself, and execute still receives the raw args next
        // to the parsed CommandLine.
        CommandLine cl = cmd.parseArguments(args, cmd.createOptions());
        return cmd.execute(args, config, cl);
    }

    @Test
    void usageAndHelpExitCodes() throws Exception {
        // Help exits 0, while no command or an unknown one exits 2, each with its message at the
        // start of the output.
        assertTrue(run(() -> Main.execute(new String[] { "help" })).startsWith("0\nUsage: texto <command>"));
        assertTrue(run(() -> Main.execute(new String[0])).startsWith("2\nError: No command specified"));
        assertTrue(run(() -> Main.execute(new String[] { "bogus" })).startsWith("2\nError: Unknown command: bogus"));
        // Each listed name must answer -h with exit 0 and a commons-cli usage block starting
        // "usage: texto ".
        for (String name : new String[] { "discover", "text", "chunk", "vocab", "embed", "import", "search", "ask",
                "question", "status", "conversation", "conv", "llmchat", "agent", "agentconv", "ingest", "pack", "clean" }) {
            String out = run(() -> Main.execute(new String[] { name, "-h" }));
            assertTrue(out.startsWith("0\ntexto "), name + ": " + out);
            assertTrue(out.contains("usage: texto "), name);
        }
    }

    @Test
    void configOverridesChangeTheResult() throws Exception {
        File root = StandIn.freshDir("config-override");
        File site = new File(root, "docs.site");
        Files.writeString(site.toPath(), "name: docs\n");
        File texts = new File(root, "work/docs/texts");
        texts.mkdirs();
        Files.writeString(new File(texts, "a.txt").toPath(), "One two three four. Five six seven eight. Nine ten eleven twelve.\n");
        File chunks = new File(root, "work/docs/chunks.jsonl");
        // With -w pointing here, the site named "docs" writes its chunks to
        // work/docs/chunks.jsonl.
        String work = root + "/work";
        assertEquals(0, Main.execute(new String[] { "chunk", site.getPath(), "-w", work }));
        assertEquals(1, Files.readAllLines(chunks.toPath()).size());
        // A --config.<property>=value option overrides that config field for this run only; an
        // unrecognised option such as --bogus gives exit 2.
        assertEquals(0, Main.execute(new String[] { "chunk", site.getPath(), "-w", work, "--config.maxChunkTokens=5" }));
        assertTrue(Files.readAllLines(chunks.toPath()).size() > 1);
        assertEquals(2, Main.execute(new String[] { "chunk", site.getPath(), "-w", work, "--bogus" }));
    }

    @Test
    void statusListsJvectorCollections() throws Exception {
        File data = StandIn.freshDir("status");
        File collection = new File(data, "docs/jvector/collection");
        collection.mkdirs();
        // A site directory with no collections still counts, hence "2 site(s)" but only one
        // collection in the total.
        new File(data, "empty").mkdirs();
        // The hybrid flag in metadata.json is what adds "(hybrid)" after the collection name.
        Files.writeString(new File(collection, "metadata.json").toPath(), "{\"vectorSize\": 4, \"hybrid\": true}");
        // Three payload lines are reported as 3 vectors, and the 9 bytes of the file show as "9 B"
        // in the verbose listing.
        Files.writeString(new File(collection, "payloads.jsonl").toPath(), "{}\n{}\n{}\n");
        // 2048 bytes are reported as "2.0 KB".
        Files.write(new File(collection, "index.jvector").toPath(), new byte[2048]);
        TextoConfig config = new TextoConfig();
        config.setVectorDatabase("jvector");
        config.setDataDir(data.getPath());

        String out = run(() -> command(new StatusCommand(), config));
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("Site: docs") && out.contains("collection (hybrid)"), out);
        assertTrue(out.contains("Vectors:      3") && out.contains("Vector size:  4") && out.contains("Index:        2.0 KB"), out);
        assertTrue(out.contains("Total: 2 site(s), 1 collection(s), 3 vector(s)"), out);
        assertFalse(out.contains("- payloads.jsonl"));
        assertTrue(run(() -> command(new StatusCommand(), config, "-v")).contains("- payloads.jsonl: 9 B"));

        // A vector database other than jvector makes status exit 2.
        config.setVectorDatabase("other");
        assertTrue(run(() -> command(new StatusCommand(), config)).startsWith("2\n"));
    }

    @Test
    void cleanAndPack() throws Exception {
        File root = StandIn.freshDir("clean-pack");
        File site = new File(root, "docs.site");
        Files.writeString(site.toPath(), "name: docs\ntitle: Docs\n");
        TextoConfig config = new TextoConfig();
        config.setTempDir(root + "/work");
        config.setDataDir(root + "/data");
        File work = new File(root, "work/docs");
        File data = new File(root, "data/docs/jvector/collection");
        work.mkdirs();
        data.mkdirs();
        Files.writeString(new File(data, "metadata.json").toPath(), "{\"vectorSize\": 4}");
        Files.writeString(new File(root, "data/docs/vocab.json").toPath(), "{}");

        File out = new File(root, "out/any.texto");
        out.getParentFile().mkdirs();
        assertEquals(0, command(new PackCommand(), config, site.getPath(), out.getPath()));
        File texto = new File(root, "out/docs.texto");
        assertTrue(texto.isFile());

        // Without --all, clean removes the site's work directory but keeps its data, and a second
        // clean of an already clean site still exits 0.
        assertEquals(0, command(new CleanCommand(), config, site.getPath()));
        assertFalse(work.exists());
        assertTrue(data.exists());
        assertEquals(0, command(new CleanCommand(), config, site.getPath()));
        // --all also removes data/docs, after which pack has nothing to pack and exits 2.
        assertEquals(0, command(new CleanCommand(), config, site.getPath(), "--all"));
        assertFalse(new File(root, "data/docs").exists());
        assertEquals(2, command(new PackCommand(), config, site.getPath()));

        // A site-taking command loads the .texto: the data dir moves to the extracted pack.
        assertEquals(0, command(new CleanCommand(), config, texto.getPath()));
        // The site data dir now points into the extracted pack, so the packed collection and
        // vocabulary are found although data/docs was deleted.
        assertTrue(new File(config.getSiteDataDir("docs"), "jvector/collection/metadata.json").isFile());
        assertTrue(new File(config.getSiteDataDir("docs"), "vocab.json").isFile());
    }
}
