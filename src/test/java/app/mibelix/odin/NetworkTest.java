/*
 * Runs a JDK HttpServer on a free loopback port and calls SelahNative's netGet and apiRequest
 * against it, decoding their packed byte results into strings to compare. The contexts cover a
 * plain body, an error status, same-host and off-host redirects, oversize bodies with a declared
 * length and chunked, a slow reply, and a JSON endpoint that records in seen what it received.
 * Each test gets its own server, started before it and stopped after it.
 */
package app.mibelix.odin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NetworkTest extends AppTest {
  private HttpServer server;
  private String base;
  /**
   * Written on a server thread and read on the test thread, hence volatile.
   */
  private volatile String seen;

  static String str(byte[] b, int from, int to) {
    return new String(Arrays.copyOfRange(b, from, to), StandardCharsets.UTF_8);
  }

  static void reply(HttpExchange x, int status, String body, long length) throws java.io.IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    // The length follows HttpExchange's rules: -1 sends no body, 0 sends a chunked body of unknown
    // length, and any other value is the exact byte count.
    x.sendResponseHeaders(status, length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(b);
    }
  }

  @Before
  public void serve() throws Exception {
    // Port 0 lets the system pick a free port, which is read back into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A pool lets the slow handler sleep without holding up other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/ok", x -> reply(x, 200, "hello", 5));
    server.createContext("/missing", x -> reply(x, 404, "nope", 4));
    server.createContext("/big", x -> reply(x, 200, "0123456789abc", 13));
    server.createContext("/chunked", x -> reply(x, 200, "0123456789abc", 0));
    server.createContext("/hop", x -> {
      // A relative Location, which resolves against /hop to /ok on the same server.
      x.getResponseHeaders().add("Location", "ok");
      reply(x, 302, "", -1);
    });
    server.createContext("/away", x -> {
      x.getResponseHeaders().add("Location", "https://example.com/");
      reply(x, 302, "", -1);
    });
    server.createContext("/slow", x -> {
      // Sleeps 2 s, well beyond the 0.2 timeout that the slow test passes.
      try { Thread.sleep(2000); } catch (InterruptedException e) {}
      reply(x, 200, "late", 4);
    });
    server.createContext("/api", x -> {
      seen = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Authorization") + " "
        + x.getRequestHeaders().getFirst("Content-Type") + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      reply(x, 201, "{\"id\":7}", 8);
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  byte[] get(String path, long max) {
    // The second argument is the timeout that the slow test lowers to 0.2. The max is the body
    // size limit: the 13-byte /big body with a max of 10 is refused.
    return SelahNative.netGet((base + path).getBytes(StandardCharsets.UTF_8), 1, max);
  }

  byte[] api(String method, String path, String bearer, String body) {
    return SelahNative.apiRequest(method.getBytes(StandardCharsets.UTF_8), (base + path).getBytes(StandardCharsets.UTF_8),
      bearer.getBytes(StandardCharsets.UTF_8), body.getBytes(StandardCharsets.UTF_8), 1, 1000);
  }

  /** "status ok payload" of a netGet result. */
  static String got(byte[] r) {
    // Layout: a 4-byte status, one ok byte, then the body on success or the error text on failure.
    return ByteBuffer.wrap(r).getInt() + " " + r[4] + " " + str(r, 5, r.length);
  }

  /** "status ok body | error" of an apiRequest result. */
  static String answered(byte[] r) {
    // Layout: a 4-byte status, an ok byte, a 4-byte body length at offset 5, the body from offset
    // 9, then the error text. For example, {"id":7} gives a length of 8, the body in bytes 9 to
    // 17, and empty error text.
    int length = ByteBuffer.wrap(r).getInt(5);
    return ByteBuffer.wrap(r).getInt() + " " + r[4] + " " + str(r, 9, 9 + length) + " | " + str(r, 9 + length, r.length);
  }

  @Test
  public void netGetReturnsBodyAndFollowsRelativeRedirects() {
    assertEquals("200 1 hello", got(get("/ok", 100)));
    assertEquals("200 1 hello", got(get("/hop", 100)));
  }

  @Test
  public void netGetRefusesOffListHostsOversizeSlowAndErrors() {
    // A redirect to another host is refused and keeps the 302 status. An https URL is refused with
    // status 0 before any request. A 13-byte body over a 10-byte limit fails both with a declared
    // length and chunked.
    assertEquals("302 0 redirect destination rejected", got(get("/away", 100)));
    assertEquals("0 0 unsupported URL", got(SelahNative.netGet("https://example.com/".getBytes(), 1, 100)));
    assertEquals("200 0 response over the size limit", got(get("/big", 10)));
    assertEquals("200 0 response over the size limit", got(get("/chunked", 10)));
    // Without a 2xx status, netGet reports only "HTTP 404", while apiRequest below also returns
    // the error body.
    assertEquals("404 0 HTTP 404", got(get("/missing", 100)));
    assertEquals("0 0 request timed out", got(SelahNative.netGet((base + "/slow").getBytes(), 0.2, 100)));
  }

  @Test
  public void apiRequestPostsWithBearerAndReturnsErrorBodies() {
    assertEquals("201 1 {\"id\":7} | ", answered(api("POST", "/api", "tok", "{\"a\":1}")));
    // The POST carried the Authorization header "Bearer tok", Content-Type application/json, and
    // the body unchanged.
    assertEquals("POST Bearer tok application/json {\"a\":1}", seen);
    assertEquals("404 0 nope | HTTP 404", answered(api("GET", "/missing", "", "")));
    // apiRequest refuses even the same-host redirect that netGet follows, and it refuses the PUT
    // method.
    assertEquals("302 0  | redirect destination rejected", answered(api("GET", "/hop", "", "")));
    assertEquals("0 0  | unsupported method", answered(api("PUT", "/api", "", "")));
  }

  @Test
  public void shutdownCancelsLaterRequests() throws Exception {
    // Reaches the private static stopped by reflection so the finally block can reset it. launch()
    // does not reset it, so without this, later tests would see every request cancelled.
    Field stopped = SelahNative.class.getDeclaredField("stopped");
    stopped.setAccessible(true);
    SelahNative.netShutdown();
    try {
      assertEquals("0 0 request cancelled", got(get("/ok", 100)));
      assertEquals("0 0  | request cancelled", answered(api("GET", "/ok", "", "")));
    } finally {
      stopped.setBoolean(null, false);
    }
  }

  @Test
  public void openUrlHandsHttpsLinksToTheBrowser() {
    // Only the https link starts an ACTION_VIEW activity. The http link is refused and nothing is
    // started.
    assertTrue(SelahNative.openUrl("https://example.org/a".getBytes()));
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("https://example.org/a", intent.getDataString());
    assertFalse(SelahNative.openUrl("http://example.org/a".getBytes()));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
