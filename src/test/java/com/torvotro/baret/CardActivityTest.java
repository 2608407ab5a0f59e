/*
 * Robolectric tests drive CardActivity against a MembershipSite from the stubs package, whose
 * origin is put in the baret.origin property that MemberApi reads on every exchange. Each test
 * opens the activity with a token and an action extra, then checks the drawn card bitmap by its
 * size and sampled pixels, the save path through the document picker and the content resolver, or
 * the print path through a captured PrintDocumentAdapter. The PrintCapture shadow replaces
 * PrintManager.print, so its static adapter is cleared before each test and read after a print
 * tap.
 */
package com.torvotro.baret;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubs.MembershipSite;

/**
 * Installs PrintCapture, so every PrintManager.print call in these tests reaches the shadow and
 * not a print service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardActivityTest.PrintCapture.class)
public class CardActivityTest {
  /**
   * Three tokens that get different drawings from the site, as the pixel check in the first test
   * shows; each has 64 lowercase hex characters, the form the token test below keeps open.
   */
  static final String ACTIVE = "e42813cd92536d5db987ef3add8246929353ce3fbdba366bc1d6a95ed0871514";
  static final String PENDING = "ecc254f300173794c8010432798a521aa2b2e5388c92c60e2e7cf705cbf9f856";
  static final String INACTIVE = "b23dd548322ad75e4c51901df04778869eb875fa8ee31b6b26223c2bb76601e9";
  /**
   * The save tests register an output stream for this content URI, so the picked document can be
   * written and read back.
   */
  static final Uri DOCUMENT = Uri.parse("content://documents/BARET-KTA.png");

  /** Keeps the adapter that CardActivity hands to PrintManager, which has no print service here. */
  @Implements(PrintManager.class)
  public static class PrintCapture {
    /**
     * Static so the tests can read it without a handle to the shadow instance; start clears it, so
     * an adapter left by an earlier test cannot satisfy a later assertion.
     */
    static PrintDocumentAdapter adapter;
    @Implementation protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
      adapter = documentAdapter;
      // No PrintJob is built, because the tests only need the adapter.
      return null;
    }
  }

  MembershipSite site;

  @Before public void start() throws Exception {
    site = MembershipSite.start(0);
    // Set before any activity opens, and each test gets its own site.
    System.setProperty("baret.origin", site.origin);
    PrintCapture.adapter = null;
  }

  @After public void stop() { site.stop(); }

  CardActivity open(String token, String action) throws Exception {
    // The token picks the card and the action asks for a follow-up after loading: "save", "print"
    // or "" for none.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardActivity.class).putExtra("token", token).putExtra("action", action);
    CardActivity card = Robolectric.buildActivity(CardActivity.class, intent).setup().get();
    // Settling io before returning lets callers assert on the loaded card or on the error status.
    Views.settle(card.io);
    return card;
  }

  /** Answers the document picker that the save started, with the given result. */
  void pickDocument(CardActivity card, int result, Uri uri) throws Exception {
    // Reading the started picker also takes it off the shadow's queue, so the next save must start
    // a new one.
    Intent picker = shadowOf(card).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // The reply carries the URI even when cancelled, so a cancel is only told apart by its result
    // code.
    shadowOf(card).receiveResult(picker, result, new Intent().setData(uri));
    Views.settle(card.io);
  }

  /**
   * Counts opaque pixels whose red is below 128 in the half-open box from left to right and top to
   * bottom; the box 94..314 by 968..1188 holds 220 × 220 = 48,400 pixels, so more than 5000 means
   * over a tenth of it is dark.
   */
  static int darkPixels(Bitmap image, int left, int top, int right, int bottom) {
    int dark = 0;
    for (int x = left; x < right; x++) for (int y = top; y < bottom; y++) if (Color.alpha(image.getPixel(x, y)) > 0 && Color.red(image.getPixel(x, y)) < 128) dark++;
    return dark;
  }

  @Test public void loadsAndDrawsEachStatusAndRetriesWhenTheStatusIsTapped() throws Exception {
    for (String token : new String[] {ACTIVE, PENDING, INACTIVE}) {
      CardActivity card = open(token, "");
      assertEquals(824, card.card.getWidth());
      assertEquals(1280, card.card.getHeight());
      assertTrue(card.save.isEnabled() && card.print.isEnabled());
      // Only the ACTIVE card differs from this pale colour at (400, 470), which shows the drawing
      // depends on the status.
      assertEquals(token.equals(ACTIVE), card.card.getPixel(400, 470) != Color.rgb(255, 244, 240));
      assertEquals(Color.WHITE, card.card.getPixel(90, 964));
      // A white pixel at the corner and a dense dark pattern just inside it must appear on every
      // status.
      assertTrue(darkPixels(card.card, 94, 968, 314, 1188) > 5000);
    }
    // With the site stopped the load fails, the card stays null and the status text offers a
    // retry.
    site.stop();
    CardActivity card = open(ACTIVE, "");
    assertNull(card.card);
    assertEquals("KTA belum dapat dimuat. Periksa internet, lalu ketuk tulisan ini untuk mencoba lagi.", card.status.getText().toString());
    // The new site may listen on another port, so the property is set again before the retry.
    site = MembershipSite.start(0);
    System.setProperty("baret.origin", site.origin);
    card.status.performClick();
    Views.settle(card.io);
    assertEquals(1280, card.card.getHeight());
  }

  @Test public void savesThePngToThePickedDocument() throws Exception {
    CardActivity card = open(ACTIVE, "");
    card.save.performClick();
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Registered after the click but before the picker result, because the PNG is written only
    // once the result arrives.
    shadowOf(card.getContentResolver()).registerOutputStream(DOCUMENT, written);
    pickDocument(card, Activity.RESULT_OK, DOCUMENT);
    assertEquals("KTA berhasil disimpan di lokasi yang Anda pilih.", card.status.getText().toString());
    // Decoding the written bytes shows a full-height PNG carrying the same dark block as the
    // screen card.
    Bitmap saved = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
    assertEquals(1280, saved.getHeight());
    assertTrue(darkPixels(saved, 94, 968, 314, 1188) > 5000);
  }

  @Test public void printHandsAOnePageAdapterToPrintManager() throws Exception {
    CardActivity card = open(ACTIVE, "");
    card.print.performClick();
    PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
    // Layout with default attributes must report one page named BARET-KTA.pdf.
    PrintCapture.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { layout[0] = info; }
    }, null);
    assertEquals("BARET-KTA.pdf", layout[0].getName());
    assertEquals(1, layout[0].getPageCount());
    PageRange[][] written = new PageRange[1][];
    // PageRange is zero-based, so asking for pages 1 to 3 leaves out page 0, the only page; the
    // test expects an empty array of written pages.
    PrintCapture.adapter.onWrite(new PageRange[] {new PageRange(1, 3)}, null, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
      @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; }
    });
    assertArrayEquals(new PageRange[0], written[0]);
  }

  @Test public void theIntentActionRunsOnceAfterTheFirstLoad() throws Exception {
    // With action "save", the picker opens as soon as the first load ends.
    CardActivity card = open(ACTIVE, "save");
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(card).getNextStartedActivityForResult().intent.getAction());
    // Reloading the same token must not start a second picker, so the action runs only once.
    card.load(ACTIVE);
    Views.settle(card.io);
    assertNull(shadowOf(card).getNextStartedActivityForResult());
    // A fresh activity with "print" reaches PrintManager, seen as a non-null captured adapter.
    open(ACTIVE, "print");
    assertTrue(PrintCapture.adapter != null);
  }

  @Test public void onlySixtyFourLowercaseHexTokensAreLoaded() throws Exception {
    // Each must finish the activity: no token, uppercase, 63 characters, and a 64-character string
    // starting with a path step.
    for (String token : new String[] {null, ACTIVE.toUpperCase(), ACTIVE.substring(1), "../" + ACTIVE.substring(3)}) {
      assertTrue(String.valueOf(token), open(token, "").isFinishing());
    }
    assertFalse(open(ACTIVE, "").isFinishing());
  }

  @Test public void fittedWrapsLongNamesAndSqueezesUnbreakableOnesIntoOneRow() throws Exception {
    CardActivity card = open(ACTIVE, "");
    Bitmap wrapped = Bitmap.createBitmap(824, 200, Bitmap.Config.ARGB_8888);
    // The long name must leave ink below y 70, so it went onto a second row.
    card.fitted(new Canvas(wrapped), "MUHAMMAD RIZKY PRATAMA SAPUTRA WIJAYAKUSUMA", 92, 60, 620, 43, 2);
    assertTrue(darkPixels(wrapped, 92, 70, 712, 200) > 0);
    Bitmap squeezed = Bitmap.createBitmap(824, 200, Bitmap.Config.ARGB_8888);
    // Two hundred W's with no break point must stay on one row: no ink right of x 712 (92 + 620)
    // or below y 66, yet some ink between x 690 and 712, so the text was shrunk to fill the width
    // and not cut off.
    card.fitted(new Canvas(squeezed), "W".repeat(200), 92, 60, 620, 43, 2);
    assertEquals(0, darkPixels(squeezed, 713, 0, 824, 200) + darkPixels(squeezed, 0, 66, 824, 200));
    assertTrue(darkPixels(squeezed, 690, 40, 712, 66) > 0);
  }

  @Test public void saveResultsThatWriteNothingOrFail() throws Exception {
    CardActivity card = open(ACTIVE, "");
    // The status after loading; a cancelled pick and a file URI must both leave it unchanged.
    String ready = card.status.getText().toString();
    // A stream that throws on every write makes only the third save fail.
    shadowOf(card.getContentResolver()).registerOutputStream(DOCUMENT, new OutputStream() {
      @Override public void write(int value) throws IOException { throw new IOException(); }
    });
    card.save.performClick();
    pickDocument(card, Activity.RESULT_CANCELED, DOCUMENT);
    card.save.performClick();
    pickDocument(card, Activity.RESULT_OK, Uri.parse("file:///sdcard/BARET-KTA.png"));
    assertEquals(ready, card.status.getText().toString());
    card.save.performClick();
    // This pick reaches the failing stream and shows the storage error.
    pickDocument(card, Activity.RESULT_OK, DOCUMENT);
    assertEquals("KTA belum tersimpan. Periksa ruang penyimpanan dan coba lagi.", card.status.getText().toString());
  }
}
