package com.zenretra.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一条到单个 peer 的连接：握手、扩展握手、ut_metadata 元数据拉取、
 * bitfield 解析、请求/接收整块。
 */
public final class PeerConn implements AutoCloseable {
    public static final int MAX_BLOCK = 32768;

    private Socket sock;
    private DataInputStream in;
    private DataOutputStream out;
    private final byte[] infoHash;
    private final byte[] peerId;
    public byte[] remotePeerId;
    public Set<Integer> have = new HashSet<>();
    public int downloadedFrom;
    private boolean closed;

    public PeerConn(PeerDiscovery.Peer peer, byte[] infoHash, byte[] peerId, int timeoutMs) throws IOException {
        this.peerId = peerId;
        this.infoHash = infoHash;
        sock = new Socket();
        sock.setTcpNoDelay(true);
        sock.connect(new InetSocketAddress(peer.ip, peer.port), timeoutMs);
        sock.setSoTimeout(timeoutMs);
        in = new DataInputStream(sock.getInputStream());
        out = new DataOutputStream(sock.getOutputStream());
        handshake();
    }

    private void handshake() throws IOException {
        byte[] pstr = "BitTorrent protocol".getBytes("ASCII");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(19);
        bo.write(pstr);
        bo.write(new byte[8]); // 保留位
        bo.write(infoHash);
        bo.write(peerId);
        write(0, bo.toByteArray());
        byte[] resp = read();
        if (resp.length < 68 || resp[0] != 19) throw new IOException("bad handshake");
        remotePeerId = Arrays.copyOfRange(resp, 48, 68);
        payload(); // 读掉握手后的下一条消息
    }

    // ---------------- Extended handshake (ut_metadata, ut_pex) ----------------
    public void sendExtendedHandshake(int myPort) throws IOException {
        Map<String, Object> m = new HashMap<>();
        Map<String, Object> inner = new HashMap<>();
        inner.put("ut_metadata", 1L); // local msg id
        inner.put("ut_pex", 2L);
        m.put("m", inner);
        m.put("v", "ZenreTra 1.0");
        m.put("p", (long) myPort);
        m.put("reqq", 250L);
        Map<String, Object> payload = new HashMap<>();
        payload.put("m", m);
        payload.put("v", 2L);
        byte[] benc = Bencode.encode(payload);
        write(20, benc); // msg 20 = extension
    }

    /** 接收对端 extension handshake：读到一条可解析为字典的扩展消息即返回。 */
    public void readExtendedHandshake() throws IOException {
        for (int i = 0; i < 12; i++) {
            byte[] p = payload();
            if (p.length > 2 && p[0] == 20) {
                Object decoded = Bencode.parse(Arrays.copyOfRange(p, 2, p.length));
                if (decoded instanceof Map) return;
            }
        }
    }

    /** 发送种子元数据请求。 */
    public void requestMetadata() throws IOException {
        byte[] m = new byte[]{0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
        m = Bencode.encode(m);
        write(20, m);
    }

    public byte[] readMetadataBlock() throws IOException {
        for (int i = 0; i < 24; i++) {
            byte[] p = payload();
            if (p.length < 2 || p[0] != 20) continue;
            byte[] benc = Arrays.copyOfRange(p, 2, p.length);
            Object decoded;
            try { decoded = Bencode.parse(benc); } catch (Exception e) { continue; }
            if (!(decoded instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> root = (Map<String, Object>) decoded;
            Object ty = root.get("msg_type");
            Object piece = root.get("piece");
            if (ty instanceof Long && ((Long) ty) == 1 && piece instanceof Long) {
                Object data = root.get("data");
                if (data instanceof byte[]) return (byte[]) data;
            }
        }
        throw new IOException("未收到种子元数据");
    }

    /** 读取对端的 bitfield（5）；收到 1 时视为对端拥有全部分片。 */
    public void readBitfield() throws IOException {
        for (int i = 0; i < 12; i++) {
            byte[] p = payload();
            if (p.length < 1) continue;
            int id = p[0];
            if (id == 5) { // bitfield
                int bits = (p.length - 1) * 8;
                for (int b = 0; b < bits; b++)
                    if (((p[b / 8 + 1]) & (0x80 >> (b % 8))) != 0) have.add(b);
                return;
            } else if (id == 1) {
                have.clear();
                for (int b = 0; b < p.length * 8; b++) have.add(b); // assume full seeding
                return;
            }
        }
    }

    // ---------------- 下载某个块 ----------------
    public void requestPiece(int index, int length) throws IOException {
        byte[] p = new byte[13];
        int o = 0;
        p[o++] = 6; // request id
        p[o++] = (byte) (index >>> 24);
        p[o++] = (byte) (index >>> 16);
        p[o++] = (byte) (index >>> 8);
        p[o++] = (byte) index;
        p[o++] = (byte) (length >>> 24);
        p[o++] = (byte) (length >>> 16);
        p[o++] = (byte) (length >>> 8);
        p[o++] = (byte) length;
        p[o] = 0;
        write(0, p);
    }

    public byte[] readBlock() throws IOException {
        for (int i = 0; i < 96; i++) {
            byte[] p = payload();
            if (p.length >= 9 && p[0] == 9) return p; // [9][begin][piece_index][data]
            if (p.length > 0 && p[0] == 6) { // 对端发来 request：以相同参数回发 request
                int idx = readInt(p, 1), len = readInt(p, 5);
                requestPiece(idx, len);
            }
        }
        throw new IOException("等待数据块超时");
    }

    public byte[] readFullPiece(int expectedLen, int expectedIndex) throws IOException {
        byte[] out = new byte[expectedLen];
        BitSet received = new BitSet(expectedLen);
        int filled = 0;
        while (filled < expectedLen) {
            byte[] b = readBlock();
            int begin = readInt(b, 1);
            int pieceIdx = readInt(b, 5);
            byte[] data = Arrays.copyOfRange(b, 9, b.length);
            if (pieceIdx == expectedIndex && begin >= 0 && begin <= expectedLen - data.length) {
                System.arraycopy(data, 0, out, begin, data.length);
                int end = begin + data.length;
                filled += data.length - received.get(begin, end).cardinality();
                received.set(begin, end);
                downloadedFrom += data.length;
            }
        }
        return out;
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    // ---------------- 帧收发 ----------------
    private void write(int id, byte[] payload) throws IOException {
        if (closed) throw new IOException("closed");
        int len = payload.length;
        out.writeByte(len >>> 16);
        out.writeByte(len >>> 8);
        out.writeByte(len);
        out.writeByte(id);
        out.write(payload);
        out.flush();
    }

    private byte[] read() throws IOException {
        int len = in.read();          if (len < 0) throw new IOException("连接已断开");
        int b = in.read();            if (b < 0) throw new IOException("连接已断开");
        len = (len << 8) | b;
        b = in.read();                if (b < 0) throw new IOException("连接已断开");
        len = (len << 8) | b;
        in.read(); // 丢弃 message id
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    private byte[] payload() throws IOException {
        int len = in.read();          if (len < 0) throw new IOException("连接已断开");
        int b = in.read();            if (b < 0) throw new IOException("连接已断开");
        len = (len << 8) | b;
        b = in.read();                if (b < 0) throw new IOException("连接已断开");
        len = (len << 8) | b;
        int id = in.read();           if (id < 0) throw new IOException("连接已断开");
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    @Override public void close() {
        closed = true;
        try { if (out != null) out.close(); } catch (Exception ignored) {}
        try { if (sock != null) sock.close(); } catch (Exception ignored) {}
    }
}
