/*
 * Fetches a member record and a QR PNG for the token passed in the intent, draws both onto an
 * 824x1280 card bitmap, then shows it and lets the user save it as a PNG through the document
 * picker or print it as a one-page A4 PDF. Network calls, drawing and file writes run on one
 * background thread, and their results are posted back to the UI thread, which alone updates card,
 * loading and picked. If a picker result arrives before the card exists, it is held in picked and
 * replayed when loading finishes. An optional "action" extra starts a save or a print after the
 * first successful load.
 */
package com.torvotro.baret;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CardActivity extends Activity {
  /**
   * A single thread runs queued loads and PNG writes one at a time, in submission order.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  TextView status; ImageView preview; Button save, print; Bitmap card;
  /**
   * loading blocks overlapping loads, requestedActionHandled stops the intent's action from
   * running again after later loads, and picked holds a picker result that arrived before the card
   * was ready.
   */
  boolean loading, requestedActionHandled; Intent picked;

  /**
   * Converts dp to pixels and rounds. For example, at density 2.75, dp(20) = round(55.0) = 55.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Primary buttons get a solid red fill. Secondary buttons get the surface colour with a 1dp
   * border.
   */
  void decorate(Button b, boolean primary) {
    b.setAllCaps(false); b.setTextSize(16); b.setTextColor(MembershipActivity.WHITE);
    b.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
    b.setMinHeight(dp(54)); b.setPadding(dp(12), dp(12), dp(12), dp(12));
    GradientDrawable d = new GradientDrawable();
    d.setColor(primary ? MembershipActivity.RED : MembershipActivity.SURFACE);
    d.setCornerRadius(dp(16));
    if (!primary) d.setStroke(dp(1), MembershipActivity.BORDER);
    b.setBackground(d);
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(MembershipActivity.BG);
    getWindow().setNavigationBarColor(MembershipActivity.BG);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(12), dp(20), dp(12));
    root.setBackgroundColor(MembershipActivity.BG);
    // On API 30 and later, padding is recomputed from the system bar and cutout insets plus the
    // base 20/12dp. Older versions use fitsSystemWindows instead.
    if (Build.VERSION.SDK_INT >= 30) {
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left + dp(20), bars.top + dp(12), bars.right + dp(20), bars.bottom + dp(12));
        return insets;
      });
    } else { root.setFitsSystemWindows(true); }

    Button back = new Button(this); back.setText("Kembali ke kartu anggota");
    decorate(back, false); back.setOnClickListener(v -> finish()); root.addView(back);
    status = new TextView(this); status.setText("Memeriksa data dan menyiapkan KTA…");
    status.setTextSize(14); status.setTextColor(MembershipActivity.DIM);
    status.setPadding(0, dp(12), 0, dp(12)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);

    ScrollView scroll = new ScrollView(this); preview = new ImageView(this);
    preview.setAdjustViewBounds(true); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    scroll.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // A height of 0 with weight 1 lets the preview scroll area take the leftover height, which
    // keeps the buttons at the bottom.
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    save = new Button(this); save.setText("Simpan KTA ke HP"); decorate(save, true);
    // Both action buttons stay disabled until a card has been drawn.
    save.setEnabled(false);
    LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    saveParams.setMargins(0, dp(10), 0, dp(8)); root.addView(save, saveParams);

    print = new Button(this); print.setText("Cetak / simpan sebagai PDF");
    decorate(print, false); print.setEnabled(false); root.addView(print);
    save.setOnClickListener(v -> saveCard()); print.setOnClickListener(v -> printCard());
    setContentView(root);

    String token = getIntent().getStringExtra("token");
    // The token must be exactly 64 lowercase hex characters. Anything else closes the screen
    // before any request is made, so only that alphabet reaches the URL paths below.
    if (token == null || !token.matches("[a-f0-9]{64}")) { finish(); return; }
    // Tapping the status text retries only while no card exists. Taps during a running load are
    // dropped by the guard in load.
    load(token); status.setOnClickListener(v -> { if (card == null) load(token); });
  }

  void load(String token) {
    // The guard prevents two loads from running at once and skips loading once the screen is
    // closing.
    if (loading || isFinishing()) return;
    loading = true; status.setText("Memeriksa data dan menyiapkan KTA…");
    io.execute(() -> {
      try {
        MemberApi api = new MemberApi();
        // org.json's getJSONObject throws when "member" is missing. The catch below turns that
        // into the retry message.
        JSONObject member = api.request("/api/members/" + token, null).getJSONObject("member");
        byte[] png = api.exchange("/api/qr-png/" + token, null);
        // decodeByteArray returns null for bytes it cannot decode. Throwing here routes that case
        // to the same retry message as a network failure.
        Bitmap qr = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (qr == null) throw new IOException();
        // The card is drawn on the worker thread, so the UI thread only swaps in the finished
        // bitmap.
        Bitmap drawn = draw(member, qr);
        runOnUiThread(() -> {
          loading = false; if (isFinishing()) return;
          card = drawn; preview.setImageBitmap(card);
          preview.setContentDescription("KTA " + member.optString("name") + ", " + member.optString("number") + ", status " + member.optString("status"));
          save.setEnabled(true); print.setEnabled(true);
          status.setText("Kartu siap disimpan atau dicetak. QR menunjukkan status terbaru.");
          // A picker result kept by onActivityResult is written now. The requested action was
          // already taken by the screen that opened the picker, so it is not run again.
          if (picked != null) { Intent data = picked; picked = null; requestedActionHandled = true; onActivityResult(42, RESULT_OK, data); }
          // The requested action runs once after the first successful load. Later retries do not
          // repeat it.
          if (!requestedActionHandled) {
            requestedActionHandled = true; String action = getIntent().getStringExtra("action");
            if ("save".equals(action)) saveCard(); else if ("print".equals(action)) printCard();
          }
        });
      } catch (Exception e) { runOnUiThread(() -> { loading = false; if (!isFinishing()) status.setText("KTA belum dapat dimuat. Periksa internet, lalu ketuk tulisan ini untuk mencoba lagi."); }); }
    });
  }

  /**
   * The picker's result comes back in onActivityResult with request code 42. If no app can handle
   * the intent, the exception is caught and shown as a status message.
   */
  void saveCard() {
    if (card == null) return;
    Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
      .setType("image/png").putExtra(Intent.EXTRA_TITLE, "BARET-KTA.png");
    try { startActivityForResult(save, 42); } catch (Exception e) { status.setText("Aplikasi penyimpanan belum tersedia di HP ini."); }
  }

  void line(Canvas c, String text, float x, float y, float size, boolean bold, int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(color); p.setTextSize(size);
    p.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    c.drawText(text, x, y, p);
  }
  float wrapped(Canvas c, String text, float x, float y, float size, int color) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setTextSize(size); p.setColor(color);
    p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    String remaining = text;
    while (!remaining.isEmpty()) {
      int count = p.breakText(remaining, true, 660, null); if (count == 0) break;
      int space = remaining.lastIndexOf(' ', count);
      // When more text remains, the break moves back to the last space at or before the cut. A
      // space at index 0 is ignored.
      if (count < remaining.length() && space > 0) count = space;
      c.drawText(remaining.substring(0, count), x, y, p); remaining = remaining.substring(count).trim(); y += size * 1.25f;
    }
    return y;
  }
  /**
   * Shrinks the font by 2 from maxSize until the text wraps into maxLines rows, stopping once the
   * size reaches 12 or below. From 43 the sizes tried are 43, 41, …, 13, 11, so the smallest is
   * 11.
   */
  void fitted(Canvas c, String value, float x, float y, float maxWidth, float maxSize, int maxLines) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(Color.BLACK);
    p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    float size = maxSize; ArrayList<String> rows = new ArrayList<>();
    while (true) {
      p.setTextSize(size); rows.clear(); String text = value.trim();
      while (!text.isEmpty()) {
        // Forcing a count of 1 keeps the loop moving when even one glyph is wider than maxWidth.
        int count = p.breakText(text, true, maxWidth, null); if (count == 0) count = 1;
        int space = text.lastIndexOf(' ', count); if (count < text.length() && space > 0) count = space;
        rows.add(text.substring(0, count)); text = text.substring(count).trim();
      }
      if (rows.size() <= maxLines || size <= 12) break; size -= 2;
    }
    // ratio is never above 1. For example, text measuring 930px with maxWidth 620 gives 620/930 ≈
    // 0.667, so the value is squeezed horizontally onto one line.
    if (rows.size() > maxLines) { // keep non-wrapping names clear without losing letters
      float ratio = maxWidth / Math.max(maxWidth, p.measureText(value));
      c.save(); c.translate(x, y); c.scale(ratio, 1); c.drawText(value, 0, 0, p); c.restore(); return;
    }
    // Rows are spaced 1.18 × the chosen size apart.
    for (int i = 0; i < rows.size(); i++) c.drawText(rows.get(i), x, y + i * size * 1.18f, p);
  }

  /**
   * All coordinates are in the fixed 824x1280 pixel space that the artwork is stretched to fill.
   * The artwork is recycled right after it is drawn onto the card.
   */
  Bitmap draw(JSONObject m, Bitmap qr) {
    Bitmap b = Bitmap.createBitmap(824, 1280, Bitmap.Config.ARGB_8888); Canvas c = new Canvas(b);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Bitmap artwork = BitmapFactory.decodeResource(getResources(), R.drawable.kta_artwork_v8);
    c.drawBitmap(artwork, null, new Rect(0, 0, 824, 1280), p); artwork.recycle();
    // Only "active" counts as active. "pending" and every other value, including the empty string
    // optString returns for a missing key, get the inactive wording.
    String s = m.optString("status"); boolean active = s.equals("active");
    // The header is rotated 90° about (748, 78), so it runs down the right edge of the card.
    c.save(); c.translate(748, 78); c.rotate(90);
    line(c, active ? "KARTU TANDA ANGGOTA" : s.equals("pending") ? "BUKTI PENDAFTARAN" : "KARTU ANGGOTA NONAKTIF", 0, 0, 22, false, Color.BLACK); c.restore();
    if (!active) {
      p.setColor(Color.rgb(255, 244, 240)); c.drawRect(86, 460, 736, 538, p);
      fitted(c, s.equals("pending") ? "MENUNGGU PERSETUJUAN" : "KEANGGOTAAN NONAKTIF", 108, 507, 600, 25, 1);
    }
    line(c, "NAMA", 94, 718, 23, false, Color.BLACK);
    fitted(c, m.optString("name").toUpperCase(Locale.ROOT), 92, 767, 620, 43, 2);
    line(c, "NOMOR PENCATATAN", 94, 870, 23, false, Color.BLACK);
    fitted(c, m.optString("number"), 92, 920, 620, 41, 1);
    p.setColor(Color.WHITE); c.drawRect(86, 960, 322, 1196, p);
    // Filtering is turned off so the scaled QR modules keep hard edges. The 220px code sits inside
    // a 236px white square, leaving an 8px margin on each side.
    p.setFilterBitmap(false); c.drawBitmap(qr, null, new Rect(94, 968, 314, 1188), p);
    line(c, "Pindai QR untuk melihat status", 350, 1130, 20, false, Color.BLACK);
    line(c, "keanggotaan.", 350, 1154, 20, false, Color.BLACK);
    if (!active) line(c, "BUKAN BUKTI KEANGGOTAAN AKTIF", 94, 1230, 18, true, Color.rgb(160, 32, 39));
    return b;
  }
  void printCard() {
    // The current card is captured when printing starts, so a reload during the print job does not
    // change what is printed.
    Bitmap output = card; if (output == null) return;
    PrintManager printer = (PrintManager) getSystemService(PRINT_SERVICE);
    printer.print("KTA BARET", new PrintDocumentAdapter() {
      @Override public void onLayout(PrintAttributes old, PrintAttributes next, CancellationSignal signal, LayoutResultCallback cb, Bundle extras) {
        // Layout always reports exactly one page, whatever the new attributes are.
        if (signal.isCanceled()) cb.onLayoutCancelled();
        else cb.onLayoutFinished(new PrintDocumentInfo.Builder("BARET-KTA.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
      }
      @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, CancellationSignal signal, WriteResultCallback cb) {
        if (signal.isCanceled()) { cb.onWriteCancelled(); return; }
        // Only page 0 exists. If the requested ranges do not cover it, the write reports that no
        // pages were written.
        boolean first = false; for (PageRange page : pages) if (page.getStart() <= 0 && page.getEnd() >= 0) first = true;
        if (!first) { cb.onWriteFinished(new PageRange[0]); return; }
        try (FileOutputStream stream = new FileOutputStream(fd.getFileDescriptor())) {
          writePdf(output, stream);
          if (signal.isCanceled()) cb.onWriteCancelled(); else cb.onWriteFinished(new PageRange[] { new PageRange(0, 0) });
        } catch (Exception e) { cb.onWriteFailed("PDF belum tersimpan. Silakan coba lagi."); }
      }
    }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
  }
  /**
   * A4 measures 595x842 PDF points. The 503x781 target rectangle has an aspect of about 0.644,
   * matching 824/1280, so the card is not distorted. The finally block closes the document even if
   * writing fails.
   */
  static void writePdf(Bitmap source, OutputStream stream) throws IOException {
    PdfDocument document = new PdfDocument();
    try { PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create());
      page.getCanvas().drawBitmap(source, null, new Rect(46, 30, 549, 811), new Paint(Paint.ANTI_ALIAS_FLAG));
      document.finishPage(page); document.writeTo(stream);
    } finally { document.close(); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // 42 is the request code used by saveCard. A cancelled picker results in no write. When the
    // screen was recreated while the picker was open, the card is still loading: the result is kept
    // and written once the load finishes.
    if (request != 42 || result != RESULT_OK || data == null) return;
    // The result is held only until the load in progress finishes and replays it.
    if (card == null) { picked = data; return; }
    Uri uri = data.getData(); if (uri == null || !"content".equals(uri.getScheme())) return;
    // The bitmap is read on the UI thread before the write moves to the worker thread.
    Bitmap output = card;
    io.execute(() -> { try (OutputStream stream = getContentResolver().openOutputStream(uri, "w")) {
      // PNG ignores the quality value. A null stream or a false return from compress both lead to
      // the failure message.
      if (stream == null || !output.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException();
      runOnUiThread(() -> status.setText("KTA berhasil disimpan di lokasi yang Anda pilih."));
    } catch (Exception e) { runOnUiThread(() -> status.setText("KTA belum tersimpan. Periksa ruang penyimpanan dan coba lagi.")); } });
  }
  /**
   * shutdown accepts no new tasks, but any task already queued still runs.
   */
  @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
