// Stand-in for the update server (ConstStore.updateBaseUrl): serves "<os>.version" and the setup
// file it names from a generated folder on 127.0.0.1. The setup is a shell script that leaves a
// marker file "setup-ran" beside the folder; size and BLAKE3 are computed from the file.
package stubs.pki;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.digests.Blake3Digest;
import org.bouncycastle.util.encoders.Hex;

public final class UpdateServer {

    public static final int PORT = 18605;

    private final HttpServer server;

    private UpdateServer(HttpServer server) {
        this.server = server;
    }

    /**
     * @param dir       folder for the served files
     * @param timestamp the served version's timestamp
     * @param badHash   serve a b3sum that does not match the setup file
     */
    public static UpdateServer start(Path dir, long timestamp, boolean badHash) throws IOException {
        Path files = Files.createDirectories(dir.resolve("SetupFiles"));
        String fileName = "MoldSign-setup-" + timestamp + ".sh";
        byte[] setup = ("#!/bin/sh\necho \"setup " + timestamp + " ran\" > '"
                + dir.toAbsolutePath().resolve("setup-ran") + "'\n").getBytes(StandardCharsets.UTF_8);
        Files.write(files.resolve(fileName), setup);
        Blake3Digest digest = new Blake3Digest();
        digest.update(setup, 0, setup.length);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        String b3sum = badHash ? Hex.toHexString(new byte[hash.length]) : Hex.toHexString(hash);
        String version = "version=9.9." + (timestamp % 1000) + "\ntimestamp=" + timestamp
                + "\nmessage=Test update\nfilename=" + fileName + "\nsize=" + setup.length + "\nb3sum=" + b3sum + "\n";
        for (String os : new String[] {"linux", "windows", "mac"}) {
            Files.writeString(files.resolve(os + ".version"), version);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/SetupFiles/", exchange -> {
            Path file = files.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return new UpdateServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** UpdateServer &lt;dir&gt; newer|older [badhash] */
    public static void main(String[] args) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        long timestamp = "older".equals(args[1]) ? 1000000000L : now;
        start(Paths.get(args[0]), timestamp, args.length > 2 && "badhash".equals(args[2]));
        System.out.println("Update server on http://127.0.0.1:" + PORT + "/SetupFiles/ serving " + args[0]);
    }
}
