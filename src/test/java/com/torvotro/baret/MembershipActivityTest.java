/*
 * Robolectric tests walk MembershipActivity through its screens against the stub site: role
 * choice, phone and PIN login, PIN recovery with a code, and the KTA, Anggota, BARET and Akun
 * tabs. Helpers find views by their text or label; tap and confirm settle the activity's io, so
 * replies have arrived before each assertion reads screen, message or flags such as loggedIn and
 * busy. The site's replies seen here include its member and manager accounts, a 23-member list and
 * the rule that issuing a recovery code ends the member's session.
 */
package com.torvotro.baret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.MembershipSite;

@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest {
  MembershipSite site;
  MembershipActivity a;

  @Before public void start() throws Exception {
    site = MembershipSite.start(0);
    System.setProperty("baret.origin", site.origin);
    a = Robolectric.buildActivity(MembershipActivity.class).setup().get();
  }

  @After public void stop() { site.stop(); }

  void tap(String text) throws Exception { Views.tap(a.root, text, a.io); }
  void tab(String name) throws Exception { Views.tap(a.navigation, name, a.io); }
  boolean shows(String text) { return Views.find(a.root, text) != null; }
  String message() { return a.message.getText().toString(); }
  void type(String label, String value) { Views.find(a.root, label, EditText.class).setText(value); }
  /**
   * The PIN is entered one digit button at a time; the sixth digit submits, as the pad test shows.
   */
  void pin(String digits) throws Exception { for (char digit : digits.toCharArray()) tap(String.valueOf(digit)); }
  void confirm() throws Exception { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Views.settle(a.io); }

  void login(boolean manager, String phone, String pin) throws Exception {
    tap(manager ? "Masuk sebagai pengurus" : "Masuk sebagai anggota");
    type("Nomor WhatsApp", phone);
    tap("Lanjutkan");
    pin(pin);
  }

  /** A recovery code for member 1, asked for by the first manager through the app's own MemberApi. */
  String recoveryCode() throws Exception {
    // A separate MemberApi has its own cookie, so this manager session does not touch the
    // activity's; the returned code is for member 1.
    MemberApi manager = new MemberApi();
    manager.csrf = manager.request("/api/app/management/login", new JSONObject().put("phone", "081300000001").put("pin", "654321")).getString("csrfToken");
    return manager.request("/api/app/management/members/1/activation", new JSONObject().put("identityVerified", true)).getString("code");
  }

  @Test public void welcomeOffersRolesAndRegistrationOpensTheSite() throws Exception {
    assertEquals("Selamat datang", a.screen);
    assertTrue(shows("Masuk sebagai pengurus"));
    tap("Belum terdaftar? Daftar anggota");
    Intent browser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // Registration opens the site in a browser at its #gabung anchor.
    assertTrue(browser.getDataString().endsWith("#gabung"));
  }

  @Test public void memberLogsInAfterABadPhoneAndAWrongPin() throws Exception {
    // A five-digit phone is refused with the example number, while one with spaces is taken.
    login(false, "12345", "");
    assertEquals("Periksa nomor WhatsApp Anda. Contoh: 081234567890.", message());
    type("Nomor WhatsApp", "0812 3456 7890");
    tap("Lanjutkan");
    pin("654321");
    assertEquals("Nomor WhatsApp atau PIN belum sesuai.", message());
    // A wrong PIN clears the pad to zero digits.
    assertEquals("0 dari 6 angka terisi", a.pinCount.getText().toString());
    pin("123456");
    assertTrue(a.loggedIn);
    assertEquals("Kartu anggota", a.screen);
  }

  @Test public void managerLogsInWithTheAnggotaTab() throws Exception {
    login(true, "081300000001", "654321");
    assertEquals("Kartu anggota", a.screen);
    assertEquals("ketua@contoh.example", a.adminEmail);
    assertNotNull(Views.find(a.navigation, "Anggota"));
  }

  @Test public void forgottenPinIsReplacedWithARecoveryCode() throws Exception {
    String code = recoveryCode();
    tap("Masuk sebagai anggota");
    type("Nomor WhatsApp", "081234567890");
    tap("Lupa PIN");
    type("Kode pemulihan dari pengurus", "123");
    tap("Buat PIN baru");
    assertEquals("Masukkan kode pemulihan 16 karakter dari pengurus.", message());
    type("Kode pemulihan dari pengurus", code);
    tap("Buat PIN baru");
    pin("111111");
    pin("222222");
    assertEquals("PIN belum sama. Masukkan kembali PIN yang baru Anda buat.", message());
    pin("111111");
    assertEquals("Masukkan PIN", a.screen);
    assertEquals("PIN berhasil dibuat. Masukkan PIN untuk melanjutkan.", message());
    pin("111111");
    assertTrue(a.loggedIn);
  }

  @Test public void ktaTabShowsTheWalletCardWithItsQrOrTheMissingLink() throws Exception {
    login(false, "081234567890", "123456");
    // Found by type alone, since the card view has no text to match.
    MembershipActivity.WalletCardView card = Views.find(a.content, null, MembershipActivity.WalletCardView.class);
    assertEquals("BRT-3101-000001", card.data.getString("number"));
    assertNotNull(card.qr);
    assertTrue(shows("Anggota aktif"));
    // A fresh activity, for a manager whose account has no linked card.
    a = Robolectric.buildActivity(MembershipActivity.class).setup().get();
    login(true, "081300000002", "112233");
    assertTrue(shows("KTA belum terhubung"));
  }

  @Test public void anggotaTabSearchesAndPagesTwentyAtATime() throws Exception {
    login(true, "081300000001", "654321");
    tab("Anggota");
    // Twenty per page: 23 members give page 1 with 20 and page 2 with 3, and no previous button on
    // page 1.
    assertTrue(shows("23 anggota ditemukan"));
    assertFalse(shows("Halaman sebelumnya"));
    tap("Halaman berikutnya");
    assertTrue(shows("Halaman 2") && shows("Yoga Pratama") && !shows("Rina Kartika Sari"));
    assertFalse(shows("Halaman berikutnya"));
    tap("Halaman sebelumnya");
    assertTrue(shows("Rina Kartika Sari"));
    // A search goes back to page 1 with its single match.
    type("Cari anggota", "bandung");
    tap("Cari");
    assertTrue(shows("1 anggota ditemukan") && shows("Budi Santoso") && shows("Halaman 1"));
  }

  @Test public void managerGivesARecoveryCodeThatEndsTheOldPin() throws Exception {
    login(true, "081300000001", "654321");
    tab("Anggota");
    tap("Lihat detail");
    assertEquals("Detail anggota", a.screen);
    assertTrue(shows("081234567890"));
    tap("Bantu pemulihan PIN");
    confirm();
    TextView code = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertTrue(code.getText().toString().matches("[0-9a-f]{16}"));
    // Once the code is issued the old PIN no longer logs in, shown with a separate MemberApi.
    assertEquals(401, assertThrows(MemberApi.Failure.class, () -> new MemberApi().request("/api/app/member/login",
        new JSONObject().put("phone", "081234567890").put("pin", "123456"))).status);
  }

  @Test public void baretTabShowsTheSiteTextsAndTheLogoMeaning() throws Exception {
    login(false, "081234567890", "123456");
    tab("BARET");
    assertEquals("Tentang BARET", a.screen);
    assertTrue(shows("1. Menggerakkan relawan yang terlatih dan siap membantu."));
    String meaning = "Merah melambangkan keberanian, bentuk perisai melambangkan keteguhan menjaga sesama.";
    assertFalse(shows(meaning));
    // The double space and the plus are part of the button text.
    tap("Makna logo BARET  +");
    assertTrue(shows(meaning));
    tap("Kunjungi website BARET");
    assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test public void akunTabLogsOutToWelcome() throws Exception {
    login(false, "081234567890", "123456");
    tab("Akun");
    tap("Keluar dari akun");
    confirm();
    assertEquals("Selamat datang", a.screen);
    assertFalse(a.loggedIn);
    assertNull(a.api.csrf);
  }

  @Test public void expiredSessionSendsAGetBackToLoginButNotAPost() throws Exception {
    login(false, "081234567890", "123456");
    // Issuing a code ends the member's session, so the next requests fail.
    recoveryCode();
    tab("Akun");
    tap("Keluar dari akun");
    confirm();
    // A failed POST (logout) stays on the screen with the message; the GET behind the KTA tab goes
    // back to the phone screen.
    assertEquals("Akun saya", a.screen);
    assertEquals("Sesi berakhir. Silakan masuk kembali.", message());
    tab("KTA");
    assertEquals("Nomor WhatsApp", a.screen);
    assertFalse(a.loggedIn);
    assertEquals("Sesi berakhir. Silakan masuk kembali.", message());
  }

  @Test public void backFollowsTheScreens() throws Exception {
    // An empty PIN stays on the PIN screen; back returns to the phone screen and keeps the manager
    // flag.
    login(true, "081300000001", "");
    a.onBackPressed();
    assertEquals("Nomor WhatsApp", a.screen);
    assertTrue(a.admin);
    tap("Kembali");
    assertEquals("Selamat datang", a.screen);
    login(true, "081300000001", "654321");
    tab("Anggota");
    tap("Lihat detail");
    // Back from the detail returns to the card screen; back again finishes.
    a.onBackPressed();
    Views.settle(a.io);
    assertEquals("Kartu anggota", a.screen);
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test public void cardShortcutsStartTheFullCardWithTokenAndAction() throws Exception {
    login(false, "081234567890", "123456");
    String[][] shortcuts = {{"Simpan KTA", "save"}, {"Cetak KTA", "print"}, {"Lihat kartu lengkap", ""}};
    for (String[] shortcut : shortcuts) {
      tap(shortcut[0]);
      Intent card = shadowOf(a).getNextStartedActivity();
      assertEquals(CardActivity.class.getName(), card.getComponent().getClassName());
      // Each shortcut passes the member's card token and its action, "" meaning only view.
      assertEquals("e42813cd92536d5db987ef3add8246929353ce3fbdba366bc1d6a95ed0871514", card.getStringExtra("token"));
      assertEquals(shortcut[1], card.getStringExtra("action"));
    }
  }

  @Test public void phoneAndRecoveryCodeChecks() throws Exception {
    tap("Masuk sebagai anggota");
    // Refused: too short, too long, not starting with 0, and another country code.
    for (String phone : new String[] {"0812345", "08123456789012345", "1812345678", "+1 812 3456 7890"}) {
      type("Nomor WhatsApp", phone);
      tap("Lanjutkan");
      assertEquals(phone, "Nomor WhatsApp", a.screen);
    }
    // +62 with dashes and spaces is accepted here, as is a bare leading 8 later.
    type("Nomor WhatsApp", "+62 812-3456-7890");
    tap("Lupa PIN");
    // Fifteen characters, or a g that is not hex, are refused.
    for (String code : new String[] {"ab12cd34ef56789", "ab12cd34ef56789g"}) {
      type("Kode pemulihan dari pengurus", code);
      tap("Buat PIN baru");
      assertEquals(code, "Masukkan kode pemulihan 16 karakter dari pengurus.", message());
    }
    // Dashes and spaces are dropped, leaving 16 hex characters stored as activationCode.
    type("Kode pemulihan dari pengurus", "ab12-cd34 ef56-7890");
    tap("Buat PIN baru");
    assertEquals("Buat PIN Anda", a.screen);
    assertEquals("ab12cd34ef567890", a.activationCode);
    tap("Batalkan pemulihan");
    type("Nomor WhatsApp", "8123456789");
    tap("Lanjutkan");
    assertEquals("Masukkan PIN", a.screen);
  }

  @Test public void pinPadErasesAndSubmitsOnTheSixthDigit() throws Exception {
    login(false, "081234567890", "12345");
    // Erasing takes five digits to four; two more make six and submit.
    tap("Hapus angka terakhir");
    assertEquals("4 dari 6 angka terisi", a.pinCount.getText().toString());
    pin("56");
    assertTrue(a.loggedIn);
  }

  @Test public void staleRepliesAreDroppedAfterARebuild() throws Exception {
    login(false, "081234567890", "123456");
    // BARET's reply comes after the rebuild for Akun, so it is dropped: the Akun screen stays,
    // busy is false and no BARET text appears.
    a.show("BARET");
    a.show("Akun");
    Views.settle(a.io);
    assertEquals("Akun saya", a.screen);
    assertFalse(a.busy);
    assertFalse(shows("Visi BARET"));
  }

  @Test public void statusWords() throws Exception {
    assertEquals("Anggota aktif", a.status(new JSONObject().put("status", "active")));
    assertEquals("Menunggu persetujuan", a.status(new JSONObject().put("status", "pending")));
    assertEquals("Keanggotaan nonaktif", a.status(new JSONObject().put("status", "suspended")));
    // Unknown statuses and null both read as inactive.
    assertEquals("Keanggotaan nonaktif", a.status(null));
  }
}
