/*
 * Stand-in for the BARET membership site, which can't be had here: a small working copy of the
 * JSON API that MemberApi calls, on the JDK's HTTP server at 127.0.0.1. Members, managers and the
 * site texts come from stubs/membership-site.json; logins, recovery codes and new PINs change
 * them in memory only. Start it with the command in README.md; tests call start(0).
 */
package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembershipSite {
  static final String[] CARD = {"id", "name", "number", "phone", "city", "province", "address", "district", "status", "token"};
  static final Pattern ACTIVATION = Pattern.compile("/api/app/management/members/(\\d+)/activation");
  static final Pattern TOKEN = Pattern.compile("/api/(members|qr-png)/([^/]+)");

  /** A login: member is the member's record, or for a manager the linked member (may be null). */
  static class Session {
    final JSONObject member, manager; final String csrf;
    Session(JSONObject member, JSONObject manager, String csrf) { this.member = member; this.manager = manager; this.csrf = csrf; }
  }

  static class Refusal extends Exception {
    final int status;
    Refusal(int status, String message) { super(message); this.status = status; }
  }

  public final String origin;
  final HttpServer server;
  final JSONObject site;
  final JSONArray members, managers;
  final Map<String, Session> sessions = new HashMap<>();
  final SecureRandom random = new SecureRandom();

  MembershipSite(int port) throws Exception {
    JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "membership-site.json")), StandardCharsets.UTF_8));
    site = data.getJSONObject("site"); members = data.getJSONArray("members"); managers = data.getJSONArray("managers");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public static MembershipSite start(int port) throws Exception {
    MembershipSite site = new MembershipSite(port); site.server.start(); return site;
  }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws Exception {
    System.out.println("Membership site stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).origin);
  }

  void handle(HttpExchange exchange) throws IOException {
    int status = 200; byte[] reply; String type = "application/json; charset=utf-8";
    try {
      Object answer = answer(exchange);
      if (answer instanceof byte[]) { reply = (byte[]) answer; type = "image/png"; }
      else reply = answer.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Refusal refusal) {
      status = refusal.status; reply = json("error", refusal.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception failure) {
      status = 400; reply = json("error", "Permintaan tidak dapat dibaca.").toString().getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, reply.length);
    try (OutputStream stream = exchange.getResponseBody()) { stream.write(reply); }
  }

  synchronized Object answer(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    boolean post = exchange.getRequestMethod().equals("POST");
    JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
    Matcher activation = ACTIVATION.matcher(path), token = TOKEN.matcher(path);
    switch ((post ? "POST " : "GET ") + path) {
      case "POST /api/app/member/login": case "POST /api/app/management/login": {
        boolean manager = path.contains("management");
        JSONObject account = byPhone(manager ? managers : members, body.optString("phone"));
        if (account == null || !body.optString("pin").equals(account.optString("pin", null)))
          throw new Refusal(401, "Nomor WhatsApp atau PIN belum sesuai.");
        JSONObject member = manager ? find("id", account.opt("member")) : account;
        String id = hex(16), csrf = hex(16);
        sessions.put(id, new Session(member, manager ? account : null, csrf));
        exchange.getResponseHeaders().add("Set-Cookie", "baret_session=" + id + "; Path=/; HttpOnly");
        JSONObject reply = json("csrfToken", csrf).put("member", card(member));
        return manager ? reply.put("user", json("email", account.getString("email"))) : reply;
      }
      case "GET /api/app/member/me": return json("member", card(session(exchange, false, false).member));
      case "GET /api/app/management/my-card": return json("member", card(session(exchange, true, false).member));
      case "GET /api/admin/members": {
        session(exchange, true, false);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT), digits = search.replaceAll("[^0-9]", "");
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1"))), total = 0;
        JSONArray rows = new JSONArray();
        for (int i = 0; i < members.length(); i++) {
          JSONObject member = members.getJSONObject(i);
          String text = (member.getString("name") + " " + member.getString("city")).toLowerCase(Locale.ROOT);
          if (!text.contains(search) && (digits.isEmpty() || !member.getString("phone").contains(digits))) continue;
          if (total++ / 20 == page - 1) rows.put(card(member));
        }
        return json("members", rows).put("total", total);
      }
      case "POST /api/app/member/activate": {
        JSONObject member = byPhone(members, body.optString("phone"));
        if (member == null || !member.has("code") || !member.getString("code").equalsIgnoreCase(body.optString("code"))
            || member.getLong("codeExpires") < System.currentTimeMillis())
          throw new Refusal(400, "Kode pemulihan tidak berlaku. Minta kode baru kepada pengurus.");
        if (!body.optString("pin").matches("[0-9]{6}") || !body.optString("pin").equals(body.optString("pinConfirm")))
          throw new Refusal(400, "PIN harus 6 angka dan sama dengan ulangannya.");
        member.remove("code"); member.remove("codeExpires");
        member.put("pin", body.getString("pin"));
        return json("ok", true);
      }
      case "POST /api/app/member/logout": case "POST /api/admin/logout":
        sessions.values().remove(session(exchange, path.contains("admin"), true));
        return json("ok", true);
      case "GET /api/site": return site;
      default:
    }
    if (post && activation.matches()) {
      session(exchange, true, true);
      if (!body.optBoolean("identityVerified")) throw new Refusal(400, "Periksa identitas anggota terlebih dahulu.");
      JSONObject member = find("id", Integer.parseInt(activation.group(1)));
      if (member == null) throw new Refusal(404, "Anggota tidak ditemukan.");
      String code = hex(8);
      member.remove("pin");
      member.put("code", code).put("codeExpires", System.currentTimeMillis() + 30 * 60 * 1000);
      sessions.values().removeIf(session -> session.manager == null && session.member == member);
      return json("code", code);
    }
    if (!post && token.matches()) {
      JSONObject member = find("token", token.group(2));
      if (member == null) throw new Refusal(404, "Kartu anggota tidak ditemukan.");
      if (token.group(1).equals("members")) return json("member", card(member));
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(origin + "kartu/" + member.getString("token"), BarcodeFormat.QR_CODE, 240, 240), "PNG", png);
      return png.toByteArray();
    }
    throw new Refusal(404, "Halaman tidak ditemukan.");
  }

  /** The session of the request's cookie, of a manager or a member; a POST must carry its CSRF token. */
  Session session(HttpExchange exchange, boolean manager, boolean post) throws Refusal {
    String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
    Session session = sessions.get(cookie.replaceAll(".*baret_session=([0-9a-f]+).*", "$1"));
    if (session == null || (session.manager != null) != manager) throw new Refusal(401, "Sesi berakhir. Silakan masuk kembali.");
    if (post && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
      throw new Refusal(403, "Permintaan ditolak. Silakan masuk kembali.");
    return session;
  }

  /** Phones match by their digits, whether written 0812..., 62812... or 812.... */
  JSONObject byPhone(JSONArray accounts, String phone) {
    String wanted = national(phone);
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.optJSONObject(i);
      if (!wanted.isEmpty() && national(account.optString("phone")).equals(wanted)) return account;
    }
    return null;
  }

  static String national(String phone) { return phone.replaceAll("[^0-9]", "").replaceFirst("^(62|0)", ""); }

  JSONObject find(String key, Object value) {
    for (int i = 0; i < members.length(); i++) if (String.valueOf(value).equals(members.optJSONObject(i).optString(key))) return members.optJSONObject(i);
    return null;
  }

  static Object card(JSONObject member) throws Exception { return member == null ? JSONObject.NULL : new JSONObject(member, CARD); }

  static JSONObject json(String key, Object value) {
    try { return new JSONObject().put(key, value); } catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  String hex(int bytes) {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < bytes; i++) text.append(String.format("%02x", random.nextInt(256)));
    return text.toString();
  }

  static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }
}
