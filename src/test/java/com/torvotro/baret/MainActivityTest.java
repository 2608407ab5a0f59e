/*
 * Robolectric tests for MainActivity, which shows the site in a WebView; the tests take the
 * WebViewClient and WebChromeClient from the shadow and call their callbacks directly, acting as
 * the engine. Page scripts are answered through script, which passes a JSON-encoded value to the
 * last evaluateJavascript callback, and background work is awaited by await, which sleeps and
 * idles the main looper in turn. The tests cover which links stay in the app, the error and
 * timeout panel, photo uploads, card saving, downloads, the menu and back, then the pure rules of
 * RoutePolicy and validPickedImage.
 */
package com.torvotro.baret;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The site home, loaded first; every site URL in these tests is built from it.
   */
  static final String HOME = "https://komunitas-contoh.example/";
  /**
   * A card page with a 64-character token, used where the activity must recognise a card.
   */
  static final String CARD = HOME + "kartu/e42813cd92536d5db987ef3add8246929353ce3fbdba366bc1d6a95ed0871514";
  /**
   * The PNG signature padded with zeros to 64 bytes, which the image check accepts and which is
   * small enough to compare byte for byte after a save.
   */
  static final byte[] PNG = Arrays.copyOf(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 64);

  MainActivity a;
  ShadowWebView web;
  WebViewClient client;
  WebChromeClient chrome;

  @Before public void start() {
    // setup runs the activity through create and resume, so the WebView and its clients exist
    // before the shadows are read.
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = shadowOf(a.web);
    client = web.getWebViewClient();
    chrome = web.getWebChromeClient();
  }

  /**
   * A minimal request for the client callbacks; mainFrame and gesture are the flags the routing
   * tests vary.
   */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Lets the activity's worker and the main looper run until done holds. */
  static void await(BooleanSupplier done) throws Exception {
    // At most 500 rounds of 10 ms, about 5 seconds, before the final assert fails.
    for (int wait = 0; wait < 500 && !done.getAsBoolean(); wait++) {
      Thread.sleep(10);
      // Idling after each sleep delivers whatever the worker posted to the main thread.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** Answers the page script that the activity ran last, as the engine would (JSON-encoded). */
  void script(String value) {
    // Engine results come JSON-encoded, so strings arrive in quotes and booleans as true or false.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    shadowOf(Looper.getMainLooper()).idle();
  }

  void menu(String title) {
    // The menu button is found by its text, then the newest PopupMenu is searched by item title.
    Views.find(a.getWindow().getDecorView(), "Menu aplikasi BARET").performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      if (item.getTitle().toString().equals(title)) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item); return; }
    }
    // An unknown title fails with that title as the message.
    throw new AssertionError(title);
  }

  void confirm() {
    // Presses the positive button and idles, so whatever the button posts has run before the next
    // assertion.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  String toast() { return ShadowToast.getTextOfLatestToast(); }

  @Test public void startsOnTheSiteHomeAndDeniesPagePermissions() {
    assertEquals(HOME, web.getLastLoadedUrl());
    assertNotNull(Views.find(a.getWindow().getDecorView(), "BARET"));
    boolean[] denied = {false};
    // A camera request must be denied; grant throws, so any grant fails the test.
    chrome.onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(HOME); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { throw new AssertionError(); }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  @Test public void sitePagesStayAndOtherLinksLeaveAfterATap() {
    // Returning false keeps a site page in the WebView.
    assertFalse(client.shouldOverrideUrlLoading(a.web, request(HOME + "daftar", true, false)));
    // An admin page on the site is overridden and handed to another app with its URL.
    assertTrue(client.shouldOverrideUrlLoading(a.web, request(HOME + "admin/login", true, true)));
    assertEquals(HOME + "admin/login", shadowOf(a).getNextStartedActivity().getDataString());
    // An outside link without a gesture is blocked and starts nothing; the same link after a tap
    // opens outside.
    assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://peta.example/", true, false)));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://peta.example/", true, true)));
    assertEquals("https://peta.example/", shadowOf(a).getNextStartedActivity().getDataString());
    // An intent URI is refused with a toast even after a tap.
    assertTrue(client.shouldOverrideUrlLoading(a.web, request("intent://scan/#Intent;end", true, true)));
    assertEquals("Tautan ini tidak dapat dibuka di aplikasi.", toast());
    // Subframe requests: site ones load, outside ones are blocked.
    assertFalse(client.shouldOverrideUrlLoading(a.web, request(HOME + "peta", false, false)));
    assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://iklan.example/", false, false)));
  }

  @Test public void pageStatesShowProgressErrorsAndTimeout() throws Exception {
    client.onPageStarted(a.web, HOME, null);
    assertEquals(View.VISIBLE, a.progress.getVisibility());
    chrome.onProgressChanged(a.web, 100);
    assertEquals(View.INVISIBLE, a.progress.getVisibility());
    // A subresource error leaves the panel hidden; only a main-frame error shows it.
    client.onReceivedError(a.web, request(HOME + "logo.png", false, false), null);
    assertEquals(View.GONE, a.errorScroller.getVisibility());
    client.onReceivedError(a.web, request(HOME, true, false), null);
    assertEquals("Belum terhubung", a.errorTitle.getText().toString());
    assertEquals(View.GONE, a.web.getVisibility());
    // The panel is checked visible once the failed page finishes.
    client.onPageFinished(a.web, HOME);
    assertEquals(View.VISIBLE, a.errorScroller.getVisibility());
    client.onReceivedHttpError(a.web, request(HOME, true, false), null);
    assertEquals("Halaman belum tersedia", a.errorTitle.getText().toString());
    boolean[] cancelled = {false};
    // The SSL handler is cancelled and a secure-connection title shown.
    client.onReceivedSslError(a.web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
    assertTrue(cancelled[0]);
    assertEquals("Koneksi aman belum tersedia", a.errorTitle.getText().toString());
    // The site page becomes the retry target; the outside page that starts next shows the
    // unsupported-link panel, yet retry still loads the site page.
    client.onPageStarted(a.web, HOME + "daftar", null);
    client.onPageStarted(a.web, "https://peta.example/", null);
    assertEquals("Tautan tidak didukung", a.errorTitle.getText().toString());
    Views.find(a.errorPanel, "Coba lagi").performClick();
    assertEquals(HOME + "daftar", web.getLastLoadedUrl());
    Views.find(a.errorPanel, "Kembali ke Beranda").performClick();
    assertEquals(HOME, web.getLastLoadedUrl());
    // Starting the home page hides the panel.
    client.onPageStarted(a.web, HOME, null);
    assertEquals(View.GONE, a.errorScroller.getVisibility());
    // Thirty idle seconds with the page not finished show the timeout title, so a timer begins
    // with each page.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("Koneksi terlalu lama", a.errorTitle.getText().toString());
  }

  @Test public void pickedPhotosGoToThePageOrAreRefused() throws Exception {
    // "none" means the page callback has not been called; null means the pick was refused or
    // cancelled.
    Object[] answer = {"none"};
    ValueCallback<Uri[]> page = value -> answer[0] = value;
    Uri photo = Uri.parse("content://media/photo.png"), gif = Uri.parse("content://media/photo.gif");
    // Both are content URIs with registered streams, so only their bytes differ.
    shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(PNG));
    shadowOf(a.getContentResolver()).registerInputStream(gif, new ByteArrayInputStream("GIF89a-not-allowed".getBytes()));
    for (Uri picked : new Uri[] {photo, gif}) {
      answer[0] = "none";
      assertTrue(chrome.onShowFileChooser(a.web, page, null));
      Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
      shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
      // The answer comes back through the activity's worker, so each round waits for it.
      await(() -> !"none".equals(answer[0]));
    }
    // After the loop the answer is the GIF's: null, with a toast naming the allowed types and the
    // 5 MB limit.
    assertNull(answer[0]);
    assertEquals("Pilih foto JPG, PNG, atau WebP dengan ukuran paling besar 5 MB.", toast());
    answer[0] = "none";
    chrome.onShowFileChooser(a.web, page, null);
    // A cancelled picker also answers null, which WebView needs before it will open a chooser
    // again.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(answer[0]);
  }

  @Test public void savesTheCardCanvasAndRemembersThePage() throws Exception {
    a.web.loadUrl(CARD);
    // A finished card page shows the save button.
    client.onPageFinished(a.web, CARD);
    assertEquals(View.VISIBLE, a.saveButton.getVisibility());
    a.saveButton.performClick();
    // A data URL that is not an image is refused with a toast asking to wait and retry.
    script("\"data:text/html;base64,PGI+\"");
    assertEquals("Gambar kartu belum siap. Tunggu sebentar, lalu coba simpan lagi.", toast());
    a.saveButton.performClick();
    // A PNG data URL starts the create-document picker; its Base64 bytes are decoded and written
    // to the picked document.
    script("\"data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP) + "\"");
    Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    Uri document = Uri.parse("content://documents/BARET-KTA.png");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(a.getContentResolver()).registerOutputStream(document, written);
    shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
    // The write runs in the background, so the test waits for all 64 bytes before comparing.
    await(() -> written.size() == PNG.length);
    assertArrayEquals(PNG, written.toByteArray());
    // The card page is kept under last_card in the activity's private preferences.
    assertEquals(CARD, a.getPreferences(Activity.MODE_PRIVATE).getString("last_card", ""));
  }

  @Test public void downloadsSaveTheCardOpenSiteLinksOrAreRefused() {
    a.web.loadUrl(CARD);
    // A blob download from the site is handled by a page script that names member-card, so the
    // card is taken from the page.
    web.getDownloadListener().onDownloadStart("blob:" + HOME + "c0ffee", "", "", "image/png", 0);
    assertTrue(web.getLastEvaluatedJavascript().contains("member-card"));
    // A site PDF opens outside; a download from another host gets a refusal toast.
    web.getDownloadListener().onDownloadStart(HOME + "panduan.pdf", "", "", "application/pdf", 0);
    assertEquals(HOME + "panduan.pdf", shadowOf(a).getNextStartedActivity().getDataString());
    web.getDownloadListener().onDownloadStart("https://berkas.example/a.zip", "", "", "application/zip", 0);
    assertEquals("Unduhan ini tidak didukung. Silakan buka halaman melalui browser.", toast());
  }

  @Test public void menuNavigatesAndAsksBeforeLosingFormData() {
    a.getPreferences(Activity.MODE_PRIVATE).edit().putString("last_card", CARD).apply();
    menu("Kartu terakhir");
    // true means the page holds form data: nothing loads until the dialog is confirmed.
    script("true");
    assertEquals(HOME, web.getLastLoadedUrl());
    confirm();
    assertEquals(CARD, web.getLastLoadedUrl());
    menu("Beranda");
    // false lets the home page load at once.
    script("false");
    assertEquals(HOME, web.getLastLoadedUrl());
    menu("Muat ulang");
    script("false");
    assertEquals(1, web.getReloadInvocations());
    menu("Buka di browser");
    assertEquals(HOME, shadowOf(a).getNextStartedActivity().getDataString());
    menu("Tentang aplikasi");
    // The about dialog title carries the app name and version.
    assertEquals("BARET 1.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test public void backGoesThroughHistoryThenCloses() {
    // With history, back asks the same form-data question and goes back only after the confirm.
    web.setCanGoBack(true);
    a.onBackPressed();
    script("true");
    assertEquals(0, web.getGoBackInvocations());
    confirm();
    assertEquals(1, web.getGoBackInvocations());
    web.setCanGoBack(false);
    // Without history and with no form data, back finishes the activity.
    a.onBackPressed();
    script("false");
    assertTrue(a.isFinishing());
  }

  @Test public void routePolicyRules() {
    // Host case and an explicit port 443 pass; http, another port, user info, a host that only
    // begins with the site host, and an unparsable string fail.
    for (String url : new String[] {HOME, "https://KOMUNITAS-CONTOH.example:443/berita"}) assertTrue(url, RoutePolicy.trusted(url));
    for (String url : new String[] {"http://komunitas-contoh.example/", "https://komunitas-contoh.example:8443/",
        "https://tamu@komunitas-contoh.example/", "https://komunitas-contoh.example.lain.example/", "%"}) assertFalse(url, RoutePolicy.trusted(url));
    // Tokens of 20 to 160 letters, digits, underscores or dashes pass, with an optional trailing
    // slash (4 + 156 = 160); 19 or 161 characters, an extra segment, or another host fail.
    for (String url : new String[] {CARD, HOME + "kartu/" + "a".repeat(20) + "/", HOME + "kartu/Ab_-" + "9".repeat(156)}) assertTrue(url, RoutePolicy.card(url));
    for (String url : new String[] {HOME + "kartu/" + "a".repeat(19), HOME + "kartu/" + "a".repeat(161), HOME + "kartu/" + "a".repeat(20) + "/x",
        "https://lain.example/kartu/" + "a".repeat(20)}) assertFalse(url, RoutePolicy.card(url));
    // Admin paths in any case, PDF and APK files, and unparsable input go to the browser;
    // administrasi and a path named pdf do not.
    for (String url : new String[] {HOME + "admin", HOME + "ADMIN/anggota", HOME + "Panduan.PDF", HOME + "baret.apk", "%"}) assertTrue(url, RoutePolicy.browserOnly(url));
    for (String url : new String[] {HOME + "administrasi", HOME + "pdf"}) assertFalse(url, RoutePolicy.browserOnly(url));
    // https, mailto and tel pass; user info, http, javascript and a line break inside mailto or
    // tel fail.
    for (String url : new String[] {"https://peta.example/", "mailto:sekretariat@contoh.example", "tel:+6281234567890"}) assertTrue(url, RoutePolicy.externalAllowed(url));
    for (String url : new String[] {"https://tamu@peta.example/", "http://peta.example/", "javascript:alert(1)", "mailto:a@contoh.example\r\nBcc:b@contoh.example",
        "tel:1\n2"}) assertFalse(url, RoutePolicy.externalAllowed(url));
  }

  @Test public void pickedImageCheck() {
    // A JPEG start padded to exactly MAX_IMAGE_BYTES passes, and the same bytes one longer fail.
    byte[] jpeg = Arrays.copyOf(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff}, MainActivity.MAX_IMAGE_BYTES);
    // A RIFF header passes only with WEBP after it; WAVE and a PNG cut to 12 bytes fail.
    byte[] webp = Arrays.copyOf("RIFF\0\0\0\0WEBPVP8 ".getBytes(), 40);
    Object[][] cases = {{PNG, true}, {jpeg, true}, {webp, true}, {Arrays.copyOf(PNG, 12), false},
        {Arrays.copyOf(jpeg, MainActivity.MAX_IMAGE_BYTES + 1), false}, {Arrays.copyOf("RIFF\0\0\0\0WAVE".getBytes(), 40), false}};
    for (int i = 0; i < cases.length; i++) {
      Uri uri = Uri.parse("content://media/" + i);
      shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream((byte[]) cases[i][0]));
      assertEquals("case " + i, cases[i][1], a.validPickedImage(uri));
    }
    // A file URI is refused.
    assertFalse(a.validPickedImage(Uri.parse("file:///sdcard/photo.png")));
  }
}
