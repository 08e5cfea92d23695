/*
 * Helpers shared by the LAN transfer code. They find this device's LAN IPv4 address, pick a free
 * port, and generate a numeric code. They also URL-encode and decode with UTF-8, mapping null to
 * an empty string, and classify file names by extension. Ports and codes both draw from one shared
 * SecureRandom.
 */
package com.zenretra.net;

import android.webkit.MimeTypeMap;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;

/** 局域网传输小工具：取本机 IPv4、选随机端口、生成口令。 */
public final class LanUtil {

    private static final Random RND = new SecureRandom();

    /** 取本机可用的非回环 IPv4（同 Wi-Fi 局域网地址）；拿不到退回 127.0.0.1。 */
    public static String localIpv4() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                // Skips interfaces that are down or loopback.
                if (!ni.isUp() || ni.isLoopback()) continue;
                Enumeration<InetAddress> as = ni.getInetAddresses();
                while (as.hasMoreElements()) {
                    InetAddress a = as.nextElement();
                    // Only site-local addresses (10/8, 172.16/12, 192.168/16) qualify, and the
                    // first match in enumeration order is returned when several interfaces have
                    // one.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }

    /** 在 20000~59999 选一个当前未被占用的端口；都不可用返回 0。 */
    public static int pickPort() {
        for (int i = 0; i < 120; i++) {
            // nextInt(40000) yields 0 to 39999, giving ports 20000 to 59999.
            int p = 20000 + RND.nextInt(40000);
            ServerSocket s = null;
            try {
                s = new ServerSocket(p);
                // A successful bind means the port was free; finally closes the probe socket even
                // on this return, releasing the port for the caller to bind.
                return p; // 端口空闲
            } catch (Exception ignored) {
            } finally {
                if (s != null) try { s.close(); } catch (Exception ignored2) {}
            }
        }
        // Reached only after 120 random ports all failed to bind.
        return 0;
    }

    /** 生成 len 位随机数字口令：首位非 0、不等于端口号、不全为同一数字（多次不成则返回最后一次结果）。 */
    public static String randomCode(int len, int port) {
        String c = "";
        for (int tries = 0; tries < 300; tries++) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) sb.append(RND.nextInt(10));
            c = sb.toString();
            // For example, with len 5 and port 23456 the code "23456" is rejected, as is any code
            // starting with 0.
            if (c.charAt(0) == '0' || c.equals(String.valueOf(port))) continue; // 首位非0、不能=端口
            boolean allSame = true;
            // A code such as "7777" is rejected; with len 1 every code counts as all-same, so all
            // 300 tries fail, and len 0 makes charAt(0) throw.
            for (int i = 1; i < c.length(); i++) if (c.charAt(i) != c.charAt(0)) { allSame = false; break; }
            if (allSame) continue; // 别全相同
            return c;
        }
        // Returns the last candidate even if it breaks a rule.
        return c;
    }

    /** URL 编码（中文文件名/昵称的查询参数安全）。 */
    public static String enc(String s) {
        // Null becomes an empty string; URLEncoder turns spaces into '+'.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return s == null ? "" : s; }
    }

    /** URL 解码。 */
    public static String dec(String s) {
        // Malformed input, such as a stray '%', is returned undecoded.
        try { return URLDecoder.decode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return s == null ? "" : s; }
    }

    /** 按扩展名猜 MIME，浏览器/系统能据此预览。 */
    public static String mime(String name) {
        int d = name.lastIndexOf('.');
        // The check d > 0 means a name whose only dot is its first character, like ".bashrc", gets
        // the generic type.
        if (d > 0) {
            String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(d + 1).toLowerCase(Locale.US));
            if (m != null) return m;
        }
        return "application/octet-stream";
    }

    /** 媒体大类：image / video / audio / other。 */
    public static String mediaClass(String name) {
        // Unlike mime, a leading dot still counts here, so ".mp4" is classed as video.
        int d = name == null ? -1 : name.lastIndexOf('.');
        if (d < 0) return "other";
        String e = name.substring(d + 1).toLowerCase(Locale.US);
        switch (e) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp": case "bmp": case "heic": case "heif": case "wbmp":
                return "image";
            case "mp4": case "m4v": case "mov": case "avi": case "mkv": case "webm": case "3gp": case "3gpp": case "flv": case "wmv":
                return "video";
            case "mp3": case "wav": case "ogg": case "oga": case "m4a": case "aac": case "flac": case "wma": case "amr": case "opus":
                return "audio";
            default:
                return "other";
        }
    }

    /** 该文件是否为图片/视频/音频。 */
    public static boolean isPreviewable(String name) {
        String mc = mediaClass(name);
        return !"other".equals(mc);
    }
}
