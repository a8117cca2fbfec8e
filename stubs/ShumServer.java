// Stand-in for Shum's own server, which can't be had here: an HTTPS server on this machine that
// serves the files of a folder (GET and HEAD, 404 for what is missing), at the origin that
// server.url in src/main/assets/capacitor.config.json names. Its certificate for localhost is made
// with the JDK's keytool on first start; runs and tests trust it through javax.net.ssl.trustStore.
//
//   java stubs/ShumServer.java FOLDER [PORT]      (PORT 8443, keystore target/localhost.p12)
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ShumServer {
    public static final String PASSWORD = "shum-stub";

    private ShumServer() {
    }

    /** Makes the keystore with a certificate for localhost unless it is there. */
    static void keyStore(Path file) throws Exception {
        if (Files.exists(file)) return;
        Files.createDirectories(file.toAbsolutePath().getParent());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    public static HttpsServer start(Path folder, int port, Path keyStoreFile) throws Exception {
        keyStore(keyStoreFile);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String method = exchange.getRequestMethod();
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!"GET".equals(method) && !"HEAD".equals(method)) {
                    exchange.sendResponseHeaders(405, -1);
                } else if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    long size = Files.size(file);
                    String type = Files.probeContentType(file);
                    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(size));
                    exchange.sendResponseHeaders(200, "HEAD".equals(method) ? -1 : size);
                    if ("GET".equals(method)) {
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file, out);
                        }
                    }
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        start(Path.of(args[0]), port, Path.of("target", "localhost.p12"));
        System.out.println("Shum stand-in on https://localhost:" + port + "/ serving " + args[0]);
    }
}
