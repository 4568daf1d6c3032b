package com.rallavex;

import com.rallavex.stubs.NacosConfigServerStub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper: a site folder (install/, local/) and a patch folder (patch/) under one temp dir,
 * with Update's settings pointed at them.
 */
class Patch {

    final Path dir;

    Patch(Path dir) {
        this.dir = dir;
        // These are static fields of Update, so each new Patch repoints them for every test that
        // follows.
        Update.installConfigPath = dir.resolve("install/install_config.yaml").toString();
        Update.path = dir.resolve("local") + "/";
        Update.changeConfigPath = dir.resolve("patch") + "/";
        Update.writeApp = "bigmeta";
        Update.writeType = "config";
        Update.secondConfirm = false;
        // The static-version step stays off unless a test points Update at the Nacos stand-in.
        Update.nacosServer = "127.0.0.1";
        Update.namespace = "devspace1";
        write("install/install_config.yaml", "mysql:\n  host: db1\n  port: 3306\n");
    }

    Patch write(String name, String text) {
        try {
            Path file = dir.resolve(name);
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    String read(String name) {
        return FileUtils.readFile(dir.resolve(name).toString());
    }

    /**
     * Answers the prompts one line per read, as a terminal does, since each prompt wraps System.in in
     * a new Scanner.
     */
    static void answer(String... lines) {
        System.setIn(new InputStream() {
            private int next;
            private InputStream line = new ByteArrayInputStream(new byte[0]);

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                // Masking to 0..255 keeps a byte of 0xFF from reading as -1, the end-of-stream
                // value.
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // A new line is loaded only when the current one is used up, so one read never
                // returns bytes from two answers.
                if (line.available() == 0) {
                    if (next == lines.length) {
                        // After the last answer, the stream reports end of input.
                        return -1;
                    }
                    line = new ByteArrayInputStream((lines[next++] + "\n").getBytes(StandardCharsets.UTF_8));
                }
                return line.read(b, off, len);
            }
        });
    }

    static String stubPort;

    /** Starts the Nacos stand-in on a free port whose port + 1000 is free too. */
    static NacosConfigServerStub startStandIn() throws IOException {
        for (int i = 0; ; i++) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Ports above 64000 are skipped so port + 1000 stays at most 65000.
            if (port > 64000) {
                continue;
            }
            NacosConfigServerStub stub = new NacosConfigServerStub(port, "nacos", "nacos");
            try {
                stub.start();
                stubPort = String.valueOf(port);
                return stub;
            } catch (IOException e) {
                // Skipped ports advance the counter too. Once it passes 10, a failed start is
                // rethrown.
                if (i > 10) {
                    throw e;
                }
            }
        }
    }
}
