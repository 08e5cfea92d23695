/*
 * Collects peer addresses for one info hash from trackers and the DHT. discover hands each tracker
 * to announce, which dispatches by URL scheme. The HTTP path fetches a response parsed by
 * parseCompact. The UDP path runs a connect exchange, an announce and a final stopped message.
 * Results are merged without duplicate ip:port pairs, and the DHT search runs only when the
 * trackers gave fewer than want. Network failures are swallowed along the way, so callers get a
 * possibly empty list instead of an exception.
 */
package com.zenretra.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Peer 发现：UDP / HTTP tracker 与 DHT。
 */
public final class PeerDiscovery {

    /**
     * Equality and hashing use the ip:port text, so two Peers with the same address string are
     * equal.
     */
    public static final class Peer {
        public final String ip;
        public final int port;
        public Peer(String ip, int port) { this.ip = ip; this.port = port; }
        public String id() { return ip + ":" + port; }
        @Override public boolean equals(Object o) { return o instanceof Peer && ((Peer) o).id().equals(id()); }
        @Override public int hashCode() { return id().hashCode(); }
    }

    /**
     * Starting nodes for the DHT search; dht splits each entry on its single colon into host and
     * port.
     */
    private static final String[] BOOTSTRAP = {
            "router.bittorrent.com:6881",
            "dht.transmissionbt.com:6881",
            "router.utorrent.com:6881",
            "dht.libtorrent.org:25401",
            "router.bitcomet.com:6881",
    };

    /**
     * Created lazily once; synchronized so concurrent first callers share one id.
     */
    private static byte[] pid;
    public static synchronized byte[] peerId() {
        if (pid == null) {
            pid = new byte[20];
            // Twenty random bytes, then a fixed 8-byte ASCII prefix is copied over the start,
            // leaving 12 random bytes.
            new SecureRandom().nextBytes(pid);
            byte[] tag = "-JI4100-".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(tag, 0, pid, 0, tag.length);
        }
        return pid;
    }

    /**
     * 聚合 peer：依次向各 tracker announce，不足 want 个时再查 DHT。
     */
    public static List<Peer> discover(byte[] ih, List<String> trackers, int want, long timeoutMs) {
        // seen holds ip:port strings across all sources, so a peer reported by several trackers
        // and the DHT appears once, in first-seen order.
        final List<Peer> out = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        if (trackers != null) {
            for (String tr : trackers) {
                try {
                    List<Peer> pl = announce(tr, ih, want);
                    for (Peer p : pl) if (seen.add(p.id())) out.add(p);
                } catch (Exception ignored) {}
            }
        }
        // The DHT is asked for at least 20 peers, or twice want; for example, want 50 asks for
        // 100. Its peers are appended after tracker peers and can push the list past want, and
        // timeoutMs is used only here.
        if (out.size() < want) {
            try {
                for (Peer p : dht(ih, Math.max(want * 2, 20), timeoutMs))
                    if (seen.add(p.id())) out.add(p);
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** 向一个 tracker 发起 announce，自动按 udp:// 或 http/https 分发。 */
    public static List<Peer> announce(String tracker, byte[] ih, int numwant) throws Exception {
        // Scheme prefixes are case-sensitive. For udp the first 6 characters are stripped, and
        // unknown schemes give an empty list rather than an error.
        String t = tracker.trim();
        if (t.startsWith("udp://")) return udpAnnounce(t.substring(6), ih, numwant);
        if (t.startsWith("http://") || t.startsWith("https://")) return httpAnnounce(t, ih, numwant);
        return new ArrayList<Peer>();
    }

    // ---------------- HTTP tracker (compact) ----------------
    private static List<Peer> httpAnnounce(String tracker, byte[] ih, int numwant) throws IOException {
        // If the tracker URL already carries a query, the parameters are appended with &.
        String sep = tracker.contains("?") ? "&" : "?";
        // enc percent-encodes the raw hash and id bytes. Port, counters and left are fixed values,
        // and numwant is capped at 200.
        String url = tracker + sep + "info_hash=" + enc(ih) + "&peer_id=" + enc(peerId())
                + "&port=6881&uploaded=0&downloaded=0&left=0&compact=1&event=started"
                + "&numwant=" + Math.min(200, numwant);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts of 8 s bound each tracker. An error status makes getInputStream throw, and
        // discover ignores that throw.
        conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
        conn.setRequestProperty("User-Agent", "ZenreTra/1.0");
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return parseCompact(bo.toByteArray());
        } finally { conn.disconnect(); }
    }

    /** 解析 bencoded response 的 peers 字段：compact=1 是 6 字节一节的二进制串；否则是 dict 列表。 */
    @SuppressWarnings("unchecked")
    private static List<Peer> parseCompact(byte[] data) {
        // Any decode failure or non-dict response yields an empty list instead of throwing.
        List<Peer> out = new ArrayList<>();
        Object o;
        try { o = Bencode.parse(data); } catch (Exception ex) { return out; }
        if (!(o instanceof Map)) return out;
        Map<String, Object> m = (Map<String, Object>) o;
        Object peers = m.get("peers");
        if (peers instanceof byte[]) {
            byte[] b = (byte[]) peers;
            for (int i = 0; i + 6 <= b.length; i += 6)
                out.add(new Peer(ipv4(b, i), ((b[i + 4] & 0xff) << 8) | (b[i + 5] & 0xff)));
        } else if (peers instanceof List) {
            for (Object x : (List<Object>) peers) {
                if (x instanceof Map) {
                    Map<String, Object> pm = (Map<String, Object>) x;
                    Object ip = pm.get("ip"), port = pm.get("port");
                    // Dict entries without a byte-string ip or an integer port are skipped.
                    if (ip instanceof byte[] && port instanceof Long)
                        out.add(new Peer(new String((byte[]) ip, StandardCharsets.UTF_8), (int) (long) (Long) port));
                }
            }
        }
        return out;
    }

    // ---------------- UDP tracker ----------------
    private static List<Peer> udpAnnounce(String hostport, byte[] ih, int numwant) throws IOException {
        // Anything after the first slash is dropped, and a missing port defaults to 6881.
        String[] hp = hostport.split("/")[0].split(":"); // host:port[/announce]
        String host = hp[0]; int port = hp.length > 1 ? Integer.parseInt(hp[1]) : 6881;
        List<Peer> res = new ArrayList<>();
        try (DatagramSocket sock = new DatagramSocket()) {
            // Each receive waits at most 4 s, and each phase also stops once its 6 s deadline
            // passes.
            sock.setSoTimeout(4000);
            InetAddress addr = InetAddress.getByName(host);
            // 1) connect
            Map<String, Object> connect = new LinkedHashMap<>();
            connect.put("connection_id", "qpx96q4ad8jk6gx".getBytes(StandardCharsets.US_ASCII));
            connect.put("transaction_id", tx()); connect.put("action", 0L);
            byte[] cOut = Bencode.encode(connect);
            sock.send(new DatagramPacket(cOut, cOut.length, addr, port));
            byte[] cid = null;
            byte[] buf = new byte[4096];
            long deadline = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try { sock.receive(in); } catch (SocketTimeoutException e) { break; }
                Map<?, ?> r = readMap(in); if (r == null) continue;
                // action 0 supplies the connection id used by the announce, and action 3 stops
                // waiting; other replies are read past until the deadline.
                if (asLong(r.get("action")) == 0L) { cid = (byte[]) r.get("connection_id"); break; } // connect
                if (asLong(r.get("action")) == 3L) break; // error
            }
            // Without a connection id no announce is sent and the empty list returns.
            if (cid == null) return res;
            // 2) announce
            Map<String, Object> ann = new LinkedHashMap<>();
            // Each request gets a fresh transaction id from tx(), and key is random too.
            ann.put("connection_id", cid); ann.put("transaction_id", tx());
            ann.put("action", 1L); ann.put("info_hash", ih); ann.put("peer_id", peerId());
            ann.put("numwant", (long) Math.min(200, numwant)); ann.put("port", 6881L);
            ann.put("key", tx()); ann.put("event", "started");
            byte[] aOut = Bencode.encode(ann);
            sock.send(new DatagramPacket(aOut, aOut.length, addr, port));
            deadline = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try { sock.receive(in); } catch (SocketTimeoutException e) { break; }
                Map<?, ?> r = readMap(in); if (r == null) continue;
                if (asLong(r.get("action")) == 1L) {
                    // Re-encoding the reply dict lets parseCompact read its peers field the same
                    // way as an HTTP response.
                    res.addAll(parseCompact(Bencode.encode(r)));
                    break;
                }
            }
            // 3) stopped
            ann.put("transaction_id", tx()); ann.put("event", "stopped");
            byte[] sOut = Bencode.encode(ann);
            sock.send(new DatagramPacket(sOut, sOut.length, addr, port));
        } catch (Exception ignored) {}
        // Also reached after any exception above, so peers parsed before a failure are still
        // returned.
        return res;
    }

    /**
     * Only the received length of the shared buffer is decoded. A decode error or a non-dict
     * result, which fails the cast, gives null.
     */
    private static Map<?, ?> readMap(DatagramPacket in) {
        try { return (Map<?, ?>) Bencode.parse(Arrays.copyOf(in.getData(), in.getLength())); }
        catch (Exception ex) { return null; }
    }
    /**
     * -1 stands for a missing or non-integer value, so it matches no action code.
     */
    private static long asLong(Object o) { return o instanceof Long ? (Long) o : -1L; }
    /**
     * Eight random bytes, used for transaction ids and the announce key.
     */
    private static byte[] tx() { byte[] b = new byte[8]; new SecureRandom().nextBytes(b); return b; }

    // ---------------- DHT (KRPC get_peers) ----------------
    private static List<Peer> dht(byte[] infoHash, int want, long timeoutMs) {
        List<Peer> res = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try (DatagramSocket sock = new DatagramSocket()) {
            // A receive timeout only continues the loop, so the search ends at the deadline, at
            // want peers, or after 400 passes.
            sock.setSoTimeout(2000);
            // One random node id and token are made per call and reused in every query.
            byte[] id = new byte[20]; new SecureRandom().nextBytes(id);
            byte[] token = new byte[8]; new SecureRandom().nextBytes(token);
            byte[] target = targetOf(infoHash);
            // A find_node for the target goes to each bootstrap node; hosts that fail to resolve
            // or send are skipped.
            for (String bs : BOOTSTRAP) {
                String[] hp = bs.split(":");
                try {
                    byte[] q = Bencode.encode(krpcQuery("find_node", id, token, target));
                    sock.send(new DatagramPacket(q, q.length, InetAddress.getByName(hp[0]), Integer.parseInt(hp[1])));
                } catch (Exception ignored) {}
            }
            long deadline = System.currentTimeMillis() + timeoutMs; int iter = 0;
            byte[] buf = new byte[4096];
            // iter counts every pass, timeouts included.
            while (System.currentTimeMillis() < deadline && res.size() < want && iter++ < 400) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try { sock.receive(in); } catch (SocketTimeoutException ignored) { continue; }
                Map<?, ?> msg = readMap(in); if (msg == null) continue;
                // Only messages with an r dict are used; queries and errors from other nodes are
                // skipped.
                Object rO = msg.get("r"); if (!(rO instanceof Map)) continue;
                Map<?, ?> r = (Map<?, ?>) rO;
                String y = str(msg.get("y"));
                // Replies without values are treated as node lists. Each compact node gets a
                // get_peers for the same target.
                if ("r".equals(y) && r.get("values") == null) { // 响应里的 nodes：逐个发 get_peers
                    byte[] nodes = (byte[]) r.get("nodes"); if (nodes == null) continue;
                    for (int o = 0; o + 26 <= nodes.length && res.size() < want; o += 26) {
                        String ip = ipv4(nodes, o + 20); int p = ((nodes[o + 24] & 0xff) << 8) | (nodes[o + 25] & 0xff);
                        try {
                            byte[] q = Bencode.encode(krpcQuery("get_peers", id, token, target));
                            sock.send(new DatagramPacket(q, q.length, InetAddress.getByName(ip), p));
                        } catch (Exception ignored) {}
                    }
                } else if ("r".equals(y)) { // values = compact peers
                    // values holds 6-byte compact peers. Entries of other lengths are skipped, and
                    // seen drops repeats across responses.
                    Object vals = r.get("values"); if (!(vals instanceof List)) continue;
                    for (Object v : (List<?>) vals) {
                        if (res.size() >= want) break;
                        if (v instanceof byte[] && ((byte[]) v).length == 6) {
                            byte[] b = (byte[]) v;
                            Peer pe = new Peer(ipv4(b, 0), ((b[4] & 0xff) << 8) | (b[5] & 0xff));
                            if (seen.add(pe.id())) res.add(pe);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Socket creation failures and other exceptions end up here with whatever peers were
        // collected.
        return res;
    }

    /** 查找目标就是 20 字节的 info hash 本身。 */
    private static byte[] targetOf(byte[] infoHash) {
        // Zero-pads or truncates to exactly 20 bytes; a 20-byte info hash comes back as a copy.
        return Arrays.copyOf(infoHash, 20);
    }

    /**
     * Both methods share one args shape: get_peers puts the target under info_hash and adds the
     * token, while find_node uses target. Every query carries the constant transaction id aa.
     */
    private static Map<String, Object> krpcQuery(String q, byte[] id, byte[] tk, byte[] target) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", id); a.put("get_peers".equals(q) ? "info_hash" : "target", target);
        if ("get_peers".equals(q)) a.put("token", tk);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("y", "q"); m.put("t", "aa"); m.put("q", q); m.put("a", a);
        return m;
    }

    // ---------------- 辅助 ----------------
    static String ipv4(byte[] b, int off) {
        // Dotted-quad text of the 4 bytes starting at off, each masked to 0..255.
        return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff);
    }
    /**
     * Byte strings decode as UTF-8, null stays null, and other values use toString.
     */
    static String str(Object o) { return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o == null ? null : o.toString(); }
    static String enc(byte[] b) {
        // Mapping each byte to one ISO-8859-1 char and encoding in that charset keeps every raw
        // byte as itself or %XX, so binary hashes survive; spaces become +.
        try { return URLEncoder.encode(new String(b, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1); }
        catch (Exception ex) { return ""; }
    }
}
