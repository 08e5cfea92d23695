/*
 * Runs a minimal HTTP/1.1 server for one LAN room: start opens a ServerSocket with an accept loop
 * on a daemon thread, and handle serves each connection on its own thread, parsing the request
 * line, headers and query, checking the room code, then dispatching by path. Chat messages and
 * room files live in copy-on-write lists shared by those threads and by the host's direct calls
 * (sendText, addLocal, recall), so host and visitors see one room. Uploaded and local files are
 * stored under dir with random names and tracked by RoomFile; every response closes its
 * connection.
 */
package com.zenretra.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网房间【服务端】：在本机端口上提供 LanClient 调用的 /api 接口（加入、文件列表、聊天、上传、
 * 撤回、移除、下载），房主本机的操作直接作用于同一个房间。
 */
public final class LanHub {

    /** 一条聊天消息；kind 为 text 或 file。 */
    public static final class ChatMsg {
        /**
         * text, fileId and fileName start empty so the chat JSON always carries strings; only the
         * fields matching kind are filled.
         */
        public String id, kind, fromId, fromName, text = "", fileId = "", fileName = "";
        public long fileSize, time;
    }

    /** 房间里的一个文件。 */
    public static final class RoomFile {
        public String id, name, fromId, fromName;
        public long size, time;
        public File file;
    }

    /** 多久没有请求就不再算在线 */
    private static final long ONLINE_MS = 20000;

    private final File dir;
    private final int port;
    private final String code;
    private final String selfId = newId();
    private final List<ChatMsg> chat = new CopyOnWriteArrayList<>();
    private final List<RoomFile> files = new CopyOnWriteArrayList<>();
    /**
     * Maps visitor name to last request time; handle removes then re-puts a name, which moves it
     * to the end, so iteration runs from least to most recently seen.
     */
    private final Map<String, Long> seen = new LinkedHashMap<>();
    private ServerSocket server;

    public LanHub(File dir, int port, String code) {
        this.dir = dir; this.port = port; this.code = code;
    }

    public void start() throws IOException {
        dir.mkdirs();
        server = new ServerSocket(port);
        Thread t = new Thread(() -> {
            // The loop ends once close() closes the socket, which makes accept throw and isClosed
            // turn true.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    // One thread per connection, so a slow upload or download does not block other
                    // requests.
                    new Thread(() -> handle(s), "lan-conn").start();
                } catch (IOException ignored) {}
            }
        }, "lan-hub");
        t.setDaemon(true);
        t.start();
    }

    /** 关闭房间：释放端口并删掉房间里的文件。 */
    public void close() {
        try { server.close(); } catch (Exception ignored) {}
        for (RoomFile f : files) f.file.delete();
        files.clear();
        chat.clear();
    }

    public int port() { return port; }
    public String code() { return code; }
    public String url() { return "http://" + LanUtil.localIpv4() + ":" + port; }
    public String selfId() { return selfId; }
    public List<ChatMsg> chat() { return new ArrayList<>(chat); }
    public List<RoomFile> snapshot() { return new ArrayList<>(files); }

    /** 最近有请求（加入或轮询）的访客昵称。 */
    public List<String> peerNames() {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        synchronized (seen) {
            // Stale entries are skipped, not removed; e.g. a name last seen 25 s ago is over
            // ONLINE_MS (20 s) and is left out.
            for (Map.Entry<String, Long> e : seen.entrySet()) if (now - e.getValue() < ONLINE_MS) out.add(e.getKey());
        }
        return out;
    }

    public void sendText(String me, String name, String text) {
        ChatMsg m = msg("text", me, name);
        m.text = text;
        chat.add(m);
    }

    /** 把本机文件复制进房间并发一条文件消息。 */
    public RoomFile addLocal(InputStream in, String name, String fromId, String fromName) throws IOException {
        File f = newFile();
        // Copies until end of input; pipe does not close in, so the caller keeps ownership of it.
        try (OutputStream out = new FileOutputStream(f)) { pipe(in, out); }
        return register(f, name, fromId, fromName);
    }

    /** 撤回自己的消息（文件消息连同文件）。 */
    public boolean recall(String me, String msgId) {
        for (ChatMsg m : chat) {
            if (!m.id.equals(msgId)) continue;
            // Only the sender may recall: a matching id from another fromId ends the search with
            // false.
            if (!m.fromId.equals(me)) return false;
            chat.remove(m);
            // A file message also drops its stored file through removeFile, which in turn removes
            // every message pointing at that file.
            if ("file".equals(m.kind)) removeFile(m.fileId);
            return true;
        }
        return false;
    }

    private boolean removeFile(String id) {
        for (RoomFile f : files) {
            if (!f.id.equals(id)) continue;
            files.remove(f);
            f.file.delete();
            // Clears every message that refers to the file, so chat never offers a file that is
            // gone.
            chat.removeIf(m -> id.equals(m.fileId));
            return true;
        }
        return false;
    }

    private RoomFile find(String id) {
        for (RoomFile f : files) if (f.id.equals(id)) return f;
        return null;
    }

    private File newFile() { return new File(dir, newId()); }

    private RoomFile register(File f, String name, String fromId, String fromName) {
        RoomFile rf = new RoomFile();
        rf.id = newId(); rf.name = name; rf.fromId = fromId; rf.fromName = fromName;
        rf.size = f.length(); rf.time = System.currentTimeMillis(); rf.file = f;
        files.add(rf);
        ChatMsg m = msg("file", fromId, fromName);
        m.fileId = rf.id; m.fileName = name; m.fileSize = rf.size;
        chat.add(m);
        return rf;
    }

    private static ChatMsg msg(String kind, String fromId, String fromName) {
        ChatMsg m = new ChatMsg();
        m.id = newId(); m.kind = kind; m.fromId = fromId; m.fromName = fromName;
        m.time = System.currentTimeMillis();
        return m;
    }

    /**
     * First 12 hex chars of a random UUID with dashes stripped, all from its random bits; used for
     * message, file and visitor ids and for stored file names.
     */
    private static String newId() { return UUID.randomUUID().toString().replace("-", "").substring(0, 12); }

    // ---------- HTTP ----------

    private void handle(Socket s) {
        try (Socket sock = s) {
            // Two-minute read timeout, so a stalled client ends with an exception and frees its
            // thread.
            sock.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            // Request line such as "GET /api/list?code=X HTTP/1.1"; fewer than two tokens drops
            // the connection without a response.
            String[] req = readLine(in).split(" ");
            if (req.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            // Headers end at the first blank line; names are lowercased so later lookups such as
            // content-length ignore the client's casing.
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            String target = req[1];
            int qi = target.indexOf('?');
            String path = qi < 0 ? target : target.substring(0, qi);
            Map<String, String> q = form(qi < 0 ? "" : target.substring(qi + 1));
            // Every endpoint, downloads included, needs the room code in the query string, and
            // this check comes before anything else.
            if (!code.equals(q.get("code"))) { json(out, 403, fail("口令错误")); return; }
            String name = q.getOrDefault("name", "");
            // Requests other than downloads refresh presence, so a visitor who only downloads is
            // not kept listed as online.
            if (!name.isEmpty() && !path.equals("/api/download")) {
                synchronized (seen) { seen.remove(name); seen.put(name, System.currentTimeMillis()); }
            }
            boolean post = "POST".equals(req[0]);
            switch (path) {
                case "/api/join":
                    json(out, 200, ok().put("msg", "已加入").put("ip", LanUtil.localIpv4()).put("port", port));
                    break;
                case "/api/list": {
                    JSONArray fa = new JSONArray();
                    for (RoomFile f : files) fa.put(new JSONObject().put("id", f.id).put("name", f.name)
                            .put("size", f.size).put("fromName", f.fromName).put("time", f.time));
                    // Peers are names seen within ONLINE_MS, including the caller just recorded
                    // above.
                    json(out, 200, ok().put("files", fa).put("peers", new JSONArray(peerNames())));
                    break;
                }
                case "/api/chat":
                    if (post) {
                        // The text arrives form-encoded in the body (text=...), while the sender
                        // id me stays in the query string.
                        String text = form(body(in, headers)).getOrDefault("text", "").trim();
                        if (text.isEmpty()) { json(out, 400, fail("内容为空")); break; }
                        sendText(q.getOrDefault("me", ""), name, text);
                        json(out, 200, ok().put("msg", "已发送"));
                    } else {
                        JSONArray ma = new JSONArray();
                        for (ChatMsg m : chat) ma.put(new JSONObject().put("id", m.id).put("kind", m.kind)
                                .put("fromId", m.fromId).put("fromName", m.fromName).put("text", m.text)
                                .put("fileId", m.fileId).put("fileName", m.fileName)
                                .put("fileSize", m.fileSize).put("time", m.time));
                        json(out, 200, ok().put("msgs", ma));
                    }
                    break;
                case "/api/upload": {
                    File f = newFile();
                    // The raw request body becomes the file, so the client sends plain bytes
                    // rather than multipart.
                    try (OutputStream fo = new FileOutputStream(f)) { copyBody(in, headers, fo); }
                    // The display name comes from the filename query parameter, defaulting to the
                    // random stored name.
                    register(f, q.getOrDefault("filename", f.getName()), q.getOrDefault("me", ""), name);
                    json(out, 200, ok().put("msg", "已上传"));
                    break;
                }
                case "/api/recall": {
                    Map<String, String> fm = form(body(in, headers));
                    // me and the message id are read from a form-encoded body; 403 covers both a
                    // wrong sender and an unknown id, since recall returns false for each.
                    if (recall(fm.getOrDefault("me", ""), fm.getOrDefault("id", ""))) json(out, 200, ok().put("msg", "已撤回"));
                    else json(out, 403, fail("只能撤回自己的消息"));
                    break;
                }
                case "/api/delete":
                    if (removeFile(q.getOrDefault("id", ""))) json(out, 200, ok().put("msg", "已移除"));
                    else json(out, 404, fail("文件不存在"));
                    break;
                case "/api/download": {
                    RoomFile f = find(q.getOrDefault("id", ""));
                    if (f == null || !f.file.exists()) { json(out, 404, fail("文件不存在")); break; }
                    // filename* with the UTF-8'' prefix carries a percent-encoded name so
                    // non-ASCII names survive; '+' from the URL encoder becomes %20 because in
                    // this header '+' would not mean a space.
                    head(out, 200, LanUtil.mime(f.name), f.file.length(),
                            "Content-Disposition: attachment; filename*=UTF-8''" + LanUtil.enc(f.name).replace("+", "%20") + "\r\n");
                    // Streamed in 64 KB chunks; the Content-Length sent above is the file size
                    // read just before.
                    try (InputStream fi = new FileInputStream(f.file)) { pipe(fi, out); }
                    out.flush();
                    break;
                }
                default:
                    json(out, 404, fail("未知接口"));
            }
        } catch (Exception ignored) {}
    }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }
    private static JSONObject fail(String msg) throws Exception { return new JSONObject().put("ok", false).put("msg", msg); }

    /**
     * The length counts UTF-8 bytes, not characters, so Chinese text gets a correct
     * Content-Length.
     */
    private static void json(OutputStream out, int status, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        head(out, status, "application/json; charset=utf-8", b.length, "");
        out.write(b);
        out.flush();
    }

    private static void head(OutputStream out, int status, String type, long len, String extra) throws IOException {
        // Any status other than 200 gets the reason phrase Error; extra must be empty or end with
        // CRLF, since it is spliced in before the Connection header.
        String h = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + len + "\r\n" + extra + "Connection: close\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.UTF_8));
    }

    /** a=1&b=2 形式，值按 UTF-8 URL 解码。 */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            // Pairs without '=' or with an empty key are dropped; a later duplicate key overwrites
            // the earlier one.
            if (e > 0) m.put(LanUtil.dec(kv.substring(0, e)), LanUtil.dec(kv.substring(e + 1)));
        }
        return m;
    }

    private static String body(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        copyBody(in, headers, b);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 请求体：定长（Content-Length）或分块（chunked）。 */
    private static void copyBody(InputStream in, Map<String, String> headers, OutputStream out) throws IOException {
        // Each chunk is a hex size line (extensions after ';' ignored), the data, then CRLF; e.g.
        // "a" means 10 bytes. A zero-size chunk ends the body after trailer lines up to the blank
        // one are skipped.
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                int semi = size.indexOf(';');
                long n = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) { while (!readLine(in).isEmpty()) { } return; }
                copy(in, out, n);
                readLine(in);
            }
        }
        String cl = headers.get("content-length");
        // With neither header the body is treated as empty.
        if (cl != null) copy(in, out, Long.parseLong(cl));
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    private static void copy(InputStream in, OutputStream out, long n) throws IOException {
        byte[] buf = new byte[65536];
        while (n > 0) {
            // Never reads past the declared length, so bytes after the body stay in the stream; an
            // early end of stream throws.
            int r = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) throw new IOException("连接已断开");
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads byte by byte up to '\n' and drops every '\r', so both CRLF and bare LF endings
        // work; end of stream before '\n' throws.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("连接已断开");
            if (c != '\r') b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
