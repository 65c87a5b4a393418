// Stand-in for the app server https://app.example (not to be had here): the two endpoints that
// NativePresence calls, over HTTPS on this machine's port 443 with the certificate beside this file.
// It knows the sessions that whoever starts it names, in place of the web login.
package example.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AppServer {
  /** Session to the device that it reported ready. */
  public final Map<String, String> ready = new ConcurrentHashMap<>();
  /** Session to its current presence: mode, lat, lng, accuracy, observedAt. */
  public final Map<String, JSONObject> presence = new ConcurrentHashMap<>();
  public final AtomicInteger requests = new AtomicInteger();
  private final Set<String> sessions;
  private final HttpsServer server;

  public AppServer(String... knownSessions) throws Exception {
    sessions = Set.copyOf(Arrays.asList(knownSessions));
    char[] password = "autostop".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/driver/background-readiness", exchange -> answer(exchange, (session, body) -> ready.put(session, body.getString("deviceId"))));
    server.createContext("/api/live-map", exchange -> answer(exchange, presence::put));
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private interface Action {
    void run(String session, JSONObject body) throws Exception;
  }

  private void answer(HttpExchange exchange, Action action) throws java.io.IOException {
    requests.incrementAndGet();
    int status = 401;
    String session = null;
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
      if (cookie.trim().startsWith("autostop_session=")) session = cookie.trim().substring("autostop_session=".length());
    }
    if (!"POST".equals(exchange.getRequestMethod())) status = 405;
    else if (session != null && sessions.contains(session)) {
      try {
        action.run(session, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        status = 200;
      } catch (Exception badBody) {
        status = 400;
      }
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }
}
