// Stand-in for the update server at updates.example, which can't be had here: it serves the files of a folder over
// HTTPS on 127.0.0.1:443, with its own certificate for updates.example (updates.p12, password changeit), and over
// plain HTTP on 127.0.0.1:80, so that an http:// address really answers.
// A path answers with its file (Content-Length set); where only PATH.redirect exists, with a 302 to the address
// that file holds; else 404. By itself, as root: java stubs/UpdateServer.java FOLDER (from the project's root).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
  public static List<HttpServer> start(Path root) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/updates.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    List<HttpServer> servers = List.of(https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
    for (HttpServer server : servers) {
      server.createContext("/", exchange -> answer(root, exchange));
      server.start();
    }
    return servers;
  }

  private static void answer(Path root, HttpExchange exchange) throws IOException {
    Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
    Path redirect = Path.of(file + ".redirect");
    if (Files.isRegularFile(file)) {
      byte[] body = Files.readAllBytes(file);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
    } else if (Files.isRegularFile(redirect)) {
      exchange.getResponseHeaders().set("Location", Files.readString(redirect).trim());
      exchange.sendResponseHeaders(302, -1);
    } else {
      exchange.sendResponseHeaders(404, -1);
    }
    exchange.close();
  }

  public static void main(String[] args) throws Exception {
    start(Path.of(args[0]));
  }
}
