/*
 * Static access to one private SharedPreferences file holding the app's settings. init must run
 * before any getter or setter, or p() throws IllegalStateException. Threads (1–32) and retry count
 * (1–10) are clamped both when saved and when read; max tasks is clamped to 1–8 only when saved.
 * Setters save with apply(), which updates the in-memory value at once and writes to disk in the
 * background.
 */
package com.zenretra.util;

import android.content.Context;
import android.content.SharedPreferences;

/** 偏好设置（SharedPreferences 封装） */
public final class Prefs {

    private static final String NAME = "jisu_prefs";

    public static final String K_THEME = "theme";
    public static final String K_THREADS = "threads";
    public static final String K_USER_AGENT = "user_agent";
    public static final String K_RETRY = "retry";
    public static final String K_NOTIFY = "notify";
    public static final String K_MAX_TASKS = "max_tasks";
    public static final String K_AUTO_START = "auto_start";
    /**
     * Holds a folder tree URI, kept apart from the plain path stored under K_PATH.
     */
    public static final String K_PATH_URI = "download_path_tree"; // 保存文件夹的树 URI
    public static final String K_PATH = "download_path";

    public static final int MIN_THREADS = 1;
    public static final int MAX_THREADS = 32;
    public static final int DEF_THREADS = 16;

    /**
     * Obtained from the application context in init, so no Activity is held by this static field.
     */
    private static SharedPreferences prefs;

    public static void init(Context ctx) {
        // Calls after the first are ignored.
        if (prefs == null) prefs = ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences p() {
        if (prefs == null) throw new IllegalStateException("Prefs not init");
        return prefs;
    }

    /**
     * Clamping on read also limits stored values; a stored 64 reads back as 32.
     */
    public static int threads() { return clampThreads(p().getInt(K_THREADS, DEF_THREADS)); }
    public static void setThreads(int v) { p().edit().putInt(K_THREADS, clampThreads(v)).apply(); }
    public static int clampThreads(int v) { return Math.max(MIN_THREADS, Math.min(MAX_THREADS, v)); }

    /**
     * The default "blue" is the first key in ThemeHelper.THEME_KEYS.
     */
    public static String theme() { return p().getString(K_THEME, "blue"); }
    public static void setTheme(String v) { p().edit().putString(K_THEME, v).apply(); }

    public static String userAgent() {
        return p().getString(K_USER_AGENT,
                "Mozilla/5.0 (Linux; Android 13) ZenreTra/1.0");
    }
    public static void setUserAgent(String v) { p().edit().putString(K_USER_AGENT, v).apply(); }

    /**
     * The default is 3; 0 is saved and read back as 1.
     */
    public static int retry() { return clampRetry(p().getInt(K_RETRY, 3)); }
    public static void setRetry(int v) { p().edit().putInt(K_RETRY, clampRetry(v)).apply(); }
    private static int clampRetry(int v) { return Math.max(1, Math.min(10, v)); }

    public static boolean notifyEnabled() { return p().getBoolean(K_NOTIFY, true); }
    public static void setNotify(boolean v) { p().edit().putBoolean(K_NOTIFY, v).apply(); }

    /**
     * The read is not clamped; through setMaxTasks, 20 is saved as 8.
     */
    public static int maxTasks() { return p().getInt(K_MAX_TASKS, 3); }
    public static void setMaxTasks(int v) { p().edit().putInt(K_MAX_TASKS, Math.max(1, Math.min(8, v))).apply(); }

    public static boolean autoStart() { return p().getBoolean(K_AUTO_START, true); }
    public static void setAutoStart(boolean v) { p().edit().putBoolean(K_AUTO_START, v).apply(); }

    /** 保存文件夹的树 URI 字符串；空串表示未选择 */
    public static String pathTree() { return p().getString(K_PATH_URI, ""); }
    /**
     * null is saved as "", which pathTree treats as no folder chosen.
     */
    public static void setPathTree(String uri) { p().edit().putString(K_PATH_URI, uri == null ? "" : uri).apply(); }

    /**
     * Always returns a non-null string; empty means no path was set.
     */
    public static String path() { String s = p().getString(K_PATH, ""); return s == null ? "" : s; }
    public static void setPath(String v) { p().edit().putString(K_PATH, v == null ? "" : v).apply(); }
}
