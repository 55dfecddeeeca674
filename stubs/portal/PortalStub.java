package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the portal's notification endpoint, https://portal.example/?api=app_notifications_native,
 * a server that can't be had here. It serves HTTPS on this machine's port 443 with the certificate
 * that the test JVM trusts (javax.net.ssl.trustStore). A POST is answered from the accounts it holds:
 * an unknown bearer token gets 401, a known one its account's user_id, app_scope and courier_type
 * and the events queued for it, each delivered once. A test may make the next answer a fault.
 */
public final class PortalStub {
  private static final class Account {
    final int userId;
    final String appScope;
    final String courierType;
    final List<String> events = new ArrayList<>();

    Account(int userId, String appScope, String courierType) {
      this.userId = userId;
      this.appScope = appScope;
      this.courierType = courierType;
    }
  }

  private final Map<String, Account> accounts = new ConcurrentHashMap<>();
  private final AtomicInteger requests = new AtomicInteger();
  private final HttpsServer server;
  private volatile Integer faultStatus;
  private volatile String faultBody;

  public PortalStub() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::answer);
    server.start();
  }

  public void addAccount(String token, int userId, String appScope, String courierType) {
    accounts.put(token, new Account(userId, appScope, courierType));
  }

  /** Queues an event, a JSON object such as {"id":"1","title":"..","body":"..","target_url":".."}. */
  public void queue(String token, String event) {
    Account account = accounts.get(token);
    synchronized (account) {
      account.events.add(event);
    }
  }

  public void failNext(int status, String body) {
    faultBody = body;
    faultStatus = status;
  }

  public int requests() {
    return requests.get();
  }

  public void stop() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    requests.incrementAndGet();
    int status;
    String body;
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Account account = authorization == null || !authorization.startsWith("Bearer ")
        ? null : accounts.get(authorization.substring(7));
    if (faultStatus != null) {
      status = faultStatus;
      body = faultBody;
      faultStatus = null;
    } else if (!"POST".equals(exchange.getRequestMethod())
        || !"api=app_notifications_native".equals(exchange.getRequestURI().getQuery())) {
      status = 404;
      body = "{\"error\":\"not found\"}";
    } else if (account == null) {
      status = 401;
      body = "{\"error\":\"unauthorized\"}";
    } else {
      synchronized (account) {
        status = 200;
        body = "{\"user_id\":" + account.userId + ",\"app_scope\":\"" + account.appScope
            + "\",\"courier_type\":\"" + account.courierType + "\",\"events\":["
            + String.join(",", account.events) + "]}";
        account.events.clear();
      }
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
