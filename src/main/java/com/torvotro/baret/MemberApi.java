package com.torvotro.baret;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks JSON to the membership site at BuildConfig.WEBSITE_ORIGIN; the system property
 * baret.origin points it elsewhere. The session cookie lives in this instance only, so the user
 * logs in again once the app is closed, and csrf, once set, goes with every request.
 */
class MemberApi {
  static class Failure extends IOException {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  String csrf;
  private String cookie;

  JSONObject request(String path, JSONObject body) throws IOException, JSONException {
    return new JSONObject(new String(exchange(path, body), StandardCharsets.UTF_8));
  }

  /**
   * GET when body is null, else a POST of the JSON body. A status of 400 or more throws Failure
   * with the site's error text, or a plain one when the site gave none.
   */
  byte[] exchange(String path, JSONObject body) throws IOException {
    String origin = System.getProperty("baret.origin", BuildConfig.WEBSITE_ORIGIN);
    HttpURLConnection connection = (HttpURLConnection) new URL(origin.replaceAll("/+$", "") + path).openConnection();
    connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
    connection.setRequestProperty("Accept", "application/json");
    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    if (csrf != null) connection.setRequestProperty("X-CSRF-Token", csrf);
    try {
      if (body != null) {
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream stream = connection.getOutputStream()) { stream.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int status = connection.getResponseCode();
      String session = connection.getHeaderField("Set-Cookie");
      if (session != null) cookie = session.split(";", 2)[0];
      byte[] data = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 400) return data;
      String message = "";
      try { message = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("error"); } catch (Exception ignored) {}
      throw new Failure(status, message.isEmpty() ? "Permintaan belum berhasil (" + status + "). Coba lagi." : message);
    } finally { connection.disconnect(); }
  }

  private static byte[] read(InputStream stream) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    if (stream == null) return result.toByteArray();
    try (InputStream input = stream) {
      byte[] buffer = new byte[8192];
      for (int count; (count = input.read(buffer)) != -1; ) result.write(buffer, 0, count);
    }
    return result.toByteArray();
  }

  void clear() { csrf = null; cookie = null; }
}
