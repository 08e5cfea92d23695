/*
 * Recognises magnet links or bare info hashes and extracts the hash and a display name;
 * infoHashHex turns base32 hashes into lowercase hex, which infoHashBytes then turns into 20 raw
 * bytes.
 */
package com.zenretra.model;

import java.net.URLDecoder;
import java.util.Locale;

/** 磁力链接解析：xt=urn:btih: 的 40 位十六进制或 32 位 base32 哈希，也接受裸哈希。 */
public final class Magnet {

    private static final String BTIH = "xt=urn:btih:";

    public static boolean isMagnet(String s) {
        if (s == null) return false;
        String t = s.trim();
        // A bare 40-char hex or 32-char base32 string also counts, so pasting just the hash works.
        return t.toLowerCase(Locale.US).startsWith("magnet:?") || t.matches("[0-9a-fA-F]{40}|[A-Za-z2-7]{32}");
    }

    /** 小写 40 位十六进制哈希；无法解析时原样返回哈希部分（infoHashBytes 会得到 null）。 */
    public static String infoHashHex(String s) {
        String h = s == null ? "" : s.trim();
        // The search is case-insensitive, but the substring is cut from the original text, which
        // keeps its case until normalised below.
        int i = h.toLowerCase(Locale.US).indexOf(BTIH);
        if (i >= 0) {
            h = h.substring(i + BTIH.length());
            int amp = h.indexOf('&');
            if (amp >= 0) h = h.substring(0, amp);
        }
        if (h.matches("[0-9a-fA-F]{40}")) return h.toLowerCase(Locale.US);
        if (h.matches("[A-Za-z2-7]{32}")) {
            StringBuilder sb = new StringBuilder();
            long buf = 0; int bits = 0;
            for (char c : h.toUpperCase(Locale.US).toCharArray()) {
                // Each base32 char adds 5 bits, A–Z giving 0–25 and 2–7 giving 26–31; whenever 8
                // or more bits are buffered the top byte is emitted, so 32 chars × 5 = 160 bits =
                // 20 bytes = 40 hex chars.
                buf = (buf << 5) | (c >= 'A' ? c - 'A' : c - '2' + 26);
                bits += 5;
                if (bits >= 8) { bits -= 8; sb.append(String.format(Locale.US, "%02x", (buf >> bits) & 0xff)); }
            }
            return sb.toString();
        }
        return h;
    }

    /** 20 字节哈希；不是 40 位十六进制时返回 null。 */
    public static byte[] infoHashBytes(String hex) {
        if (hex == null || !hex.matches("[0-9a-fA-F]{40}")) return null;
        byte[] b = new byte[20];
        for (int i = 0; i < 20; i++) b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    /** dn= 参数，没有时用哈希。 */
    public static String displayName(String s) {
        if (s != null) {
            for (String kv : s.substring(s.indexOf('?') + 1).split("&")) {
                if (kv.startsWith("dn=") && kv.length() > 3) {
                    try { return URLDecoder.decode(kv.substring(3), "UTF-8"); }
                    catch (Exception e) { return kv.substring(3); }
                }
            }
        }
        return infoHashHex(s);
    }
}
