/*
 * Hosts one WebView on a fixed community site inside a layout built in code: a toolbar with a
 * menu, a thin progress strip, the web content with an error panel stacked over it, and a save
 * button. BaretClient and the WebChromeClient send each navigation through RoutePolicy, switch
 * between the page and the error panel, and arm a 30-second load timeout. The page's file chooser
 * opens the system picker and hands back one image only after a background check of its header and
 * size. The member-card canvas is read through JavaScript, checked as PNG, held in pendingCard and
 * written to a document the user picks. navigationSerial rises on every page start, so late
 * callbacks can tell they belong to an old page.
 */
package com.torvotro.baret;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONTokener;

public class MainActivity extends Activity {
  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
   * image-picker result from the save-document result.
   */
  static final int PICK_IMAGE = 2101;
  static final int SAVE_CARD = 2102;
  /**
   * Upper bound for a picked image, 5 × 1024 × 1024 = 5,242,880 bytes, enforced while streaming in
   * validPickedImage.
   */
  static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

  WebView web;
  ProgressBar progress;
  LinearLayout errorPanel;
  ScrollView errorScroller;
  TextView errorTitle;
  TextView errorText;
  Button saveButton;
  Button retryButton;
  /**
   * The page's pending file-chooser callback; finishFileChoice clears it before calling it, so it
   * is answered at most once.
   */
  ValueCallback<Uri[]> fileCallback;
  /**
   * PNG bytes waiting for the save-document result; while non-null it also blocks another saveCard
   * until onActivityResult or onDestroy clears it.
   */
  byte[] pendingCard;
  /**
   * Posts work back to the main thread; io results and the load timeout run through it, so views
   * and fields are touched only on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Single worker thread, so image checks and card writes run one at a time in the order
   * submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Timeout task for the page now loading, kept so later page events can cancel it.
   */
  private Runnable loadingTimeout;
  /**
   * Last URL whose load was allowed to start; Coba lagi and Buka di browser use it.
   */
  private String currentUrl = RoutePolicy.HOME;
  /**
   * Set by showError and cleared on the next allowed page start; it keeps the progress strip
   * hidden and stops onPageFinished from restoring the page.
   */
  private boolean pageFailed;
  /**
   * True while the JavaScript canvas read is in flight, so repeated taps are dropped.
   */
  private boolean savingCard;
  /**
   * Counts page starts; callbacks capture it and discard their result if it has changed in the
   * meantime.
   */
  private int navigationSerial;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the whole view tree in code, configures the WebView, then loads the home page;
    // configuration comes before loadUrl so the clients see the first navigation.
    super.onCreate(savedInstanceState);
    WebView.setWebContentsDebuggingEnabled(false);
    LinearLayout shell = new LinearLayout(this);
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setBackgroundColor(Color.WHITE);
    if (Build.VERSION.SDK_INT >= 30) {
      // On API 30+ the shell is padded by the system bars and cutout, using the larger of the bar
      // and keyboard bottom insets; a 48 px navigation bar with a 700 px keyboard gives 700 px of
      // bottom padding, keeping the save button above the keyboard.
      shell.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
        return insets;
      });
    } else {
      // Older releases let the framework apply the system-window padding instead.
      shell.setFitsSystemWindows(true);
    }

    LinearLayout toolbar = new LinearLayout(this);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setPadding(dp(12), 0, dp(8), 0);
    TextView title = new TextView(this);
    title.setText("BARET");
    title.setTextSize(20);
    title.setTextColor(Color.rgb(159, 17, 29));
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    // Zero width with weight 1 lets the title take all the width the Menu button leaves.
    toolbar.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
    title.setGravity(Gravity.CENTER_VERTICAL);
    Button menu = button("Menu");
    menu.setContentDescription("Menu aplikasi BARET");
    menu.setOnClickListener(this::showMenu);
    toolbar.addView(menu, new LinearLayout.LayoutParams(dp(88), dp(48)));
    shell.addView(toolbar);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    shell.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

    FrameLayout content = new FrameLayout(this);
    // Zero height with weight 1 gives the content frame all the height between the progress strip
    // and the save button.
    shell.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    web = new WebView(this);
    web.setContentDescription("Website Komunitas Contoh");
    content.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // The error scroller is added after the WebView, so in the FrameLayout it draws on top when
    // visible.
    createErrorPanel(content);

    saveButton = button("Simpan KTA ke HP");
    primaryButton(saveButton);
    // Stays hidden until onPageFinished sees a URL that RoutePolicy.card accepts.
    saveButton.setVisibility(View.GONE);
    saveButton.setOnClickListener(view -> saveCard());
    shell.addView(saveButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
    setContentView(shell);

    configureWebView();
    if (Build.VERSION.SDK_INT >= 33) {
      // API 33+ delivers back gestures through this callback; older versions reach goBack through
      // onBackPressed.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }
    web.loadUrl(RoutePolicy.HOME);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView() {
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setSafeBrowsingEnabled(true);
    settings.setGeolocationEnabled(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // Appends an app marker to the stock user agent, so every request carries it.
    settings.setUserAgentString(settings.getUserAgentString() + " BARET-Android/1.0.0");
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new BaretClient());
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progressValue) {
        // Hides the strip at 100 percent or while an error is shown; the 30-second timeout reads
        // this visibility to decide the page is still loading.
        progress.setProgress(progressValue);
        progress.setVisibility(progressValue >= 100 || pageFailed ? View.INVISIBLE : View.VISIBLE);
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Every camera, microphone or other page permission request is refused.
        request.deny();
      }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          WebChromeClient.FileChooserParams params) {
        // Pages that fail RoutePolicy.trusted get an immediate null answer and no picker.
        if (!RoutePolicy.trusted(view.getUrl())) {
          callback.onReceiveValue(null);
          return true;
        }
        // A chooser still open gets a null answer before it is replaced, so no callback is left
        // unanswered.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        // The MIME filter narrows the picker to three image types; validPickedImage still checks
        // the actual bytes afterwards.
        pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/webp"});
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          startActivityForResult(pick, PICK_IMAGE);
        } catch (ActivityNotFoundException ignored) {
          // With no picker app, the pending callback is answered with null so the page's file
          // input is released.
          finishFileChoice(null);
          message("Pemilih foto tidak tersedia. Gunakan browser untuk mendaftar.");
        }
        return true;
      }
    });

    web.setDownloadListener((url, userAgent, disposition, mimeType, contentLength) -> {
      // saveCard takes over card downloads when the current page passes RoutePolicy.card and the
      // URL is a blob from the site root or a PNG data URL. Other URLs that pass
      // RoutePolicy.trusted go to an external app; the rest get a notice.
      if (RoutePolicy.card(web.getUrl()) && url != null &&
          (url.startsWith("blob:" + RoutePolicy.HOME)
              || url.startsWith("data:image/png;base64,"))) {
        saveCard();
      } else if (RoutePolicy.trusted(url)) {
        openExternal(url);
      } else {
        message("Unduhan ini tidak didukung. Silakan buka halaman melalui browser.");
      }
    });
  }

  /**
   * Builds the centred error panel: a title, details, a retry button that reloads currentUrl and a
   * home button. It sits inside a ScrollView so long text and the buttons stay reachable on small
   * screens, and both start hidden.
   */
  private void createErrorPanel(FrameLayout content) {
    errorPanel = new LinearLayout(this);
    errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setGravity(Gravity.CENTER);
    errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
    errorPanel.setBackgroundColor(Color.WHITE);
    errorTitle = new TextView(this);
    errorTitle.setTextSize(24);
    errorTitle.setGravity(Gravity.CENTER);
    errorTitle.setTextColor(Color.rgb(38, 38, 38));
    errorTitle.setTypeface(null, android.graphics.Typeface.BOLD);
    errorText = new TextView(this);
    errorText.setTextSize(18);
    errorText.setGravity(Gravity.CENTER);
    errorText.setTextColor(Color.rgb(65, 65, 65));
    errorText.setPadding(0, dp(16), 0, dp(20));
    errorPanel.addView(errorTitle);
    errorPanel.addView(errorText);
    retryButton = button("Coba lagi");
    retryButton.setOnClickListener(view -> web.loadUrl(currentUrl));
    primaryButton(retryButton);
    errorPanel.addView(retryButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
    Button home = button("Kembali ke Beranda");
    home.setOnClickListener(view -> web.loadUrl(RoutePolicy.HOME));
    errorPanel.addView(home, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
    errorPanel.setVisibility(View.GONE);
    errorScroller = new ScrollView(this);
    errorScroller.setFillViewport(true);
    errorScroller.setBackgroundColor(Color.WHITE);
    errorScroller.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    errorScroller.setVisibility(View.GONE);
    content.addView(errorScroller, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  void showError(String title, String details) {
    // Replaces the web content with the error panel and hides the progress strip and save button.
    // It sets pageFailed so later progress and finish events keep the error visible, and the title
    // and details are announced for screen readers.
    pageFailed = true;
    progress.setVisibility(View.INVISIBLE);
    saveButton.setVisibility(View.GONE);
    errorTitle.setText(title);
    errorText.setText(details);
    web.setVisibility(View.GONE);
    errorPanel.setVisibility(View.VISIBLE);
    errorScroller.setVisibility(View.VISIBLE);
    errorTitle.announceForAccessibility(title + ". " + details);
  }

  void saveCard() {
    // The page URL and navigationSerial are captured before the asynchronous script runs. It
    // returns early off card pages, while a read is in flight, or while an earlier image still
    // awaits its save location.
    String requestedUrl = web.getUrl();
    int requestedNavigation = navigationSerial;
    if (!RoutePolicy.card(requestedUrl) || savingCard || pendingCard != null) return;
    savingCard = true;
    // Reads the rendered member card canvas as a PNG data URL once the page allows downloading it.
    web.evaluateJavascript("(function(){var c=document.getElementById('member-card');var b=document.getElementById('download-card');return c&&c.width&&(!b||!b.disabled)?c.toDataURL('image/png'):null;})()", data -> {
      // Cleared first so every outcome, stale ones included, allows a new attempt.
      savingCard = false;
      // Ignore results that arrive after the user navigated away.
      if (requestedNavigation != navigationSerial || !requestedUrl.equals(web.getUrl())) return;
      try {
        // evaluateJavascript delivers the result JSON-encoded, so a string arrives quoted and null
        // arrives as the text null. JSONTokener turns it back into a String or JSONObject.NULL,
        // and anything other than a PNG data URL fails.
        Object result = new JSONTokener(data).nextValue();
        if (!(result instanceof String) || !((String) result).startsWith("data:image/png;base64,")) {
          throw new IllegalArgumentException();
        }
        String base = ((String) result).substring("data:image/png;base64,".length());
        // Caps the base64 text at 12 × 1024 × 1024 = 12,582,912 characters, about 9,437,184
        // decoded bytes, before decoding.
        if (base.length() > 12 * 1024 * 1024) throw new IllegalArgumentException();
        byte[] image = Base64.decode(base, Base64.DEFAULT);
        // Decoded bytes must start with the PNG signature; malformed base64 makes decode throw and
        // lands in the same catch.
        if (!png(image)) throw new IllegalArgumentException();
        // Remembers the card page URL so the menu can offer Kartu terakhir later.
        getPreferences(MODE_PRIVATE).edit().putString("last_card", requestedUrl).apply();
        pendingCard = image;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE);
        create.setType("image/png");
        create.putExtra(Intent.EXTRA_TITLE, "BARET-KTA.png");
        // Suggests the primary storage Download folder as the picker's starting place; the user
        // can still choose another location.
        create.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"));
        startActivityForResult(create, SAVE_CARD);
      } catch (Exception ignored) {
        // Every failure path clears pendingCard so the next tap can retry, including a missing
        // document app, which makes startActivityForResult throw after pendingCard was set.
        pendingCard = null;
        message("Gambar kartu belum siap. Tunggu sebentar, lalu coba simpan lagi.");
      }
    });
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK_IMAGE) {
      // A cancelled or empty result gives null, which answers the chooser with null.
      Uri picked = result == RESULT_OK && data != null ? data.getData() : null;
      // Only content URIs are considered, and only while the current page still passes
      // RoutePolicy.trusted.
      if (picked != null && "content".equals(picked.getScheme()) && RoutePolicy.trusted(web.getUrl())) {
        // The serial is captured so the file is dropped if the page changed while the worker
        // checked it.
        int picking = navigationSerial;
        io.execute(() -> {
          boolean ok = validPickedImage(picked);
          // The outcome is posted back to the main thread because fileCallback and the views
          // belong to it.
          handler.post(() -> {
            if (!isFinishing() && ok && picking == navigationSerial) {
              finishFileChoice(new Uri[] {picked});
            } else {
              finishFileChoice(null);
              // The type and size notice appears only when validation failed, not when the page
              // merely changed.
              if (!ok) message("Pilih foto JPG, PNG, atau WebP dengan ukuran paling besar 5 MB.");
            }
          });
        });
      } else {
        finishFileChoice(null);
      }
    } else if (request == SAVE_CARD) {
      // pendingCard is taken and cleared whatever the result, so a cancelled save unblocks
      // saveCard.
      byte[] image = pendingCard;
      pendingCard = null;
      Uri output = result == RESULT_OK && data != null ? data.getData() : null;
      if (image != null && output != null && "content".equals(output.getScheme())) {
        io.execute(() -> {
          // Mode w opens the chosen document for writing; a null stream counts as a failure, and
          // either outcome is reported by a toast on the main thread.
          try (OutputStream stream = getContentResolver().openOutputStream(output, "w")) {
            if (stream == null) throw new IllegalStateException();
            stream.write(image);
            handler.post(() -> message("KTA sudah tersimpan. Buka aplikasi File, lalu folder Unduhan atau lokasi yang Anda pilih."));
          } catch (Exception failed) {
            handler.post(() -> message("KTA belum tersimpan. Periksa ruang penyimpanan dan coba lagi."));
          }
        });
      }
    }
  }

  /**
   * Runs on the io thread. It reads up to 12 header bytes, checks them against the PNG, WebP or
   * JPEG signatures, then streams the rest only to count bytes. It returns false on any exception,
   * a missing stream, a total above MAX_IMAGE_BYTES, or a file of 12 bytes or fewer; a
   * 5,242,881-byte JPEG fails once the running total passes 5,242,880.
   */
  boolean validPickedImage(Uri uri) {
    if (!"content".equals(uri.getScheme())) return false;
    try (InputStream stream = getContentResolver().openInputStream(uri)) {
      if (stream == null) return false;
      byte[] header = new byte[12];
      int read = 0;
      // Loops because a single read may return fewer bytes than asked.
      while (read < header.length) {
        int count = stream.read(header, read, header.length - read);
        // End of stream before 12 bytes leaves read short; the WebP test needs all 12 and the JPEG
        // test needs 3.
        if (count < 0) break;
        read += count;
      }
      // Accept only PNG, WebP (RIFF....WEBP) or JPEG (FF D8 FF) signatures.
      boolean webp = read >= 12 && header[0] == 'R' && header[1] == 'I' && header[2] == 'F'
          && header[3] == 'F' && header[8] == 'W' && header[9] == 'E' && header[10] == 'B'
          && header[11] == 'P';
      boolean signature = png(header) || webp
          || (read >= 3 && (header[0] & 0xff) == 0xff && (header[1] & 0xff) == 0xd8
          && (header[2] & 0xff) == 0xff);
      if (!signature) return false;
      long total = read;
      byte[] buffer = new byte[16 * 1024];
      int count;
      // Stops as soon as the limit is crossed, so an oversized file is never read to its end.
      while ((count = stream.read(buffer)) != -1) {
        total += count;
        if (total > MAX_IMAGE_BYTES) return false;
      }
      return total > 12;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Compares the first eight bytes with the PNG file signature; null or shorter arrays return
   * false. Both decoded card images and picked-file headers go through it.
   */
  static boolean png(byte[] value) {
    byte[] expected = new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    if (value == null || value.length < expected.length) return false;
    for (int index = 0; index < expected.length; index++) {
      if (value[index] != expected[index]) return false;
    }
    return true;
  }

  /**
   * Clears fileCallback before invoking it, so a later call, such as the one in onDestroy, does
   * nothing; a null result tells the page the choice was cancelled.
   */
  private void finishFileChoice(Uri[] result) {
    if (fileCallback == null) return;
    ValueCallback<Uri[]> callback = fileCallback;
    fileCallback = null;
    callback.onReceiveValue(result);
  }

  private void showMenu(View source) {
    // The popup is rebuilt on every open, so Kartu terakhir appears only when the stored URL
    // passes RoutePolicy.card; an empty string stands in when nothing was stored.
    PopupMenu popup = new PopupMenu(this, source);
    popup.getMenu().add("Beranda");
    String savedCard = getPreferences(MODE_PRIVATE).getString("last_card", "");
    if (RoutePolicy.card(savedCard)) popup.getMenu().add("Kartu terakhir");
    popup.getMenu().add("Muat ulang");
    popup.getMenu().add("Buka di browser");
    popup.getMenu().add("Tentang aplikasi");
    popup.setOnMenuItemClickListener(item -> {
      // Items are matched by their title text, so a renamed item must change in both places; items
      // that navigate go through confirmLeave, while opening in a browser leaves the page as it
      // is.
      switch (item.getTitle().toString()) {
        case "Kartu terakhir": confirmLeave(() -> web.loadUrl(savedCard)); break;
        case "Beranda": confirmLeave(() -> web.loadUrl(RoutePolicy.HOME)); break;
        case "Muat ulang": confirmLeave(() -> web.reload()); break;
        case "Buka di browser": openExternal(currentUrl); break;
        case "Tentang aplikasi": new AlertDialog.Builder(this)
            .setTitle("BARET 1.0.0")
            .setMessage("Komunitas Contoh\n\nAplikasi memerlukan internet. Foto KTP hanya dipilih ketika mendaftar. KTA dapat disimpan di HP tanpa izin akses seluruh foto.\n\nWebsite resmi:\nkomunitas-contoh.example")
            .setPositiveButton("Mengerti", null)
            .show();
      }
      return true;
    });
    popup.show();
  }

  /**
   * Runs action at once unless the page script reports a non-empty visible input or textarea, in
   * which case a dialog asks first. Any result other than the JSON text true, a failed script
   * included, counts as no data.
   */
  private void confirmLeave(Runnable action) {
    // Asks before leaving when any visible form field already holds a value.
    web.evaluateJavascript("(function(){return Array.from(document.querySelectorAll('input:not([type=hidden]):not([type=checkbox]),textarea')).some(function(e){return !!e.value;});})()", value -> {
      if ("true".equals(value)) {
        new AlertDialog.Builder(this)
            .setTitle("Tinggalkan isian?")
            .setMessage("Isian yang belum dikirim bisa hilang. Tetap di halaman ini untuk melanjutkan pendaftaran.")
            .setNegativeButton("Tetap di sini", null)
            .setPositiveButton("Lanjutkan", (dialog, which) -> action.run())
            .show();
      } else action.run();
    });
  }

  /**
   * Hands the URL to another app only if RoutePolicy.externalAllowed accepts it;
   * CATEGORY_BROWSABLE limits the match to activities that take browsable links, and a missing
   * handler gives a notice instead of an uncaught exception.
   */
  private void openExternal(String url) {
    if (!RoutePolicy.externalAllowed(url)) {
      message("Tautan ini tidak dapat dibuka.");
      return;
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (ActivityNotFoundException missingBrowser) {
      message("Aplikasi untuk membuka tautan belum tersedia di HP ini.");
    }
  }

  void goBack() {
    // Steps back in WebView history, or finishes the activity on the first page, asking first in
    // both cases when form fields hold data.
    if (web.canGoBack()) confirmLeave(web::goBack);
    else confirmLeave(this::finish);
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  /**
   * Shared factory giving every button the same text size, mixed-case label and 48 dp minimum
   * height.
   */
  private Button button(String label) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(15);
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    return button;
  }

  private void primaryButton(Button button) {
    button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(185, 20, 34)));
    button.setTextColor(Color.WHITE);
  }

  private int dp(int value) {
    // Converts dp to pixels, rounded to nearest; dp(52) at density 2.75 gives 143.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void message(String value) {
    // Skips the toast once the activity is finishing, since background callbacks may arrive after
    // that.
    if (!isFinishing()) Toast.makeText(this, value, Toast.LENGTH_LONG).show();
  }

  /**
   * Keeps the WebView on pages RoutePolicy allows and manages progress, timeout, error and
   * save-button state around each page load.
   */
  class BaretClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      // Subframe navigations go ahead when RoutePolicy.trusted accepts them and are blocked
      // otherwise.
      if (!request.isForMainFrame()) {
        return !RoutePolicy.trusted(url);
      }
      // Main-frame loads stay in the WebView only when accepted and not browser-only. Others are
      // cancelled: opened externally after a user gesture when allowed, or met with a notice when
      // not allowed at all.
      if (RoutePolicy.trusted(url) && !RoutePolicy.browserOnly(url)) return false;
      if (request.hasGesture() && RoutePolicy.externalAllowed(url)) openExternal(url);
      else if (!RoutePolicy.externalAllowed(url)) message("Tautan ini tidak dapat dibuka di aplikasi.");
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
      // Bumped first, so every callback captured for the previous page sees a mismatch.
      navigationSerial++;
      if (loadingTimeout != null) handler.removeCallbacks(loadingTimeout);
      // A disallowed URL that still starts is stopped and shown as an error; currentUrl keeps the
      // last allowed page, so Coba lagi returns there.
      if (!RoutePolicy.trusted(url)) {
        view.stopLoading();
        showError("Tautan tidak didukung", "Kembali ke Beranda BARET untuk melanjutkan.");
        return;
      }
      currentUrl = url;
      pageFailed = false;
      errorPanel.setVisibility(View.GONE);
      errorScroller.setVisibility(View.GONE);
      web.setVisibility(View.VISIBLE);
      saveButton.setVisibility(View.GONE);
      progress.setVisibility(View.VISIBLE);
      int page = navigationSerial;
      // Fires after 30 seconds only if no newer page started and the progress strip is still
      // visible; a task armed at serial 4 does nothing once the serial reaches 5.
      loadingTimeout = () -> {
        if (page == navigationSerial && progress.getVisibility() == View.VISIBLE) {
          web.stopLoading();
          showError("Koneksi terlalu lama", "Pastikan internet aktif, lalu tekan Coba lagi. Isian yang belum dikirim mungkin perlu diisi ulang.");
        }
      };
      handler.postDelayed(loadingTimeout, 30000);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      if (loadingTimeout != null) handler.removeCallbacks(loadingTimeout);
      progress.setVisibility(View.INVISIBLE);
      // Finishing cancels the timeout, but a failed or disallowed page keeps the error panel
      // instead of showing the web content again.
      if (pageFailed || !RoutePolicy.trusted(url)) return;
      errorPanel.setVisibility(View.GONE);
      errorScroller.setVisibility(View.GONE);
      web.setVisibility(View.VISIBLE);
      saveButton.setVisibility(RoutePolicy.card(url) ? View.VISIBLE : View.GONE);
      // Writes cookies to persistent storage after each completed page, so the session outlives
      // the process.
      CookieManager.getInstance().flush();
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      // Once an allowed page paints its first content, the timeout is cancelled even if
      // subresources are still loading.
      if (RoutePolicy.trusted(url) && loadingTimeout != null) handler.removeCallbacks(loadingTimeout);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Errors for images, scripts or frames inside a page are ignored; only the main document
      // switches to the error panel.
      if (request.isForMainFrame()) {
        showError("Belum terhubung", "Periksa Wi-Fi atau kuota internet Anda. Setelah tersambung, tekan Coba lagi.");
      }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
        WebResourceResponse response) {
      if (request.isForMainFrame()) {
        showError("Halaman belum tersedia", "Website sedang mengalami kendala. Tunggu sebentar, lalu tekan Coba lagi.");
      }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Every certificate error cancels the load; no path proceeds past it.
      handler.cancel();
      showError("Koneksi aman belum tersedia", "Untuk melindungi data Anda, halaman belum dapat dibuka. Periksa tanggal HP dan coba lagi nanti.");
    }
  }

  @Override
  protected void onDestroy() {
    // Answers any open chooser and drops queued main-thread work, the timeout included. It then
    // releases the pending card and the WebView, and stops the worker taking new tasks; a card
    // write already running may still finish.
    finishFileChoice(null);
    handler.removeCallbacksAndMessages(null);
    pendingCard = null;
    if (web != null) {
      web.stopLoading();
      web.destroy();
    }
    io.shutdown();
    super.onDestroy();
  }
}
