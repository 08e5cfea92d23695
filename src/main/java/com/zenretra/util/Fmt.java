/*
 * Turns byte counts, transfer rates, remaining time, percentages and millisecond spans into
 * display strings, and makes names usable as file names. Numbers are formatted with Locale.US, so
 * the decimal separator is always a dot. speed builds on size; the rest stand alone.
 */
package com.zenretra.util;

import java.util.Locale;

/** 格式化工具 */
public final class Fmt {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /** 字节数 -> 带单位大小字符串 */
    public static String size(double bytes) {
        if (bytes < 0) return "未知";
        if (bytes < 1024) return String.format(Locale.US, "%.0f B", bytes);
        double v = bytes;
        int i = 0;
        // Divides by 1024 until the value drops below 1024 or reaches PB, so very large inputs
        // stay in PB.
        while (v >= 1024 && i < UNITS.length - 1) { v /= 1024; i++; }
        // Fewer decimals for larger values: 153,600 gives "150 KB", 15,360 gives "15.0 KB", and
        // 1,536,000 gives "1.46 MB".
        if (v >= 100) return String.format(Locale.US, "%.0f %s", v, UNITS[i]);
        if (v >= 10) return String.format(Locale.US, "%.1f %s", v, UNITS[i]);
        return String.format(Locale.US, "%.2f %s", v, UNITS[i]);
    }

    /** 速度字符串：字节/秒 -> "x.xx MB/s" */
    public static String speed(double bytesPerSec) {
        if (bytesPerSec <= 0) return "0 B/s";
        return size(bytesPerSec) + "/s";
    }

    /** 估算剩余时间：剩余字节 / 速度 */
    public static String eta(long remainBytes, double bytesPerSec) {
        if (remainBytes <= 0) return "0秒";
        // Speeds of 1 B/s or less show a still-estimating placeholder instead of a huge time.
        if (bytesPerSec <= 1) return "估算中";
        long s = (long) (remainBytes / bytesPerSec);
        // More than 30 days, which is 2,592,000 s, gives a single "very long" placeholder.
        if (s > 86400 * 30) return "很久";
        // 3,725 s gives 1 hour 2 minutes; the seconds are dropped, and so is a zero-minute part.
        if (s >= 3600) {
            long h = s / 3600;
            long m = (s % 3600) / 60;
            return h + "小时" + (m > 0 ? m + "分" : "");
        }
        if (s >= 60) {
            long m = s / 60;
            long sec = s % 60;
            return m + "分" + (sec > 0 ? sec + "秒" : "");
        }
        return s + "秒";
    }

    /** 进度百分比字符串 */
    public static String percent(long done, long total) {
        if (total <= 0) return "0.00%";
        // For example, 1 of 3 gives "33.33%".
        double p = done * 100.0 / total;
        return String.format(Locale.US, "%.2f%%", p);
    }

    /** 毫秒 -> H:MM:SS 或 MM:SS */
    public static String time(long millis) {
        // A positive value under one second still formats as "00:00".
        if (millis <= 0) return "";
        long s = millis / 1000;
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        // For example, 3,723,000 ms gives "1:02:03" and 83,000 ms gives "01:23".
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.US, "%02d:%02d", m, sec);
    }

    /** 毫秒时间 -> 可读时长字符串（用于时长显示） */
    public static String duration(long ms) {
        if (ms <= 0) return "0秒";
        long s = ms / 1000;
        if (s < 60) return s + "秒";
        long m = s / 60;
        s = s % 60;
        if (m < 60) return m + "分" + (s > 0 ? s + "秒" : "");
        long h = m / 60;
        m = m % 60;
        // For example, 3,723,000 ms gives 1 hour 2 minutes; the seconds are not shown.
        return h + "时" + (m > 0 ? m + "分" : "");
    }

    /** 清洗安全文件名（去除 \ / : * ? " < > | 换行制表，并截断） */
    public static String safeName(String name) {
        if (name == null || name.trim().isEmpty()) return "download";
        String n = name.trim();
        n = n.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
        // The name is cut to 120 characters after the characters are replaced.
        if (n.length() > 120) n = n.substring(0, 120);
        // Only the first character is changed, so ".cfg" becomes "_cfg".
        if (n.startsWith(".")) n = "_" + n.substring(1);
        return n;
    }
}
