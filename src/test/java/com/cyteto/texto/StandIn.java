package com.cyteto.texto;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts a stand-in from stubs/ on a free port of 127.0.0.1 and stops it on close.
 */
public final class StandIn implements AutoCloseable {

    private final Process process;
    private final int port;

    private StandIn(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /**
     * Runs "python3 stubs/&lt;script&gt; &lt;port&gt; &lt;args...&gt;" and waits until the port accepts connections.
     */
    public static StandIn start(String script, String... args) throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("python3", "stubs/" + script, String.valueOf(port)));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket _ = new Socket("127.0.0.1", port)) {
                return new StandIn(process, port);
            } catch (IOException e) {
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IOException("stand-in " + script + " did not start on port " + port);
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        process.destroy();
    }

    /**
     * A directory under target/ that is empty, for one test's files.
     */
    public static File freshDir(String name) throws IOException {
        File dir = new File("target/test-work/" + name);
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        return dir;
    }
}
