/*
 * Stand-in for the two HTTPS hosts that the app calls (raw.githubusercontent.com for the bank
 * sync, updates.example for the update manifest); it is not part of the app. It serves files from
 * a folder on disk, one sub-folder per host name (www/<host>/<path>), and answers 404 for a
 * missing file. At its first start it makes its own self-signed certificate for both names with
 * the JDK's keytool, in target/stub/keystore.p12, and a trust store holding it,
 * target/stub/truststore.p12 (password changeit), for the app's JVM. stubs/hosts maps both
 * names to 127.0.0.1.
 *
 * Start: java stubs/StubServer.java [folder, default stubs/www] [port, default 443]
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final Path DIR = Paths.get("target", "stub");
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args.length > 0 ? args[0] : "stubs/www");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(root, port);
        System.out.println("serving " + root.toAbsolutePath() + " on https://127.0.0.1:" + port);
    }

    public static HttpsServer start(Path root, int port) throws Exception {
        Path keys = DIR.resolve("keystore.p12");
        if (!Files.exists(keys)) makeCertificate(keys);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys.toFile())) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Path base = root.resolve(host).normalize();
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(base) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "404 Not Found\n".getBytes();
            exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    // keytool makes the key pair with both host names, then exports the certificate into the
    // trust store.
    private static void makeCertificate(Path keys) throws IOException, InterruptedException {
        Files.createDirectories(DIR);
        Path cert = DIR.resolve("stub.crt");
        Path trust = DIR.resolve("truststore.p12");
        Files.deleteIfExists(trust);
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stub", "-ext", "SAN=dns:raw.githubusercontent.com,dns:updates.example",
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit");
        keytool("-exportcert", "-rfc", "-alias", "stub", "-file", cert.toString(),
                "-keystore", keys.toString(), "-storepass", "changeit");
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", "changeit");
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", args));
    }
}
