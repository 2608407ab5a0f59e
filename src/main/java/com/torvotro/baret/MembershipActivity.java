/*
 * Builds a membership app's whole interface in code inside one activity, with no layout files.
 * Each screen method first calls base(), which bumps a generation counter and replaces the root,
 * content, progress and message views. Network work goes through call(), which runs requests one
 * at a time on a background executor and applies results on the UI thread only if the screen has
 * not been rebuilt since. Sign-in runs welcome, then phone entry, then PIN entry, then the tabbed
 * screens chosen by show(). PIN recovery runs activate, then a create PIN, then a confirm PIN,
 * then a new login. The busy flag locks every guarded control while a request is running.
 */
package com.torvotro.baret;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screens are rebuilt from scratch rather than updated in place, so any view reference held
 * across a call to base() points at a discarded tree.
 */
public class MembershipActivity extends Activity {
  /**
   * Shared ARGB palette, also used by the nested views that draw the card and the icons.
   */
  static final int RED = 0xffde1427, INK = 0xff1d191c, MUTED = 0xff645e63, BG = 0xff100f13, SURFACE = 0xff1c1a20;
  static final int BORDER = 0xff373039, WHITE = 0xfffbf7f9, DIM = 0xffb4adba, ROSE = 0xffff939f;
  /**
   * Holds the session between requests: the login response stores its CSRF token here, and logout
   * or an expired session calls clear() on it.
   */
  final MemberApi api = new MemberApi();
  /**
   * A single worker thread, so requests and QR downloads run strictly in the order they are
   * submitted and never overlap.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  LinearLayout root, content, navigation;
  ProgressBar progress;
  TextView message, pinCount;
  TextView[] pinDots;
  /**
   * Selected bottom-navigation tab; show() writes it and back() reads it to decide between
   * finishing and returning to the card tab.
   */
  String tab = "KTA";
  /**
   * busy is true from the start of call() until its result reaches the UI thread; every guarded
   * click and PIN key checks it.
   */
  boolean loggedIn, admin, busy;
  JSONObject member;
  /**
   * screen holds the current title and is what back() uses to tell screens apart. pinMode is one
   * of "login", "create" or "confirm". The phone, code and new-PIN strings live only in memory and
   * are blanked on welcome and destroy.
   */
  String adminEmail = "", search = "", screen = "", phone = "", pinValue = "", activationCode = "", newPin = "", pinMode = "login";
  /**
   * page is 1-based for the member list. generation is compared against a captured copy to discard
   * callbacks that belong to a screen which has since been replaced.
   */
  int page = 1, generation;

  @Override public void onCreate(Bundle state) {
    // Paints the status and navigation bars in the background colour so they blend with the screen
    // root.
    super.onCreate(state); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    welcome();
    // On API 33 and later back gestures go through this callback; older versions reach the same
    // back() through onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
  }

  /**
   * Converts density-independent pixels to pixels, rounding to nearest: at density 2.75, dp(10) is
   * 27.5 and rounds to 28.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
  GradientDrawable outlined(int color, int radius, int border) { GradientDrawable drawable = shape(color, radius); drawable.setStroke(dp(1), border); return drawable; }
  GradientDrawable gradient(int start, int end, int radius) { GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start,end}); drawable.setCornerRadius(dp(radius)); return drawable; }
  /**
   * setTextSize without a unit is in sp, so size follows the user's font scale. Bold text uses the
   * medium family plus the bold style.
   */
  TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(4), 0, dp(5)); view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); view.setLineSpacing(dp(3), 1f); return view; }
  void gap(LinearLayout parent, int dpValue) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dpValue))); }
  LinearLayout vertical() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

  /**
   * Every screen builder must call this before adding children, because it creates the fresh
   * content, progress and message views that call(), error() and panel() write into.
   */
  void base(String title, String subtitle, boolean showNavigation) {
    // Incrementing generation here makes any request still in flight for the previous screen drop
    // its result on return.
    generation++; screen = title; root = vertical(); root.setBackgroundColor(BG);
    if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
      // The bottom padding is the larger of the navigation bar and the on-screen keyboard, so
      // fields at the bottom stay above the keyboard. For example, a 48px bar with an 800px
      // keyboard gives 800.
      view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
      return insets;
    });
    else root.setFitsSystemWindows(true);

    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(20), dp(10), dp(20), dp(9));
    // A back button is only drawn on signed-out screens other than the welcome one; once signed
    // in, the bottom navigation takes that role.
    if (!loggedIn && !title.equals("Selamat datang")) {
      FrameLayout back = new FrameLayout(this); back.setBackground(outlined(SURFACE, 15, BORDER)); back.setContentDescription("Kembali");
      back.setOnClickListener(v -> { if (!busy) back(); }); back.addView(new IconView("back", WHITE), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
      top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); top.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
    }
    ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.baret_logo); logo.setContentDescription("Logo BARET"); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    top.addView(logo, new LinearLayout.LayoutParams(dp(37), dp(45)));
    LinearLayout brand = vertical(); brand.setPadding(dp(10), 0, 0, 0); TextView brandText = text("BARET", 20, WHITE, true);
    brandText.setLetterSpacing(.075f); brandText.setMaxLines(1); brandText.setAutoSizeTextTypeUniformWithConfiguration(8, 20, 1, TypedValue.COMPLEX_UNIT_SP); brand.addView(brandText); top.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView role = text(title.equals("Selamat datang") ? "APLIKASI" : (admin ? "PENGURUS" : "ANGGOTA"), 10, ROSE, true); role.setLetterSpacing(.06f); role.setPadding(dp(10), dp(8), dp(10), dp(8)); role.setBackground(outlined(0xff2c181f, 10, 0xff562530)); top.addView(role); root.addView(top);

    // A 2dp indeterminate bar that call() shows while a request runs. It is INVISIBLE rather than
    // GONE so the layout does not jump.
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setIndeterminateTintList(ColorStateList.valueOf(RED)); progress.setVisibility(View.INVISIBLE); root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false); content = vertical(); content.setPadding(dp(22), dp(18), dp(22), dp(22)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    // The welcome screen draws its own headline, so only other screens get the title and optional
    // subtitle header.
    if (!title.equals("Selamat datang")) { content.addView(text(title, 29, WHITE, true)); if (!subtitle.isEmpty()) content.addView(text(subtitle, 15, DIM, false)); }
    // Placed just under the header so error() messages appear near the top of the content. The
    // live region makes screen readers read new text aloud.
    message = text("", 14, ROSE, false); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); message.setVisibility(View.GONE); content.addView(message);
    // The navigation bar is appended after the scroll view, so it sits pinned below the weighted
    // scroll area.
    if (showNavigation) addNavigation(); setContentView(root);
  }

  /**
   * Builds the bottom tab bar from the current admin flag and tab. The tab set is fixed at build
   * time, so each base() call rebuilds it.
   */
  void addNavigation() {
    View divider = new View(this); divider.setBackgroundColor(BORDER); root.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
    navigation = new LinearLayout(this); navigation.setBackgroundColor(0xff161419); navigation.setPadding(dp(8), dp(6), dp(8), dp(7));
    // Managers get the extra member-list tab; the item string is also the IconView kind and the
    // value passed to show().
    String[] items = admin ? new String[]{"KTA","Anggota","BARET","Akun"} : new String[]{"KTA","BARET","Akun"};
    for (String item : items) {
      boolean active = item.equals(tab); int color = active ? ROSE : DIM;
      LinearLayout link = vertical(); link.setGravity(Gravity.CENTER); link.setPadding(dp(2), dp(5), dp(2), dp(3)); link.setMinimumHeight(dp(66)); link.setBackground(shape(active ? 0xff3d1922 : Color.TRANSPARENT, 17));
      link.addView(new IconView(item, color), new LinearLayout.LayoutParams(dp(24), dp(24)));
      TextView label = text(item, 12, color, active); label.setGravity(Gravity.CENTER); label.setMaxLines(1); label.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP); link.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
      link.setContentDescription(item + (active ? ", dipilih" : "")); link.setSelected(active); link.setFocusable(true); link.setOnClickListener(v -> { if (!busy) show(item); });
      // The label gets the same guarded handler as its container, so a tap on the text opens the
      // tab too.
      label.setOnClickListener(v -> { if (!busy) show(item); });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.setMargins(dp(3), 0, dp(3), 0); navigation.addView(link, params);
    }
    root.addView(navigation);
  }

  /**
   * Adds a rounded, bordered card straight into content and returns it for the caller to fill; the
   * caller's own order of panel() calls sets the on-screen order.
   */
  LinearLayout panel(int color) { LinearLayout layout = vertical(); layout.setPadding(dp(18), dp(16), dp(18), dp(16)); layout.setBackground(outlined(color, 22, BORDER)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.setMargins(0, dp(12), 0, dp(10)); content.addView(layout, params); return layout; }
  /**
   * The click handler ignores taps while a request is busy, so a double tap cannot send the same
   * request twice.
   */
  Button button(LinearLayout parent, String label, boolean primary, Runnable action) { Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(16); button.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); button.setMinHeight(dp(56)); button.setPadding(dp(14), dp(13), dp(14), dp(13)); button.setTextColor(WHITE); button.setBackground(primary ? gradient(RED, 0xffb00d23, 18) : outlined(SURFACE, 18, BORDER)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.setMargins(0, dp(7), 0, dp(7)); parent.addView(button, params); button.setOnClickListener(v -> { if (!busy) action.run(); }); return button; }
  void link(LinearLayout parent, String label, Runnable action) { TextView view = text(label, 14, ROSE, true); view.setGravity(Gravity.CENTER); view.setPadding(dp(8), dp(14), dp(8), dp(14)); view.setMinimumHeight(dp(48)); view.setFocusable(true); view.setOnClickListener(v -> { if (!busy) action.run(); }); parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
  /**
   * The label is linked to the field through labelFor for accessibility. Saving is off so the
   * system does not restore the typed text, and autofill is off. The LengthFilter caps input at
   * max characters.
   */
  EditText field(String label, int inputType, int max) { TextView text = text(label, 13, DIM, true); content.addView(text); EditText edit = new EditText(this); edit.setId(View.generateViewId()); text.setLabelFor(edit.getId()); edit.setContentDescription(label); edit.setTextSize(19); edit.setTextColor(WHITE); edit.setHintTextColor(DIM); edit.setSingleLine(true); edit.setInputType(inputType); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); edit.setPadding(dp(16), dp(17), dp(16), dp(17)); edit.setMinHeight(dp(60)); edit.setBackground(outlined(SURFACE, 16, BORDER)); edit.setSaveEnabled(false); edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); content.addView(edit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return edit; }
  /**
   * Builds an object from alternating key, value arguments. An unpaired trailing key throws an
   * index exception that the catch swallows, so only the complete pairs before it are kept.
   */
  JSONObject json(String... values) { JSONObject result = new JSONObject(); try { for (int i = 0; i < values.length; i += 2) result.put(values[i], values[i + 1]); } catch (Exception ignored) {} return result; }
  /**
   * Success callback for call(); it may throw, and call() turns any thrown error into a generic
   * on-screen message.
   */
  interface Done { void accept(JSONObject value) throws Exception; }
  /**
   * Form with no recovery action, so a failure only shows the error message.
   */
  void call(String path, JSONObject body, Done done) { call(path, body, done, null); }
  // Results are dropped when the screen was rebuilt meanwhile; an expired session on a GET (no body) returns to login.
  void call(String path, JSONObject body, Done done, Runnable recovery) { busy = true; progress.setVisibility(View.VISIBLE); message.setVisibility(View.GONE); final int attempt = generation; View focused = getCurrentFocus(); if (focused != null) ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0); io.execute(() -> { try { JSONObject data = api.request(path, body); runOnUiThread(() -> { busy = false; if (isFinishing() || attempt != generation) return; progress.setVisibility(View.INVISIBLE); try { done.accept(data); } catch (Exception error) { error("Data belum dapat ditampilkan. Coba lagi."); } }); } catch (Exception failure) { runOnUiThread(() -> { busy = false; if (isFinishing() || attempt != generation) return; progress.setVisibility(View.INVISIBLE); if (failure instanceof MemberApi.Failure && ((MemberApi.Failure)failure).status == 401 && loggedIn && body == null) { loggedIn = false; member = null; api.clear(); login(admin); error("Sesi berakhir. Silakan masuk kembali."); return; } if (recovery != null) recovery.run(); error(failure instanceof MemberApi.Failure ? failure.getMessage() : "Belum terhubung. Periksa internet Anda, lalu coba lagi.");
    }); }
  }); }
  /**
   * Scrolling is posted so it runs after layout has given the message a size;
   * requestRectangleOnScreen then makes the enclosing ScrollView bring it into view.
   */
  void error(String value) { message.setText(value); message.setVisibility(View.VISIBLE); message.announceForAccessibility(value); message.post(() -> message.requestRectangleOnScreen(new Rect(0, 0, message.getWidth(), message.getHeight()), false)); }

  /**
   * Resets all sign-in state, including loggedIn, so show() will send any later navigation back to
   * this screen.
   */
  void welcome() { clearPin(); activationCode=""; newPin=""; phone=""; loggedIn = false; base("Selamat datang", "", false); TextView brand = text("SATU SEMANGAT · SATU IDENTITAS", 10, ROSE, true); brand.setLetterSpacing(.12f); content.addView(brand); content.addView(text("Bersama.\nJadi tangguh.", 32, WHITE, true)); content.addView(text("Masuk untuk melihat kartu dan ruang relawan Anda.", 15, DIM, false)); gap(content, 12); content.addView(text("Masuk sebagai", 14, DIM, true));
    // A WalletCardView with null data draws its placeholder variant (no name, no QR), used here as
    // an illustration.
    roleTile("Masuk sebagai anggota", "Lihat dan cetak kartu anggota Anda", "KTA", true, () -> login(false)); roleTile("Masuk sebagai pengurus", "Kelola anggota dan kartu Anda", "Anggota", false, () -> login(true)); link(content, "Belum terdaftar? Daftar anggota", () -> external("#gabung")); gap(content, 12); WalletCardView preview = new WalletCardView(null); preview.setContentDescription("Ilustrasi kartu anggota BARET"); content.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, dp(170))); TextView footer = text("BARISAN RELAWAN TANGGUH", 10, DIM, true); footer.setGravity(Gravity.CENTER); footer.setLetterSpacing(.13f); content.addView(footer); }
  /**
   * The row and its heading share one guarded listener, and the row's content description joins
   * title and subtitle so it is read as a single control.
   */
  void roleTile(String title, String subtitle, String icon, boolean primary, Runnable action) { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(16), dp(16), dp(14), dp(16)); row.setBackground(primary ? gradient(RED, 0xffa40c22, 22) : outlined(SURFACE, 22, BORDER)); FrameLayout badge = new FrameLayout(this); badge.setBackground(shape(primary ? Color.argb(35,255,255,255) : 0xff30242c,15)); badge.addView(new IconView(icon,WHITE), new FrameLayout.LayoutParams(dp(24),dp(24),Gravity.CENTER)); row.addView(badge,new LinearLayout.LayoutParams(dp(46),dp(46))); LinearLayout copy=vertical(); copy.setPadding(dp(13),0,dp(8),0); TextView heading=text(title,17,WHITE,true); copy.addView(heading); copy.addView(text(subtitle,12,primary?0xffffe0e4:DIM,false)); row.addView(copy,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); row.addView(new IconView("next",WHITE),new LinearLayout.LayoutParams(dp(18),dp(18))); View.OnClickListener go=v -> {if(!busy)action.run();}; row.setOnClickListener(go); heading.setOnClickListener(go); row.setFocusable(true); row.setContentDescription(title+". "+subtitle); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); params.setMargins(0,dp(6),0,dp(6)); content.addView(row,params); }

  /**
   * The phone is checked on its digits only: "0812 3456 7890" becomes 081234567890, a leading 0
   * followed by 11 digits, inside the 8 to 13 range, so it passes. A number starting with 62 or 8
   * is also accepted. The stored phone keeps the trimmed text as typed, spaces included. The
   * keyboard's Next action runs the same check, and Lupa PIN carries the current input over to the
   * recovery screen.
   */
  void login(boolean managementAccess) { admin=managementAccess; clearPin(); activationCode=""; newPin=""; base("Nomor WhatsApp", "Masuk sebagai " + (managementAccess ? "pengurus" : "anggota") + ". Gunakan nomor yang terdaftar di BARET.", false); step("01","NOMOR WHATSAPP"); gap(content,18); EditText phoneInput=field("Nomor WhatsApp",InputType.TYPE_CLASS_PHONE,24); phoneInput.setText(phone); phoneInput.setHint("Contoh: 0812 3456 7890"); phoneInput.setImeOptions(EditorInfo.IME_ACTION_NEXT); gap(content,14); content.addView(text("Nomor ini digunakan untuk mengenali akun Anda.",14,DIM,false)); Runnable next=()->{String value=phoneInput.getText().toString().trim(); String digits=value.replaceAll("[^0-9]", ""); if(!digits.matches("(?:0|62|8)[0-9]{8,13}")){error("Periksa nomor WhatsApp Anda. Contoh: 081234567890.");phoneInput.requestFocus();return;} phone=value; pinScreen("login");}; button(content,"Lanjutkan",true,next); phoneInput.setOnEditorActionListener((view,id,event)->{if(id==EditorInfo.IME_ACTION_NEXT&&!busy){next.run();return true;}return false;}); gap(content,10); securityNote(managementAccess ? "Akses pengurus hanya tersedia untuk nomor yang sudah dihubungkan oleh pengelola." : "Gunakan PIN yang dibuat saat mendaftar di website. Pengurus tidak perlu mengetahui PIN Anda."); link(content,"Lupa PIN",()->{phone=phoneInput.getText().toString().trim();activate();}); }
  /**
   * Draws a numbered step badge with a spaced caption above a form.
   */
  void step(String number,String label){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);TextView step=text(number,12,ROSE,true);step.setGravity(Gravity.CENTER);step.setPadding(dp(10),dp(8),dp(10),dp(8));step.setBackground(shape(0xff3e1923,10));row.addView(step);TextView caption=text(label,10,DIM,true);caption.setLetterSpacing(.12f);caption.setPadding(dp(10),0,0,0);row.addView(caption);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);params.setMargins(0,dp(22),0,dp(4));content.addView(row,params);}
  /**
   * Places a lock icon beside a note; the note takes the remaining width through weight 1.
   */
  void securityNote(String value){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.TOP);row.addView(new IconView("lock",ROSE),new LinearLayout.LayoutParams(dp(18),dp(22)));TextView note=text(value,13,DIM,false);note.setPadding(dp(10),0,0,0);row.addView(note,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));content.addView(row);}

  /**
   * One keypad screen serves all three modes, with only the title, subtitle and links changing.
   * The dot row is hidden from accessibility and pinCount's live region announces progress
   * instead. An invisible blank key keeps 0 centred in the bottom row. In login mode the links
   * lead to recovery or a new phone number; in the other modes the only link abandons recovery.
   */
  void pinScreen(String mode){pinMode=mode;clearPin();base(mode.equals("login")?"Masukkan PIN":(mode.equals("create")?"Buat PIN Anda":"Ulangi PIN Anda"),mode.equals("login")?"Masukkan 6 angka untuk membuka akun Anda.":(mode.equals("create")?"Pilih 6 angka yang mudah Anda ingat. Jaga tetap rahasia.":"Masukkan sekali lagi agar PIN tidak keliru."),false);gap(content,8);TextView identity=text(phone+"  ·  "+(admin?"Pengurus":"Anggota"),14,DIM,false);identity.setGravity(Gravity.CENTER);content.addView(identity);LinearLayout dots=new LinearLayout(this);dots.setGravity(Gravity.CENTER);dots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);pinDots=new TextView[6];for(int i=0;i<6;i++){TextView dot=text("",20,WHITE,true);dot.setGravity(Gravity.CENTER);dot.setPadding(0,0,0,0);dot.setBackground(outlined(SURFACE,13,BORDER));pinDots[i]=dot;LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(51),1);params.setMargins(dp(4),dp(10),dp(4),dp(6));dots.addView(dot,params);}content.addView(dots);pinCount=text("0 dari 6 angka terisi",12,DIM,false);pinCount.setGravity(Gravity.CENTER);pinCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);content.addView(pinCount);gap(content,10);String[][] rows={{"1","2","3"},{"4","5","6"},{"7","8","9"},{"","0","⌫"}};for(String[] row:rows){LinearLayout line=new LinearLayout(this);for(String key:row){Button button=new Button(this);button.setText(key);button.setAllCaps(false);button.setTextSize(27);button.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));button.setTextColor(WHITE);button.setPadding(0,dp(8),0,dp(8));button.setMinHeight(dp(62));button.setMinWidth(0);button.setMinimumWidth(0);button.setBackground(key.isEmpty()?shape(Color.TRANSPARENT,16):outlined(0xff18161c,16,0xff252128));button.setContentDescription(key.equals("⌫")?"Hapus angka terakhir":(key.isEmpty()?"":key));if(key.isEmpty())button.setVisibility(View.INVISIBLE);else button.setOnClickListener(v->{if(key.equals("⌫"))erasePin();else pressPinDigit(key.charAt(0));});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);params.setMargins(dp(4),dp(4),dp(4),dp(4));line.addView(button,params);}content.addView(line);}if(mode.equals("login")){link(content,"Lupa PIN",this::activate);link(content,"Ganti nomor WhatsApp",()->login(admin));}else link(content,"Batalkan pemulihan",()->login(admin));}

  /**
   * Ignores the key while busy, for a non-digit, or once six digits are entered. The sixth digit
   * triggers completePin immediately, with no confirm button.
   */
  void pressPinDigit(char digit){if(busy||digit<'0'||digit>'9'||pinValue.length()>=6)return;pinValue+=digit;updatePin();if(pinValue.length()==6)completePin();}
  /**
   * Removes the last digit; it does nothing while busy or on an empty entry.
   */
  void erasePin(){if(busy||pinValue.isEmpty())return;pinValue=pinValue.substring(0,pinValue.length()-1);updatePin();}
  /**
   * Nulls the dot references so updatePin does nothing until pinScreen builds new ones, since the
   * old views belong to a discarded screen.
   */
  void clearPin(){pinValue="";pinDots=null;pinCount=null;}
  /**
   * Clears the entry but keeps the current dots; it is used as the failure recovery so a wrong PIN
   * can be retried on the same screen.
   */
  void resetPin(){pinValue="";updatePin();}
  /**
   * Filled dots get a red border and tinted fill, and the counter text is updated for the live
   * region.
   */
  void updatePin(){if(pinDots==null)return;for(int i=0;i<6;i++){boolean present=i<pinValue.length();pinDots[i].setText(present?"●":"");pinDots[i].setBackground(outlined(present?0xff421a25:SURFACE,13,present?RED:BORDER));}pinCount.setText(pinValue.length()+" dari 6 angka terisi");}
  /**
   * In create mode the PIN is kept in newPin and the confirm screen opens. In confirm mode a
   * mismatch clears the entry; a match posts phone, code and both PINs, and on success goes back
   * to the login keypad. error() runs after pinScreen because base() replaced the message view. In
   * login mode the endpoint depends on admin. The response supplies the CSRF token, an optional
   * member object and, for managers, the user's email before the card tab opens.
   */
  void completePin(){if(pinMode.equals("create")){newPin=pinValue;pinScreen("confirm");return;}if(pinMode.equals("confirm")){if(!newPin.equals(pinValue)){resetPin();error("PIN belum sama. Masukkan kembali PIN yang baru Anda buat.");return;}call("/api/app/member/activate",json("phone",phone,"code",activationCode,"pin",newPin,"pinConfirm",pinValue),response->{activationCode="";newPin="";pinScreen("login");error("PIN berhasil dibuat. Masukkan PIN untuk melanjutkan.");},this::resetPin);return;}call(admin?"/api/app/management/login":"/api/app/member/login",json("phone",phone,"pin",pinValue),response->{clearPin();api.csrf=response.getString("csrfToken");loggedIn=true;member=response.optJSONObject("member");adminEmail=admin?response.getJSONObject("user").optString("email"):"";show("KTA");},this::resetPin);}
  /**
   * The code is checked after removing whitespace and hyphens: four groups of four hex characters
   * reduce to 16 and pass. Failures only show a message, and nothing is stored until both checks
   * pass.
   */
  void activate(){clearPin();newPin="";base("Lupa PIN", "Hubungi pengurus BARET untuk memeriksa identitas Anda dan mendapatkan kode pemulihan. PIN baru dibuat sendiri di sini.", false);EditText phoneInput=field("Nomor WhatsApp",InputType.TYPE_CLASS_PHONE,24);phoneInput.setText(phone);gap(content,12);EditText code=field("Kode pemulihan dari pengurus",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,32);code.setHint("16 karakter kode pemulihan");gap(content,10);securityNote("Kode berlaku 30 menit dan hanya sekali pakai. Setelah ini, Anda akan membuat PIN 6 angka.");button(content,"Buat PIN baru",true,()->{String digits=phoneInput.getText().toString().replaceAll("[^0-9]",""),value=code.getText().toString().replaceAll("[\\s-]","");if(!digits.matches("(?:0|62|8)[0-9]{8,13}")){error("Periksa nomor WhatsApp Anda.");return;}if(!value.matches("[a-fA-F0-9]{16}")){error("Masukkan kode pemulihan 16 karakter dari pengurus.");return;}phone=phoneInput.getText().toString().trim();activationCode=value;pinScreen("create");});link(content,"Sudah punya PIN? Masuk",()->login(admin));}
  /**
   * Signed-out callers go back to welcome. "Tentang" and "Beranda" are aliases for the about and
   * card tabs, and any unknown value falls back to the card tab.
   */
  void show(String value){if(!loggedIn){welcome();return;}if(value.equals("Tentang"))value="BARET";else if(value.equals("Beranda"))value="KTA";tab=value;switch(value){case "Anggota":if(admin)members();else myCard();break;case "BARET":about();break;case "Akun":account();break;default:tab="KTA";myCard();}}
  void home(){show("KTA");}
  /**
   * Maps the status field to a label: "active", "pending", and anything else, including null data
   * or a missing field, reads as inactive.
   */
  String status(JSONObject data){String value=data==null?"":data.optString("status");return value.equals("active")?"Anggota aktif":value.equals("pending")?"Menunggu persetujuan":"Keanggotaan nonaktif";}
  /**
   * The card height follows width times 0.66, clamped between 218 and 292dp. For a 1080px screen
   * at density 3 this gives (1080-132)*0.66≈626px, raised to the 654px minimum. The QR image is
   * fetched separately on the executor with its own generation check, and without setting busy. If
   * the fetch fails or the bytes do not decode, qr stays null and the card keeps its loading
   * placeholder.
   */
  void cardSummary(JSONObject card){gap(content,18);WalletCardView preview=new WalletCardView(card);preview.setContentDescription("Kartu anggota "+card.optString("name")+", "+card.optString("number")+", "+status(card)+". Ketuk untuk membuka kartu lengkap.");preview.setFocusable(true);preview.setOnClickListener(v->openCard(card,""));int ratio=Math.round((getResources().getDisplayMetrics().widthPixels-dp(44))*0.66f);content.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,Math.max(dp(218),Math.min(dp(292),ratio))));int attempt=generation;io.execute(()->{try{byte[] png=api.exchange("/api/qr-png/"+card.optString("token"),null);Bitmap qr=BitmapFactory.decodeByteArray(png,0,png.length);runOnUiThread(()->{if(attempt!=generation||isFinishing())return;preview.qr=qr;preview.invalidate();});}catch(Exception ignored){}});TextView name=text(card.optString("name"),21,WHITE,true);name.setPadding(0,dp(17),0,dp(3));content.addView(name);content.addView(text(card.optString("city")+", "+card.optString("province"),14,DIM,false));LinearLayout quick=new LinearLayout(this);quickAction(quick,"Simpan KTA","save",()->openCard(card,"save"));quickAction(quick,"Cetak KTA","print",()->openCard(card,"print"));content.addView(quick);link(content,"Lihat kartu lengkap",()->openCard(card,""));}
  /**
   * Passes the card token and an action of "", "save" or "print" to CardActivity; the call is
   * skipped while busy or without a card.
   */
  void openCard(JSONObject card,String mode){if(busy||card==null)return;startActivity(new Intent(this,CardActivity.class).putExtra("token",card.optString("token")).putExtra("action",mode));}
  /**
   * Adds an equal-width tile to a horizontal row, with icon and caption both wired to the same
   * guarded action.
   */
  void quickAction(LinearLayout parent,String label,String icon,Runnable action){LinearLayout item=vertical();item.setPadding(dp(8),dp(14),dp(8),dp(10));item.setGravity(Gravity.CENTER);item.setBackground(outlined(SURFACE,20,BORDER));item.addView(new IconView(icon,ROSE),new LinearLayout.LayoutParams(dp(24),dp(24)));TextView caption=text(label,14,WHITE,true);caption.setGravity(Gravity.CENTER);item.addView(caption);item.setMinimumHeight(dp(92));item.setContentDescription(label);item.setFocusable(true);item.setOnClickListener(v->{if(!busy)action.run();});caption.setOnClickListener(v->{if(!busy)action.run();});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);params.setMargins(dp(4),dp(14),dp(4),dp(2));parent.addView(item,params);}

  /**
   * Managers and members read their card from different endpoints. The response also refreshes the
   * member field that account() shows. With no linked card, the screen shows an explanation and a
   * reload button instead.
   */
  void myCard(){base("Kartu anggota","Identitas Anda. Semangat kita bersama.",true);call(admin?"/api/app/management/my-card":"/api/app/member/me",null,data->{JSONObject card=data.optJSONObject("member");member=card;if(card==null){LinearLayout block=panel(SURFACE);block.addView(text("KTA belum terhubung",21,WHITE,true));block.addView(text("Hubungi pengelola untuk menghubungkan akun pengurus dengan data anggota Anda melalui dashboard website.",15,DIM,false));button(content,"Muat ulang kartu",true,this::myCard);return;}cardSummary(card);LinearLayout note=panel(SURFACE);note.addView(text(status(card),15,ROSE,true));note.addView(text("QR pada kartu menunjukkan status terbaru keanggotaan Anda.",13,DIM,false));});}
  /**
   * The typed search survives rebuilds through the search field, and pressing Cari resets the list
   * to page 1. The next-page button assumes 20 rows per page: with 45 results, page 2 shows it
   * because 40 < 45, and page 3 does not because 60 ≥ 45.
   */
  void members(){if(!admin){show("KTA");return;}base("Data anggota","Temukan relawan. Bantu mereka terhubung.",true);gap(content,12);EditText field=field("Cari anggota",InputType.TYPE_CLASS_TEXT,100);field.setHint("Nama, WhatsApp, atau wilayah");field.setText(search);button(content,"Cari",true,()->{search=field.getText().toString();page=1;members();});String encoded="";try{encoded=URLEncoder.encode(search, "UTF-8");}catch(Exception ignored){}call("/api/admin/members?search="+encoded+"&page="+page,null,data->{JSONArray rows=data.getJSONArray("members");int total=data.getInt("total");content.addView(text(total+" anggota ditemukan",14,DIM,false));if(rows.length()==0){LinearLayout empty=panel(SURFACE);empty.addView(text("Belum ada hasil",21,WHITE,true));empty.addView(text("Periksa ejaan atau coba nomor WhatsApp anggota.",15,DIM,false));}for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i);LinearLayout item=panel(SURFACE);item.addView(text(row.optString("name"),19,WHITE,true));item.addView(text(row.optString("number"),13,ROSE,true));item.addView(text(row.optString("city")+" · "+status(row),13,DIM,false));button(item,"Lihat detail",false,()->detail(row));}content.addView(text("Halaman "+page,13,DIM,false));if(page>1)button(content,"Halaman sebelumnya",false,()->{page--;members();});if(page*20<total)button(content,"Halaman berikutnya",true,()->{page++;members();});});}
  /**
   * Recovery needs a confirming dialog before the POST. Because its body is not null, a 401 here
   * shows the error instead of returning to login. The returned code is shown selectable in a
   * second dialog.
   */
  void detail(JSONObject row){if(!admin){show("KTA");return;}base("Detail anggota","Data ini hanya untuk pengurus yang berwenang.",true);cardSummary(row);LinearLayout info=panel(SURFACE);info.addView(text("WhatsApp",12,DIM,true));info.addView(text(row.optString("phone"),18,WHITE,true));gap(info,8);info.addView(text("Alamat",12,DIM,true));info.addView(text(row.optString("address")+"\n"+row.optString("district"),15,WHITE,false));button(content,"Bantu pemulihan PIN",false,()->new AlertDialog.Builder(this).setTitle("Sudah periksa identitas?").setMessage("Pastikan yang meminta adalah "+row.optString("name")+". PIN lama dan sesi masuknya akan dinonaktifkan. Berikan kode hanya kepada anggota tersebut.").setNegativeButton("Batal",null).setPositiveButton("Sudah, buat kode",(d,w)->{JSONObject request=new JSONObject();try{request.put("identityVerified",true);}catch(Exception ignored){}call("/api/app/management/members/"+row.optInt("id")+"/activation",request,data->{TextView code=text(data.getString("code"),24,WHITE,true);code.setTextIsSelectable(true);code.setPadding(dp(24),dp(16),dp(24),dp(16));new AlertDialog.Builder(this).setTitle("Kode pemulihan · 30 menit").setMessage("Anggota membuka Lupa PIN, lalu memasukkan kode ini dan membuat PIN 6 angka. Jangan kirim kode ke grup.").setView(code).setPositiveButton("Selesai",null).show();});}).show());link(content,"Kembali ke data anggota",this::members);}
  /**
   * The static hero appears at once, and the site text is appended below it when /api/site
   * answers. Missions are numbered from 1, and the contact and logo sections are skipped when
   * their fields are absent.
   */
  void about(){if(!loggedIn){welcome();return;}tab="BARET";base("Tentang BARET","Barisan Relawan Tangguh",true);LinearLayout hero=panel(SURFACE);hero.setBackground(gradient(0xff591625,0xff201720,22));hero.addView(text("BERSAMA MENGABDI",11,ROSE,true));hero.addView(text("Barisan kokoh,\ntangguh berjuang.",28,WHITE,true));call("/api/site",null,data->{content.addView(text(data.optString("about"),16,WHITE,false));LinearLayout vision=panel(SURFACE);vision.addView(text("Visi BARET",22,WHITE,true));vision.addView(text(data.optString("vision"),16,DIM,false));content.addView(text("Misi",23,WHITE,true));JSONArray missions=data.optJSONArray("missions");if(missions!=null)for(int i=0;i<missions.length();i++)content.addView(text((i+1)+". "+missions.optString(i),16,DIM,false));JSONObject contact=data.optJSONObject("contact");if(contact!=null){LinearLayout office=panel(SURFACE);office.addView(text("Sekretariat",20,WHITE,true));office.addView(text(contact.optString("address")+"\n"+contact.optString("email"),15,DIM,false));}String philosophy=data.optString("logoPhilosophy");if(!philosophy.isEmpty()){LinearLayout collapsible=panel(SURFACE);TextView detail=text(philosophy,15,DIM,false);detail.setVisibility(View.GONE);button(collapsible,"Makna logo BARET  +",false,()->detail.setVisibility(detail.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));collapsible.addView(detail);}button(content,"Kunjungi website BARET",false,()->external(""));});}
  /**
   * A null member shows a generic manager title. Logout sends an empty body, so a failed logout
   * shows the error and leaves the session signed in; only success clears the API session and
   * returns to welcome.
   */
  void account(){base("Akun saya","Kelola akses Anda dengan tenang.",true);LinearLayout account=panel(SURFACE);account.addView(text(member==null?"Pengurus BARET":member.optString("name"),24,WHITE,true));account.addView(text(admin?"Akses pengurus":"Akses anggota",14,ROSE,true));account.addView(text(phone,16,DIM,false));LinearLayout privacy=panel(SURFACE);privacy.addView(text("PIN hanya untuk Anda",18,WHITE,true));privacy.addView(text("Jangan bagikan PIN kepada siapa pun. Jika lupa, pengurus dapat membantu membuat kode pemulihan setelah memeriksa identitas Anda.",15,DIM,false));button(content,"Keluar dari akun",true,()->new AlertDialog.Builder(this).setTitle("Keluar dari akun?").setMessage("Anda dapat masuk kembali dengan nomor WhatsApp dan PIN Anda.").setNegativeButton("Batal",null).setPositiveButton("Keluar",(d,w)->call(admin?"/api/admin/logout":"/api/app/member/logout",new JSONObject(),data->{api.clear();loggedIn=false;member=null;adminEmail="";welcome();})).show());content.addView(text("BARET 1.2.2\nPIN tidak disimpan di perangkat. Masuk kembali setelah aplikasi ditutup oleh sistem.",12,DIM,false));}
  /**
   * Opens a page of the public website in a browser; a device with no app to handle it gets a
   * message instead of a crash.
   */
  void external(String path){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://volunteers.example/"+path)));}catch(Exception error){error("Browser belum tersedia di perangkat ini.");}}
  /**
   * Signed in, back from the card tab exits, and from anywhere else returns to the card tab.
   * Signed out, the welcome screen exits, the phone screen goes to welcome, and the PIN and
   * recovery screens go back to phone entry. Back does nothing while a request runs.
   */
  void back(){if(busy)return;if(loggedIn){if(tab.equals("KTA")&&!screen.equals("Detail anggota"))finish();else show("KTA");return;}if(screen.equals("Selamat datang")){finish();return;}if(screen.equals("Nomor WhatsApp")){welcome();return;}login(admin);}
  @Override public void onBackPressed(){back();}
  /**
   * Bumping generation makes pending request and QR callbacks drop their results. Then the
   * in-memory PIN and code are blanked and the executor is shut down.
   */
  @Override protected void onDestroy(){generation++;clearPin();newPin="";activationCode="";io.shutdown();super.onDestroy();}

  /**
   * Draws stroke-only line icons on a 24×24 grid scaled to the view's size, so a 48px view scales
   * by 2. The kind string picks the shape, and any kind not matched, such as "lock", falls to the
   * last branch. Icons are hidden from accessibility because their parent controls carry the
   * descriptions. path() joins x,y pairs into a polyline.
   */
  class IconView extends View { final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); final String kind; final int color; IconView(String kind,int color){super(MembershipActivity.this);this.kind=kind;this.color=color;setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);} @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(getWidth()/24f,getHeight()/24f);paint.setColor(color);paint.setStrokeWidth(1.65f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStyle(Paint.Style.STROKE);if(kind.equals("KTA")){canvas.drawRoundRect(2,4,22,20,3,3,paint);canvas.drawCircle(8,10,2,paint);canvas.drawLine(5,16,11,16,paint);canvas.drawLine(15,9,19,9,paint);canvas.drawLine(15,13,19,13,paint);}else if(kind.equals("Anggota")){canvas.drawCircle(9,7,3,paint);canvas.drawArc(2,12,16,26,180,180,false,paint);canvas.drawArc(13,4,20,11,-80,160,false,paint);canvas.drawArc(13,13,23,24,-90,90,false,paint);}else if(kind.equals("Akun")){canvas.drawCircle(12,7,4,paint);canvas.drawArc(3,13,21,30,180,180,false,paint);}else if(kind.equals("BARET")){canvas.drawRoundRect(4,3,20,21,2,2,paint);canvas.drawLine(8,8,16,8,paint);canvas.drawLine(8,12,16,12,paint);canvas.drawLine(8,16,13,16,paint);}else if(kind.equals("back")||kind.equals("next")){float ends=kind.equals("back")?15:9,tip=kind.equals("back")?8:16;canvas.drawLine(ends,5,tip,12,paint);canvas.drawLine(tip,12,ends,19,paint);}else if(kind.equals("save")){canvas.drawLine(12,2,12,15,paint);canvas.drawLine(7,11,12,16,paint);canvas.drawLine(12,16,17,11,paint);canvas.drawPath(path(3,16,3,21,21,21,21,16),paint);}else if(kind.equals("print")){canvas.drawRoundRect(2,8,22,18,2,2,paint);canvas.drawRect(6,2,18,8,paint);canvas.drawRect(6,14,18,22,paint);canvas.drawPoint(18,11,paint);}else{canvas.drawRoundRect(5,10,19,22,2,2,paint);canvas.drawArc(8,2,16,15,180,180,false,paint);canvas.drawPoint(12,16,paint);}canvas.restore();}Path path(float...v){Path result=new Path();result.moveTo(v[0],v[1]);for(int i=2;i<v.length;i+=2)result.lineTo(v[i],v[i+1]);return result;}}
  /**
   * Renders the membership card on a 360×236 design grid, scaled separately on each axis to the
   * view's size, so the 0.66 height ratio in cardSummary keeps it close to undistorted. Null data
   * draws a placeholder card; otherwise it draws the name, number, city, status and a white QR box
   * that shows the loaded bitmap or a loading label. The name is split greedily into two lines of
   * at most 24 characters. For words of 10, 9 and 8 characters, the first two fill line one (20
   * characters) and the third starts line two; once line two has begun, every later word goes
   * there. fit() cuts a 30-character line to 24 characters plus an ellipsis, and the number moves
   * down when a second line exists.
   */
  class WalletCardView extends View { final JSONObject data; Bitmap qr; final Bitmap logo; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); WalletCardView(JSONObject data){super(MembershipActivity.this);this.data=data;logo=BitmapFactory.decodeResource(getResources(),R.drawable.baret_logo);} void drawText(Canvas canvas,String value,float x,float y,float size,int color,boolean bold){paint.setShader(null);paint.setColor(color);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));paint.setTextSize(size);paint.setStyle(Paint.Style.FILL);canvas.drawText(value,x,y,paint);} String fit(String value,int max){return value.length()>max?value.substring(0,max-1)+"…":value;} @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float W=getWidth(),H=getHeight();canvas.save();canvas.scale(W/360f,H/236f);Path clip=new Path();clip.addRoundRect(new RectF(0,0,360,236),24,24,Path.Direction.CW);canvas.clipPath(clip);paint.setStyle(Paint.Style.FILL);paint.setShader(new LinearGradient(0,0,360,236,new int[]{0xffe11a31,0xff9d0c24,0xff3d0f1d},null,Shader.TileMode.CLAMP));canvas.drawRoundRect(0,0,360,236,24,24,paint);paint.setShader(null);paint.setColor(Color.argb(21,255,255,255));canvas.drawCircle(340,-18,160,paint);paint.setColor(Color.argb(16,255,255,255));canvas.drawCircle(371,280,169,paint);paint.setColor(Color.argb(24,255,255,255));canvas.drawRoundRect(1,1,359,235,24,24,paint);paint.setColor(Color.argb(14,0,0,0));canvas.drawRoundRect(2,2,358,234,23,23,paint);paint.setAlpha(255);canvas.drawBitmap(logo,null,new RectF(23,20,64,66),paint);drawText(canvas,"BARET",75,41,22,0xffffffff,true);drawText(canvas,"BARISAN RELAWAN TANGGUH",75,57,7.5f,0xffffdbe1,true);drawText(canvas,"KARTU ANGGOTA",24,95,9,0xffffd1da,true);String name=data==null?"IDENTITAS RELAWAN TANGGUH":data.optString("name").toUpperCase(Locale.ROOT);String[] words=name.split(" ");String first="", second="";for(String word:words){if(second.isEmpty()&&(first+" "+word).trim().length()<=24)first=(first+" "+word).trim();else second=(second+" "+word).trim();}drawText(canvas,fit(first,25),24,122,17,0xffffffff,true);if(!second.isEmpty())drawText(canvas,fit(second,25),24,143,17,0xffffffff,true);drawText(canvas,data==null?"••••  ••••  ••••  ••••":data.optString("number"),24,second.isEmpty()?146:164,12,0xffffe1e7,false);drawText(canvas,data==null?"BERSAMA MENGABDI":fit(data.optString("city"),28),24,197,10,0xffffe2e8,true);drawText(canvas,data==null?"UNTUK INDONESIA":MembershipActivity.this.status(data).toUpperCase(Locale.ROOT),24,214,8,0xffffc3ce,true);if(data!=null){paint.setColor(0xffffffff);canvas.drawRoundRect(266,145,339,218,10,10,paint);if(qr!=null)canvas.drawBitmap(qr,null,new RectF(272,151,333,212),paint);else{drawText(canvas,"QR",289,178,17,INK,true);drawText(canvas,"MEMUAT",276,196,8,MUTED,false);}}else{paint.setColor(Color.argb(46,255,255,255));canvas.drawRoundRect(285,172,337,211,8,8,paint);paint.setColor(Color.argb(105,255,255,255));canvas.drawRoundRect(298,182,324,201,4,4,paint);}canvas.restore();}}
}
