/*
 * Sends HTTP requests to a peer's /api endpoints and turns each reply into a Result instead of
 * throwing. Each public call appends UTF-8 encoded query pairs from q to a base address without a
 * trailing slash, such as normalize returns. It opens a connection, reads the whole body as UTF-8
 * JSON through text, and sets ok only when the status is 200 and the JSON also has ok true. Any
 * exception, including a body that is not JSON, becomes ok false with a prefixed message cut short
 * by shortMsg, and the connection is disconnected in finally on both paths.
 */
package com.zenretra.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网传输【客户端】：请求对端服务的 /api 接口。在子线程中调用，方法带超时，网络异常写入 Result 不抛出。
 * 所有接口参数用 UTF-8 URL 编码（中文文件名/昵称安全）。
 */
public final class LanClient {

    /** 接口返回结果汇总 */
    public static final class Result {
        /**
         * Stays false unless a call sees status 200 and JSON ok true, so an untouched Result reads
         * as a failure.
         */
        public boolean ok;
        public String msg = "";
        /**
         * The arrays start empty rather than null, so callers can iterate them even after a failed
         * call.
         */
        public JSONArray files = new JSONArray();
        public JSONArray peers = new JSONArray();
        public JSONArray msgs = new JSONArray();
        /**
         * Only join fills ip and port, from the server's reply.
         */
        public String ip = "";
        public int port = 0;
    }

    /** 补全 http:// 前缀并去掉结尾的 /；base 形如 http://192.168.1.5:23456 */
    public static String normalize(String addr) {
        String s = addr == null ? "" : addr.trim();
        if (s.isEmpty()) return "";
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
        while (s.endsWith("/") && s.length() > 8) s = s.substring(0, s.length() - 1);
        return s;
    }

    // ---------- 低层：拼编码参数、打开连接 ----------

    private static String q(String... kv) {
        StringBuilder sb = new StringBuilder();
        // Reads arguments as key/value pairs; with an odd count the last key has no value and is
        // dropped.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            // Keys and values are both encoded, and enc turns null into an empty value.
            sb.append(LanUtil.enc(kv[i])).append('=').append(LanUtil.enc(kv[i + 1]));
        }
        return sb.toString();
    }

    private static HttpURLConnection open(String url, String method, int readTimeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The connect timeout is fixed at 8 s, while the read timeout comes from the caller (10 s
        // for every API call here).
        c.setConnectTimeout(8000);
        c.setReadTimeout(readTimeout);
        c.setUseCaches(false);
        return c;
    }

    private static String text(HttpURLConnection c) throws Exception {
        // A status of 400 or above reads the error stream, so the server's JSON msg is still
        // parsed; asking for the status is also what sends a request that has no body yet.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        if (in == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        // Decodes only once the whole body has arrived, so a UTF-8 character split across chunks
        // is not broken.
        return new String(b.toByteArray(), "UTF-8");
    }

    // ---------- 接口 ----------

    /** /api/join：校验口令，加入会话 */
    public static Result join(String base, String code, String name) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            c = open(base + "/api/join?" + q("code", code, "name", name), "GET", 10000);
            int s = c.getResponseCode();
            JSONObject o = new JSONObject(text(c));
            r.ok = s == 200 && o.optBoolean("ok");
            // The server's msg wins; the fallback text depends on whether the join succeeded.
            r.msg = o.optString("msg", r.ok ? "已加入" : "口令错误");
            r.ip = o.optString("ip", "");
            r.port = o.optInt("port", 0);
        } catch (Exception e) {
            r.ok = false;
            r.msg = "连接失败：" + shortMsg(e);
        } finally { if (c != null) c.disconnect(); }
        return r;
    }

    /** /api/list：拉取文件列表 + 在线队友 */
    public static Result list(String base, String code, String name) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            c = open(base + "/api/list?" + q("code", code, "name", name), "GET", 10000);
            int s = c.getResponseCode();
            JSONObject o = new JSONObject(text(c));
            r.ok = s == 200 && o.optBoolean("ok");
            if (r.ok) {
                // A missing array is replaced by an empty one so the fields stay non-null; msg is
                // only set on failure.
                r.files = o.optJSONArray("files") == null ? new JSONArray() : o.optJSONArray("files");
                r.peers = o.optJSONArray("peers") == null ? new JSONArray() : o.optJSONArray("peers");
            } else r.msg = o.optString("msg", "口令失效");
        } catch (Exception e) {
            r.ok = false;
            r.msg = "断开了：" + shortMsg(e);
        } finally { if (c != null) c.disconnect(); }
        return r;
    }

    /** /api/chat GET：拉取聊天消息 */
    public static Result chat(String base, String code, String me, String name) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            // Sends both name and me along with the code.
            c = open(base + "/api/chat?" + q("code", code, "name", name, "me", me), "GET", 10000);
            int s = c.getResponseCode();
            JSONObject o = new JSONObject(text(c));
            r.ok = s == 200 && o.optBoolean("ok");
            if (r.ok) r.msgs = o.optJSONArray("msgs") == null ? new JSONArray() : o.optJSONArray("msgs");
            else r.msg = o.optString("msg", "口令失效");
        } catch (Exception e) {
            r.ok = false;
            r.msg = "断开了：" + shortMsg(e);
        } finally { if (c != null) c.disconnect(); }
        return r;
    }

    /** /api/chat POST：发送文本 */
    public static Result sendText(String base, String code, String me, String name, String text) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            c = open(base + "/api/chat?" + q("code", code, "me", me, "name", name), "POST", 10000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The text goes form-encoded in the body rather than the query, and its byte length is
            // taken before writing so the fixed-length mode matches exactly.
            byte[] body = ("text=" + LanUtil.enc(text)).getBytes("UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
            // Reading the response only after the output stream is closed completes the request.
            JSONObject o = new JSONObject(text(c));
            r.ok = c.getResponseCode() == 200 && o.optBoolean("ok");
            r.msg = o.optString("msg", r.ok ? "已发送" : "发送失败");
        } catch (Exception e) {
            r.ok = false;
            r.msg = "发送失败：" + shortMsg(e);
        } finally { if (c != null) c.disconnect(); }
        return r;
    }

    // ---------- 上传 / 撤回 / 移除 ----------

    /** 传输进度回调（在调用线程上回调，按需切回主线程）。 */
    public interface Progress {
        void onProgress(long doneBytes, long totalBytes);
    }

    /** /api/upload：POST 流式上传字节，边读边写不整文件入内存。 */
    public static Result upload(String base, String code, String me, String name, String fileName,
                                InputStream src, long size, Progress p) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            // Opens the connection inline rather than through open so it can use a 120 s read
            // timeout for large bodies.
            c = (HttpURLConnection) new URL(base + "/api/upload?"
                    + q("code", code, "me", me, "name", name, "filename", fileName)).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(120000);
            c.setDoOutput(true);
            c.setUseCaches(false);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            // A known size is sent as a fixed Content-Length; a size of 0 or less switches to 64
            // KB chunked mode so a stream of unknown length can still be sent.
            if (size > 0) c.setFixedLengthStreamingMode(size);
            else c.setChunkedStreamingMode(64 * 1024);
            byte[] buf = new byte[64 * 1024];
            // The try-with-resources also closes src, so upload takes ownership of the stream it
            // is given.
            try (OutputStream os = c.getOutputStream(); InputStream is = src) {
                long done = 0, n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, (int) n);
                    done += n;
                    // Reports progress after every chunk; if each read fills the 64 KB buffer, a
                    // 150 KB file reports 65536, 131072 and 153600, and totalBytes is passed as
                    // the given size even when that is 0.
                    if (p != null) p.onProgress(done, size);
                }
            }
            JSONObject o = new JSONObject(text(c));
            r.ok = c.getResponseCode() == 200 && o.optBoolean("ok");
            r.msg = o.optString("msg", r.ok ? "已上传" : "上传失败");
        } catch (Exception e) {
            r.ok = false;
            r.msg = "上传失败：" + shortMsg(e);
        } finally { if (c != null) c.disconnect(); }
        return r;
    }

    /** /api/recall：按 id 撤回文件，me 与 id 以表单提交。 */
    public static Result recall(String base, String code, String me, String id) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            // Only code goes in the query; me and id travel in the form body.
            c = open(base + "/api/recall?" + q("code", code), "POST", 10000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = ("me=" + LanUtil.enc(me) + "&id=" + LanUtil.enc(id)).getBytes("UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
            JSONObject o = new JSONObject(text(c));
            r.ok = c.getResponseCode() == 200 && o.optBoolean("ok");
            r.msg = o.optString("msg", r.ok ? "已撤回" : "撤回失败");
        } catch (Exception e) {
            r.ok = false;
            r.msg = "撤回失败：" + shortMsg(e);
        } finally { if (c != null) c.disconnect(); }
        return r;
    }

    /** /api/delete：按 id 移除文件。 */
    public static Result remove(String base, String code, String id) {
        Result r = new Result();
        HttpURLConnection c = null;
        try {
            c = open(base + "/api/delete?" + q("code", code, "id", id), "POST", 10000);
            c.setDoOutput(true);
            // Declares an empty POST body; the parameters are all in the query, and the request
            // goes out when text asks for the status.
            c.setFixedLengthStreamingMode(0);
            JSONObject o = new JSONObject(text(c));
            r.ok = c.getResponseCode() == 200 && o.optBoolean("ok");
            r.msg = o.optString("msg", r.ok ? "已移除" : "移除失败");
        } catch (Exception e) {
            r.ok = false;
            r.msg = "移除失败：" + shortMsg(e);
        } finally { if (c != null) c.disconnect(); }
        return r;
    }

    private static String shortMsg(Exception e) {
        String m = e.getMessage();
        // Falls back to the exception's simple class name when there is no message.
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        // Caps the text at 80 characters so it fits in a short status message.
        return m.length() > 80 ? m.substring(0, 80) : m;
    }
}
