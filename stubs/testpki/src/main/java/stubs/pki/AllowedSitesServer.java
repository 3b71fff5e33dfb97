// Stand-in for the allowed-sites server (ConstStore.allowedSitesUrl): serves on 127.0.0.1 a jar
// "accessList.jar" whose entry "accessList.txt" lists the allowed Origin patterns, one per line.
// The jar is signed with the JDK's jar signer, by default with the test PKI's "codesign" entry.
package stubs.pki;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import com.sun.net.httpserver.HttpServer;

import jdk.security.jarsigner.JarSigner;

public final class AllowedSitesServer {

    public static final int PORT = 18604;

    /** Pages served by the local stand-ins and by a browser test page. */
    public static final String[] DEFAULT_PATTERNS = {"http://127\\.0\\.0\\.1(:\\d+)?", "http://localhost(:\\d+)?"};

    private final HttpServer server;

    private AllowedSitesServer(HttpServer server) {
        this.server = server;
    }

    /**
     * @param signer the signing entry, or null for an unsigned jar
     */
    public static byte[] accessList(KeyStore.PrivateKeyEntry signer, String... patterns) throws IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(plain)) {
            jar.putNextEntry(new JarEntry("accessList.txt"));
            jar.write(String.join("\n", patterns).concat("\n").getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        if (signer == null) {
            return plain.toByteArray();
        }
        File tmp = File.createTempFile("accessList", ".jar");
        try {
            Files.write(tmp.toPath(), plain.toByteArray());
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            try (ZipFile zip = new ZipFile(tmp)) {
                new JarSigner.Builder(signer).build().sign(zip, signed);
            }
            return signed.toByteArray();
        } finally {
            tmp.delete();
        }
    }

    /** Serves the given jar bytes at /accessList.jar. */
    public static AllowedSitesServer start(byte[] jar) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/accessList.jar", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/java-archive");
            exchange.sendResponseHeaders(200, jar.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jar);
            }
            exchange.close();
        });
        server.start();
        return new AllowedSitesServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** AllowedSitesServer &lt;pki dir&gt; [pattern ...]: a jar signed by "codesign" */
    public static void main(String[] args) throws Exception {
        TestPki pki = TestPki.create(Paths.get(args[0]));
        String[] patterns = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : DEFAULT_PATTERNS;
        start(accessList(pki.entry("codesign"), patterns));
        System.out.println("Allowed-sites server on http://127.0.0.1:" + PORT + "/accessList.jar: "
                + String.join(" ", patterns));
    }
}
