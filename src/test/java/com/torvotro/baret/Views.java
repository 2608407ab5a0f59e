package com.torvotro.baret;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Finds views by their text or description, taps them and lets background work come back. */
final class Views {
  static View find(View view, String text) { return find(view, text, View.class); }

  /** The first shown view of the type whose text or description is text (any, when text is null). */
  static <T extends View> T find(View view, String text, Class<T> type) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (type.isInstance(view) && (text == null || text.equals(view.getContentDescription() + "")
        || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), text, type);
      if (found != null) return found;
    }
    return null;
  }

  static void tap(View root, String text, ExecutorService io) throws Exception {
    View view = find(root, text);
    assertNotNull(text, view);
    view.performClick();
    settle(io);
  }

  static void settle(ExecutorService io) throws Exception {
    for (int round = 0; round < 4; round++) {
      if (!io.isShutdown()) io.submit(() -> {}).get(20, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
