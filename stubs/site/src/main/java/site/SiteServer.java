// Stand-in for the SpigotMC site and the plug-in's metrics server (neither can be reached here): an HTTPS server
// on 127.0.0.1:443 that answers
//   GET  /legacy/update.php?resource=N    with the version it was started with
//   GET  /resources/N/download            with the bytes of the file it was given
//   POST /shutdown/report.php             with a line naming each field of the posted report
// and prints one line for each request. Usage: SiteServer VERSION DOWNLOAD KEYSTORE PASSWORD
package site;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class SiteServer {

    private SiteServer() {
    }

    public static void main(String[] args) throws Exception {
        String version = args[0];
        byte[] download = Files.readAllBytes(Paths.get(args[1]));
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/legacy/update.php", exchange -> reply(exchange, 200, version.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/resources/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().matches("/resources/\\d+/download");
            reply(exchange, found ? 200 : 404, found ? download : new byte[0]);
        });
        server.createContext("/shutdown/report.php", exchange -> {
            List<String> fields = new ArrayList<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                fields.add(URLDecoder.decode(field[0], StandardCharsets.UTF_8) + "="
                        + (field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : ""));
            }
            reply(exchange, 200, ("Metrics received: " + String.join(", ", fields)).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Site stand-in listening on 127.0.0.1:443, offering version " + version);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
