/*
 * Chooses the theme style for the saved theme key and applies it, reads colours from the current
 * theme's attributes, and builds themed backgrounds for cards and progress bars. Each colour
 * helper calls color with its own attribute and falls back to gray. card and progress build new
 * drawables on each call and replace the view's current one.
 */
package com.zenretra.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.zenretra.R;

/** 主题助手 + 通用 UI 着色工具 */
public final class ThemeHelper {

    /** 按 theme pref 取主题资源 id 的顺序表，与 ThemeJisuXxx 样式对应 */
    public static final int[] THEMES = {
            R.style.ThemeJisuBase,
            R.style.ThemeJisuGreen,
            R.style.ThemeJisuOrange,
            R.style.ThemeJisuDark
    };

    /** 主题的偏好键（与 THEMES 同序） */
    public static final String[] THEME_KEYS = {"blue", "green", "orange", "dark"};

    /**
     * Linear search through THEME_KEYS; "dark" gives index 3. An unknown or null key falls back to
     * the first style, because equals is called on the array element.
     */
    public static int themeRes(String key) {
        for (int i = 0; i < THEME_KEYS.length; i++) {
            if (THEME_KEYS[i].equals(key)) return THEMES[i];
        }
        return THEMES[0];
    }

    /** 应用当前主题 */
    public static void apply(Activity a) {
        // Activity.setTheme only affects views inflated later, so this must run before
        // setContentView.
        a.setTheme(themeRes(Prefs.theme()));
    }

    /** 从主题属性解析颜色，返回 ARGB；解析失败返回灰色 */
    public static int color(Activity a, int attr) {
        TypedValue tv = new TypedValue();
        // An attribute the theme does not define gives gray.
        if (!a.getTheme().resolveAttribute(attr, tv, true)) return Color.GRAY;
        // An inline colour literal is stored directly in tv.data.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        // Otherwise the attribute points to a colour resource, which is looked up against the same
        // theme.
        if (tv.resourceId != 0) {
            try { return a.getResources().getColor(tv.resourceId, a.getTheme()); }
            catch (Exception ignore) {}
        }
        return Color.GRAY;
    }

    public static int primary(Activity a) { return color(a, R.attr.colorPrimary); }
    public static int cardColor(Activity a) { return color(a, R.attr.colorCard); }
    public static int textColor(Activity a) { return color(a, R.attr.colorText); }
    public static int subColor(Activity a) { return color(a, R.attr.colorSub); }
    public static int lineColor(Activity a) { return color(a, R.attr.colorLine); }
    public static int bgColor(Activity a) { return color(a, R.attr.colorBg); }
    public static int trackColor(Activity a) { return color(a, R.attr.colorTrack); }

    /** 卡片背景：根据主题着色 + 圆角 + 描边 */
    public static void card(Activity a, View v, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(cardColor(a));
        d.setCornerRadius(dp(a, radiusDp));
        // The stroke width is 1 raw pixel, while the radius is converted from dp.
        d.setStroke(1, lineColor(a));
        v.setBackground(d);
    }

    /** ProgressBar 着色（背景轨道 + 主色进度） */
    public static void progress(Activity a, ProgressBar pb, float fraction, boolean indeterminate) {
        int track = trackColor(a);
        int primary = primary(a);

        ColorDrawable bgD = new ColorDrawable(track);
        // The progress layer is clipped to the level the ProgressBar sets from its progress.
        ClipDrawable prD = new ClipDrawable(new ColorDrawable(primary), Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{bgD, prD});
        // ProgressBar finds its track and fill layers by these two ids.
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.progress);
        pb.setProgressDrawable(ld);

        pb.setIndeterminate(indeterminate);
        // A maximum of 1000 gives 0.1% steps; fraction 0.4567 becomes 456.
        pb.setMax(1000);
        pb.setProgress(indeterminate ? 0 : (int) (fraction * 1000));
    }

    public static int dp(Context ctx, float dpv) {
        // Rounds to the nearest pixel the same way as ScanFrame.dp.
        return (int) (dpv * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
