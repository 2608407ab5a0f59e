/*
 * Tests MemberApi against the stub site and a bare HttpServer: failures must carry the HTTP status
 * with the site's error text or the fallback text, and the session cookie and csrf token must go
 * with later requests until clear drops them. The origin property is set before each test, since
 * exchange reads it on every call.
 */
package com.torvotro.baret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.MembershipSite;

public class MemberApiTest {
  MembershipSite site;
  final MemberApi api = new MemberApi();
  /**
   * JUnit builds a new instance per test, so the first test changing pin here does not reach the
   * second.
   */
  final JSONObject member = new JSONObject().put("phone", "081234567890").put("pin", "123456");

  /**
   * Declared because the field's JSONObject.put calls can throw the checked JSONException.
   */
  public MemberApiTest() throws Exception {}

  @Before public void start() throws Exception { site = MembershipSite.start(0); System.setProperty("baret.origin", site.origin); }
  @After public void stop() { site.stop(); }

  @Test public void failuresCarryStatusAndTheSiteMessageOrAPlainOne() throws Exception {
    MemberApi.Failure wrong = assertThrows(MemberApi.Failure.class, () -> api.request("/api/app/member/login", member.put("pin", "000000")));
    assertEquals(401, wrong.status);
    assertEquals("Nomor WhatsApp atau PIN belum sesuai.", wrong.getMessage());
    HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A 502 with no body (length -1) leaves nothing to parse, so exchange falls back to the
    // message with the status number.
    silent.createContext("/", exchange -> { exchange.sendResponseHeaders(502, -1); exchange.close(); });
    silent.start();
    System.setProperty("baret.origin", "http://127.0.0.1:" + silent.getAddress().getPort());
    try {
      assertEquals("Permintaan belum berhasil (502). Coba lagi.", assertThrows(MemberApi.Failure.class, () -> api.request("/api/site", null)).getMessage());
    } finally { silent.stop(0); }
  }

  @Test public void sessionCookieAndCsrfGoWithRequestsUntilCleared() throws Exception {
    // exchange keeps the cookie from Set-Cookie; the csrf token must be stored by the caller.
    api.csrf = api.request("/api/app/member/login", member).getString("csrfToken");
    assertEquals("Rina Kartika Sari", api.request("/api/app/member/me", null).getJSONObject("member").getString("name"));
    String csrf = api.csrf;
    // With the cookie but no token, logout is refused with 403.
    api.csrf = null;
    assertEquals(403, assertThrows(MemberApi.Failure.class, () -> api.request("/api/app/member/logout", new JSONObject())).status);
    api.csrf = csrf;
    api.request("/api/app/member/logout", new JSONObject());
    api.csrf = api.request("/api/app/member/login", member).getString("csrfToken");
    // clear drops both, so the next request has no session and gets 401.
    api.clear();
    assertEquals(401, assertThrows(MemberApi.Failure.class, () -> api.request("/api/app/member/me", null)).status);
  }
}
