/*
 * Builds a bencoded info dict from one file or from the top-level files of a folder, and hashes
 * its pieces up front. It then opens a loopback peer socket and an HTTP tracker, and announces the
 * peer to that tracker before the magnet link is set. Each peer connection runs on its own thread,
 * reading length-prefixed messages until its socket fails, and all connections share the drops and
 * spoils counters.
 */
package com.zenretra.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the BitTorrent network, which can't be reached here: a small HTTP tracker and one
 * seeding peer, both on 127.0.0.1, speaking the peer wire protocol (68-byte handshake, then
 * messages of a 4-byte length, a 1-byte id and the payload). The peer serves one file or folder:
 * it builds the info dict, answers the handshake with its bitfield, interested with unchoke, the
 * extended handshake, ut_metadata requests (16 KiB blocks of the info dict) and block requests of
 * at most 16 KiB, several connections at once. Tests may set it to drop connections or spoil
 * blocks, as peers in a swarm do.
 *
 * Run: java stubs/com/zenretra/stubs/TorrentStub.java FILE_OR_FOLDER   (prints the magnet link)
 */
public final class TorrentStub implements AutoCloseable {

    private static final int BLOCK = 16384;
    /** the id under which this peer takes ut_metadata messages */
    private static final int UT_METADATA = 3;
    private static final Pattern THEIR_ID = Pattern.compile("11:ut_metadatai(\\d+)e"), PIECE = Pattern.compile("5:piecei(\\d+)e");

    /** block requests still to be answered by closing the connection, or with a spoilt block */
    public final AtomicInteger drops = new AtomicInteger(), spoils = new AtomicInteger();

    public final String magnet;
    private final List<File> files = new ArrayList<>();
    private final List<Object> fileDicts = new ArrayList<>();
    private final long pieceLength;
    private final long total;
    private final byte[] infoHash;
    private final byte[] metadata;
    private final byte[] bitfield;
    private final byte[] peerId = "-ZSTUB0-000000000000".getBytes(StandardCharsets.US_ASCII);
    private final Map<String, Set<String>> swarm = new ConcurrentHashMap<>();
    private final HttpServer tracker;
    private final ServerSocket peer;

    public TorrentStub(File root, int pieceLength) throws Exception {
        this.pieceLength = pieceLength;
        long sum = 0;
        if (root.isDirectory()) {
            File[] kids = root.listFiles();
            Arrays.sort(kids);
            for (File f : kids) {
                // Subfolders are skipped, so unlike a real multi-file torrent, files nested below
                // the top level never enter the info dict.
                if (!f.isFile()) continue;
                files.add(f);
                Map<String, Object> d = new TreeMap<>();
                d.put("length", f.length());
                d.put("path", Collections.singletonList(f.getName()));
                fileDicts.add(d);
                sum += f.length();
            }
        } else {
            files.add(root);
            sum = root.length();
        }
        total = sum;
        ByteArrayOutputStream hashes = new ByteArrayOutputStream();
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        int pieces = (int) ((total + pieceLength - 1) / pieceLength);
        for (int i = 0; i < pieces; i++) hashes.write(sha.digest(read((long) i * pieceLength, pieceLen(i))));
        Map<String, Object> info = new TreeMap<>();
        info.put("name", root.getName());
        info.put("piece length", (long) pieceLength);
        info.put("pieces", hashes.toByteArray());
        if (root.isDirectory()) info.put("files", fileDicts); else info.put("length", total);
        byte[] infoBytes = encode(info);
        infoHash = sha.digest(infoBytes);
        metadata = infoBytes;
        bitfield = new byte[(pieces + 7) / 8];
        for (int i = 0; i < pieces; i++) bitfield[i / 8] |= 0x80 >> (i % 8);

        InetAddress lo = InetAddress.getLoopbackAddress();
        peer = new ServerSocket(0, 50, lo);
        Thread acceptor = new Thread(() -> {
            while (!peer.isClosed()) {
                try {
                    Socket s = peer.accept();
                    new Thread(() -> serve(s), "stub-peer-conn").start();
                } catch (IOException ignored) {}
            }
        }, "stub-peer");
        acceptor.setDaemon(true);
        acceptor.start();

        tracker = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        tracker.createContext("/announce", ex -> {
            Map<String, String> q = new TreeMap<>();
            // Only info_hash, port and event are read; numwant, ip and compact=0 are ignored, so
            // every answer lists all other peers in compact form.
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "ISO-8859-1"));
            }
            String hash = hex(q.getOrDefault("info_hash", "").getBytes(StandardCharsets.ISO_8859_1));
            String me = ex.getRemoteAddress().getAddress().getHostAddress() + ":" + q.getOrDefault("port", "0");
            Set<String> peers = swarm.computeIfAbsent(hash, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
            ByteArrayOutputStream compact = new ByteArrayOutputStream();
            synchronized (peers) {
                for (String p : peers) {
                    if (p.equals(me)) continue;
                    String[] hp = p.split(":");
                    compact.write(InetAddress.getByName(hp[0]).getAddress());
                    int port = Integer.parseInt(hp[1]);
                    compact.write(port >> 8);
                    compact.write(port);
                }
                if (!"stopped".equals(q.get("event"))) peers.add(me); else peers.remove(me);
            }
            Map<String, Object> r = new TreeMap<>();
            r.put("interval", 1800L);
            r.put("peers", compact.toByteArray());
            byte[] body = encode(r);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        tracker.start();
        String announce = "http://127.0.0.1:" + tracker.getAddress().getPort() + "/announce";
        // the seeder joins the swarm through its own tracker, as a real seed would
        new URL(announce + "?info_hash=" + URLEncoder.encode(new String(infoHash, StandardCharsets.ISO_8859_1), "ISO-8859-1")
                + "&port=" + peer.getLocalPort() + "&left=0&event=started").openStream().close();
        magnet = "magnet:?xt=urn:btih:" + hex(infoHash) + "&dn=" + URLEncoder.encode(root.getName(), "UTF-8")
                + "&tr=" + URLEncoder.encode(announce, "UTF-8");
    }

    @Override public void close() {
        tracker.stop(0);
        try { peer.close(); } catch (IOException ignored) {}
    }

    private int pieceLen(int i) { return (int) Math.min(pieceLength, total - (long) i * pieceLength); }

    /** len bytes at offset of the files laid end to end. */
    private byte[] read(long offset, int len) throws IOException {
        byte[] out = new byte[len];
        int pos = 0;
        long start = 0;
        for (File f : files) {
            long end = start + f.length();
            if (offset + pos < end && pos < len) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    raf.seek(offset + pos - start);
                    int n = (int) Math.min(len - pos, end - offset - pos);
                    raf.readFully(out, pos, n);
                    pos += n;
                }
            }
            start = end;
        }
        return out;
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            byte[] hs = new byte[68];
            in.readFully(hs);
            // Only the length byte and the info hash are checked, not the protocol string. The
            // reply echoes the caller's reserved bytes, so it advertises whatever extension bits
            // the caller set rather than its own.
            if (hs[0] != 19 || !Arrays.equals(Arrays.copyOfRange(hs, 28, 48), infoHash)) return;
            byte[] reply = Arrays.copyOf(hs, 68);
            System.arraycopy(peerId, 0, reply, 48, 20);
            out.write(reply);
            send(out, 5, bitfield);
            int theirs = -1;   // their ut_metadata id, from their extended handshake
            while (true) {
                byte[] p = new byte[in.readInt()];
                in.readFully(p);
                if (p.length == 0) continue;   // keep-alive
                String text = new String(p, StandardCharsets.ISO_8859_1);
                // Unlike a real peer, it never chokes: every interested message gets an unchoke at
                // once.
                if (p[0] == 2) {   // interested
                    send(out, 1, new byte[0]);
                } else if (p[0] == 20 && p[1] == 0) {   // extended handshake
                    // The extended handshake is scanned with a regex over the raw bytes rather
                    // than decoded as bencode.
                    Matcher m = THEIR_ID.matcher(text);
                    if (m.find()) theirs = Integer.parseInt(m.group(1));
                    Map<String, Object> hd = new TreeMap<>();
                    hd.put("m", Collections.singletonMap("ut_metadata", (long) UT_METADATA));
                    hd.put("metadata_size", (long) metadata.length);
                    send(out, 20, concat(new byte[]{0}, encode(hd)));
                } else if (p[0] == 20 && p[1] == UT_METADATA && theirs > 0 && text.contains("8:msg_typei0e")) {
                    Matcher m = PIECE.matcher(text);
                    if (!m.find()) continue;
                    int k = Integer.parseInt(m.group(1)), from = Math.min(metadata.length, k * BLOCK);
                    Map<String, Object> hd = new TreeMap<>();
                    hd.put("msg_type", 1L);
                    hd.put("piece", (long) k);
                    hd.put("total_size", (long) metadata.length);
                    byte[] data = Arrays.copyOfRange(metadata, from, Math.min(metadata.length, from + BLOCK));
                    send(out, 20, concat(concat(new byte[]{(byte) theirs}, encode(hd)), data));
                } else if (p[0] == 6 && p.length == 13) {   // request: index, begin, length
                    int index = readInt(p, 1), begin = readInt(p, 5), len = readInt(p, 9);
                    if (len > BLOCK || drops.getAndDecrement() > 0) return;   // peers close on longer requests
                    byte[] head = new byte[8];
                    putInt(head, 0, index);
                    putInt(head, 4, begin);
                    byte[] data = read((long) index * pieceLength + begin, Math.min(len, pieceLen(index) - begin));
                    if (spoils.getAndDecrement() > 0) data[0] ^= 1;
                    send(out, 7, concat(head, data));
                }
            }
        } catch (IOException ignored) {
            // the app closed the connection
        }
    }

    private static void send(DataOutputStream out, int id, byte[] p) throws IOException {
        out.writeInt(p.length + 1);
        out.write(id);
        out.write(p);
        out.flush();
    }

    private static int readInt(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    private static void putInt(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24); b[o + 1] = (byte) (v >>> 16); b[o + 2] = (byte) (v >>> 8); b[o + 3] = (byte) v;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** bencode; maps are TreeMaps, so keys come out sorted as the info hash needs. */
    @SuppressWarnings("unchecked")
    static byte[] encode(Object o) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (o instanceof Long) {
            b.write(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (o instanceof byte[] || o instanceof String) {
            byte[] s = o instanceof String ? ((String) o).getBytes(StandardCharsets.UTF_8) : (byte[]) o;
            b.write((s.length + ":").getBytes(StandardCharsets.US_ASCII));
            b.write(s);
        } else if (o instanceof List) {
            b.write('l');
            for (Object x : (List<Object>) o) b.write(encode(x));
            b.write('e');
        } else {
            b.write('d');
            for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) o).entrySet()) {
                b.write(encode(e.getKey()));
                b.write(encode(e.getValue()));
            }
            b.write('e');
        }
        return b.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/com/zenretra/stubs/TorrentStub.java FILE_OR_FOLDER");
            System.exit(2);
        }
        TorrentStub stub = new TorrentStub(new File(args[0]), 262144);
        System.out.println(stub.magnet);
        Thread.currentThread().join();
    }
}
