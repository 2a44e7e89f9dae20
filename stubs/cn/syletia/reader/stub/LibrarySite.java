/*
 * Stand-in for the reader's library site, which cannot be had here: a small HTTPS server on
 * 127.0.0.1, run as a program of its own with plain JDK parts.
 *
 *   java -cp target/test-classes cn.syletia.reader.stub.LibrarySite KEYS PORT FILES
 *
 * When KEYS has none, it makes there, with keytool, a self-signed certificate for IP 127.0.0.1 in
 * site.p12 and a trust store holding it in trust.p12 (password changeit), which the app's JVM is
 * given as javax.net.ssl.trustStore; given KEYS alone, it does only that, as the build does before
 * the tests. GET /healthz answers the site's marker. GET and HEAD of /api/file/NAME, with or
 * without a query, and of any path ending in .pdf serve the file NAME (the path's last segment)
 * from FILES, with its type, length, name and an ETag taken from its content; 404 when there is
 * none. It prints "ready" once it listens.
 */
package cn.syletia.reader.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LibrarySite {
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final byte[] MARKER = "{\"app\":\"shuli\",\"schema\":1}".getBytes(StandardCharsets.UTF_8);

  public static void main(String[] args) throws Exception {
    File keys = new File(args[0]);
    if (args.length == 1) {
      store(keys);
      return;
    }
    File files = new File(args[2]);
    HttpsServer server = server(Integer.parseInt(args[1]), keys);
    server.createContext("/", exchange -> {
      try (exchange) { answer(exchange, files); }
    });
    server.start();
    System.out.println("ready https://127.0.0.1:" + args[1]);
  }

  /** An HTTPS server on 127.0.0.1 with the certificate in keys, made there when it has none. */
  public static HttpsServer server(int port, File keys) throws Exception {
    File store = store(keys);
    KeyStore key = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) { key.load(in, PASSWORD); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(key, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    return server;
  }

  private static File store(File keys) throws IOException, InterruptedException {
    File store = new File(keys, "site.p12");
    if (store.isFile()) return store;
    keys.mkdirs();
    String tool = System.getProperty("java.home") + "/bin/keytool";
    File cer = new File(keys, "site.cer");
    keytool(tool, "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
        "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit");
    keytool(tool, "-exportcert", "-alias", "site", "-keystore", store.getPath(),
        "-storepass", "changeit", "-file", cer.getPath());
    keytool(tool, "-importcert", "-noprompt", "-alias", "site", "-file", cer.getPath(),
        "-storetype", "PKCS12", "-keystore", new File(keys, "trust.p12").getPath(), "-storepass", "changeit");
    return store;
  }

  private static void keytool(String... command) throws IOException, InterruptedException {
    if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .start().waitFor() != 0) throw new IOException("keytool failed: " + command[1]);
  }

  private static void answer(HttpExchange exchange, File files) throws IOException {
    String method = exchange.getRequestMethod();
    boolean head = method.equals("HEAD");
    String path = exchange.getRequestURI().getPath();
    if (!head && !method.equals("GET")) {
      exchange.sendResponseHeaders(405, -1);
    } else if (path.equals("/healthz") && !head) {
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, MARKER.length);
      exchange.getResponseBody().write(MARKER);
    } else {
      String name = path.startsWith("/api/file/") ? path.substring(10)
          : path.endsWith(".pdf") ? path.substring(path.lastIndexOf('/') + 1) : "";
      File file = new File(files, name);
      if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      byte[] body = Files.readAllBytes(file.toPath());
      String type = URLConnection.guessContentTypeFromName(name);
      exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
      exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
          + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
      exchange.getResponseHeaders().set("ETag", "\"" + digest(body) + "\"");
      if (head) {
        exchange.getResponseHeaders().set("Content-Length", Long.toString(body.length));
        exchange.sendResponseHeaders(200, -1);
        return;
      }
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
  }

  private static String digest(byte[] body) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (GeneralSecurityException missing) {
      throw new IllegalStateException(missing);
    }
  }
}
