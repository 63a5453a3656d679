// A stand-in for the telemetry collector, which can't be had here; not the real server. It listens
// on 127.0.0.1:PORT, prints each posted JSON bundle on one line of standard output and answers 200.
// Given a username and password, it answers 401 to a request whose Basic Authorization header does
// not carry them, and prints that it refused it.
//
//   java stubs/TelemetryCollector.java PORT [USERNAME PASSWORD]

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TelemetryCollector {

  /**
   * Starts the stand-in collector.
   *
   * @param args the port, then optionally the username and password that requests must carry.
   * @throws IOException when the port can't be bound.
   */
  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    String expected = args.length >= 3 ? "Basic " + Base64.getEncoder()
        .encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8)) : null;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int status = 200;
      if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        System.out.println("refused a request without the expected credentials (401)");
      } else {
        System.out.println(body);
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    System.out.println("telemetry collector stand-in listening on http://127.0.0.1:" + port + "/");
  }
}
