/*
 * Runs the library site's stand-in, or another HTTPS site that answers without the marker, as a
 * process of its own on 127.0.0.1; under Robolectric's Conscrypt a server inside the test's JVM
 * resets its connections.
 */
package cn.syletia.reader;

import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.syletia.reader.stub.LibrarySite;

final class Sites {
  static final File KEYS = new File(System.getProperty("site.dir", "target/site"));

  private Sites() {}

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
  }

  /** Starts main with the key folder, the port and the arguments, and waits until it listens. */
  static Process start(Class<?> main, int port, String... args) throws IOException {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", "target/test-classes", main.getName(), KEYS.getPath(), Integer.toString(port)));
    command.addAll(List.of(args));
    Process site = new ProcessBuilder(command).redirectErrorStream(true).start();
    String line = new BufferedReader(new InputStreamReader(site.getInputStream(), StandardCharsets.UTF_8)).readLine();
    if (line == null || !line.startsWith("ready")) throw new IOException("site did not start: " + line);
    return site;
  }

  /** A site that answers every request with a plain page. */
  public static void main(String[] args) throws Exception {
    HttpsServer server = LibrarySite.server(Integer.parseInt(args[1]), new File(args[0]));
    byte[] page = "<!doctype html><title>其他站点</title>".getBytes(StandardCharsets.UTF_8);
    server.createContext("/", exchange -> {
      try (exchange) {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
      }
    });
    server.start();
    System.out.println("ready");
  }
}
