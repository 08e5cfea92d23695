package com.zenretra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenretra.util.Prefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: run the main looper while background work goes on, read what a screen shows. */
public final class Ui {

    /** Runs the main looper (and its clock) until cond holds; fails after ms of real time. */
    public static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /** Runs what is due on the main looper (dialog clicks, posted layouts). */
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The first view under v that shows exactly this text. */
    public static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = withText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** All text of the visible views under v, one view a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Prefs keeps one instance per process; Robolectric keeps statics between tests, so start each test on the new app's prefs. */
    public static void freshPrefs() throws Exception {
        java.lang.reflect.Field f = Prefs.class.getDeclaredField("prefs");
        f.setAccessible(true);
        f.set(null, null);
        Prefs.init(RuntimeEnvironment.getApplication());
    }

    public static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
