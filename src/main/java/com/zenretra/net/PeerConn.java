/*
 * Holds one TCP connection to a single peer and speaks the length-prefixed peer wire protocol over
 * it. The constructor connects and completes the fixed 68-byte handshake before returning. Callers
 * then either run the extended handshake (sendExtendedHandshake, then readExtendedHandshake) to
 * learn the peer's ut_metadata id before requestMetadata and readMetadataBlock, or call
 * readBitfield and then requestPiece and readFullPiece to fetch a piece. Every framed message
 * passes through write and readMessage. The public fields have, remotePeerId, peerMetadataId,
 * metadataSize and downloadedFrom are filled by these reads for callers to inspect.
 */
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
import java.util.TreeMap;

/**
 * 一条到单个 peer 的连接：握手、扩展握手、ut_metadata 元数据拉取、
 * bitfield 解析、请求/接收整块。
 */
public final class PeerConn implements AutoCloseable {
    /** 单个 request 的最大长度：对端会断开请求超过 16 KiB 的连接。 */
    public static final int MAX_BLOCK = 16384;

    /**
     * Created in the constructor and released by close; a failure during construction closes them
     * before the exception is rethrown.
     */
    private Socket sock;
    private DataInputStream in;
    private DataOutputStream out;
    /**
     * Both are written verbatim into the handshake: the hash at offsets 28..47 and the local id at
     * 48..67.
     */
    private final byte[] infoHash;
    private final byte[] peerId;
    /**
     * Bytes 48..67 of the peer's handshake reply.
     */
    public byte[] remotePeerId;
    /**
     * Piece indices the peer advertised, from bitfield bits and from have messages, all gathered
     * by readBitfield.
     */
    public Set<Integer> have = new HashSet<>();
    /**
     * Running total of payload bytes accepted by readFullPiece, counting bytes that overlap
     * earlier blocks again.
     */
    public int downloadedFrom;
    /** 对端扩展握手里的 ut_metadata 消息 id 与元数据大小。 */
    public int peerMetadataId;
    /**
     * Stays 0 unless readExtendedHandshake sees an integer metadata_size.
     */
    public long metadataSize;
    /**
     * Set by close; write checks it and refuses to send afterwards.
     */
    private boolean closed;

    /**
     * The same timeoutMs bounds the connect and every later read, so a peer that stays silent that
     * long makes any read throw.
     */
    public PeerConn(PeerDiscovery.Peer peer, byte[] infoHash, byte[] peerId, int timeoutMs) throws IOException {
        this.peerId = peerId;
        this.infoHash = infoHash;
        sock = new Socket();
        try {
            // Small control messages such as request go out immediately rather than waiting for
            // Nagle coalescing.
            sock.setTcpNoDelay(true);
            sock.connect(new InetSocketAddress(peer.ip, peer.port), timeoutMs);
            sock.setSoTimeout(timeoutMs);
            in = new DataInputStream(sock.getInputStream());
            out = new DataOutputStream(sock.getOutputStream());
            handshake();
        } catch (IOException e) { close(); throw e; }
    }

    private void handshake() throws IOException {
        byte[] pstr = "BitTorrent protocol".getBytes("ASCII");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(19);
        bo.write(pstr);
        bo.write(new byte[]{0, 0, 0, 0, 0, 0x10, 0, 0}); // 保留位：支持扩展协议
        bo.write(infoHash);
        bo.write(peerId);
        // 握手不分帧：原样发出 68 字节，对端也原样回 68 字节；其后的 bitfield 留给 readBitfield
        out.write(bo.toByteArray());
        out.flush();
        byte[] resp = readHandshake();
        // readHandshake always returns exactly 68 bytes, so in practice the first byte, the
        // protocol string length, decides.
        if (resp.length < 68 || resp[0] != 19) throw new IOException("bad handshake");
        // The peer id follows 1 length byte, 19 protocol bytes, 8 reserved bytes and the 20-byte
        // hash.
        remotePeerId = Arrays.copyOfRange(resp, 48, 68);
    }

    // ---------------- Extended handshake (ut_metadata, ut_pex) ----------------
    public void sendExtendedHandshake(int myPort) throws IOException {
        // The inner m map assigns local extension ids 1 and 2, so peers address ut_metadata
        // messages to us with id 1; p advertises the listen port and reqq the request queue depth.
        Map<String, Object> m = new HashMap<>();
        Map<String, Object> inner = new HashMap<>();
        inner.put("ut_metadata", 1L); // local msg id
        inner.put("ut_pex", 2L);
        m.put("m", inner);
        m.put("v", "ZenreTra 1.0");
        m.put("p", (long) myPort);
        m.put("reqq", 250L);
        byte[] benc = Bencode.encode(m);
        write(20, concat(new byte[]{0}, benc)); // msg 20 = extension, 扩展 id 0 = 扩展握手
    }

    /** 接收对端 extension handshake：记下对端的 ut_metadata id 与元数据大小后返回。 */
    public void readExtendedHandshake() throws IOException {
        // Reads up to 12 messages and skips any that are not extension id 0, including bitfield,
        // have and empty keep-alives. A payload that does not decode to a dict also keeps the loop
        // going, and running out of tries throws.
        for (int i = 0; i < 12; i++) {
            byte[] p = readMessage();
            if (p.length > 2 && p[0] == 20 && p[1] == 0) {
                Object decoded = Bencode.parse(Arrays.copyOfRange(p, 2, p.length));
                if (decoded instanceof Map) {
                    Object mm = ((Map<?, ?>) decoded).get("m"), size = ((Map<?, ?>) decoded).get("metadata_size");
                    Object id = mm instanceof Map ? ((Map<?, ?>) mm).get("ut_metadata") : null;
                    // If the peer omits ut_metadata, peerMetadataId keeps its previous value, 0 at
                    // first.
                    if (id instanceof Long) peerMetadataId = (int) (long) (Long) id;
                    if (size instanceof Long) metadataSize = (Long) size;
                    return;
                }
            }
        }
        throw new IOException("未收到扩展握手");
    }

    /** 发送种子元数据请求：第 piece 块（每块 16 KiB）。 */
    public void requestMetadata(int piece) throws IOException {
        // A TreeMap iterates its keys sorted, so msg_type comes before piece.
        Map<String, Object> m = new TreeMap<>();
        m.put("msg_type", 0L); // 0 = request
        m.put("piece", (long) piece);
        // The first payload byte must be the peer's ut_metadata id, so readExtendedHandshake has
        // to run first; the cast keeps only the low 8 bits.
        write(20, concat(new byte[]{(byte) peerMetadataId}, Bencode.encode(m)));
    }

    public byte[] readMetadataBlock() throws IOException {
        // Up to 24 messages are tried. Non-extension messages and undecodable or non-dict payloads
        // are skipped, and byte 1, the extension id, is not examined.
        for (int i = 0; i < 24; i++) {
            byte[] p = readMessage();
            if (p.length < 2 || p[0] != 20) continue;
            byte[] benc = Arrays.copyOfRange(p, 2, p.length);
            Object decoded;
            try { decoded = Bencode.parse(benc); } catch (Exception e) { continue; }
            if (!(decoded instanceof Map)) continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> root = (Map<String, Object>) decoded;
            Object ty = root.get("msg_type");
            Object piece = root.get("piece");
            // Only msg_type 1, a data reply, returns; other replies are read past. For example, a
            // 40-byte dict followed by 16384 bytes yields p[42..].
            if (ty instanceof Long && ((Long) ty) == 1 && piece instanceof Long) {
                // 元数据紧跟在字典之后（字典按读入的键序重新编码即得其原长）
                return Arrays.copyOfRange(p, 2 + Bencode.encode(root).length, p.length);
            }
        }
        throw new IOException("未收到种子元数据");
    }

    /** 发出 interested，读取对端的 bitfield（5）与 have（4），收到 unchoke（1）后即可请求。 */
    public void readBitfield() throws IOException {
        // interested goes first so the peer may answer with unchoke. The loop returns on unchoke
        // or silently after 12 messages without it.
        write(2, new byte[0]); // interested
        for (int i = 0; i < 12; i++) {
            byte[] p = readMessage();
            if (p.length < 1) continue;
            // p[0] is a signed byte, so ids of 128 and above become negative and match no branch.
            int id = p[0];
            if (id == 5) { // bitfield
                // Bit b sits in payload byte b/8 after the id byte, most significant bit first.
                // For example, a first byte 0xA0 marks pieces 0 and 2. Set padding bits in the
                // last byte are added as well.
                int bits = (p.length - 1) * 8;
                for (int b = 0; b < bits; b++)
                    if (((p[b / 8 + 1]) & (0x80 >> (b % 8))) != 0) have.add(b);
            } else if (id == 4 && p.length >= 5) { // have
                have.add(readInt(p, 1));
            } else if (id == 1) { // unchoke
                return;
            }
        }
    }

    // ---------------- 下载某个块 ----------------
    /** 请求整个分片：按 MAX_BLOCK 分块，每块一条 request [index][begin][length]。 */
    public void requestPiece(int index, int length) throws IOException {
        // With length 40000, requests start at begins 0, 16384 and 32768, with lengths 16384,
        // 16384 and 7232; length 0 sends nothing.
        for (int begin = 0; begin < length; begin += MAX_BLOCK) {
            int len = Math.min(MAX_BLOCK, length - begin);
            // The payload is index, begin and length, each a big-endian 32-bit value.
            byte[] p = new byte[12];
            int o = 0;
            p[o++] = (byte) (index >>> 24);
            p[o++] = (byte) (index >>> 16);
            p[o++] = (byte) (index >>> 8);
            p[o++] = (byte) index;
            p[o++] = (byte) (begin >>> 24);
            p[o++] = (byte) (begin >>> 16);
            p[o++] = (byte) (begin >>> 8);
            p[o++] = (byte) begin;
            p[o++] = (byte) (len >>> 24);
            p[o++] = (byte) (len >>> 16);
            p[o++] = (byte) (len >>> 8);
            p[o] = (byte) len;
            write(6, p); // request id
        }
    }

    public byte[] readBlock() throws IOException {
        // Up to 96 messages are examined. Anything other than piece or request is dropped, and
        // throwing follows if no piece arrives.
        for (int i = 0; i < 96; i++) {
            byte[] p = readMessage();
            if (p.length >= 9 && p[0] == 7) return p; // piece: [7][piece_index][begin][data]
            if (p.length >= 13 && p[0] == 6) { // 对端发来 request：以相同参数回发 request
                // Index is read at offset 1 and length at offset 9; begin at offset 5 is not used.
                int idx = readInt(p, 1), len = readInt(p, 9);
                requestPiece(idx, len);
            }
        }
        throw new IOException("等待数据块超时");
    }

    public byte[] readFullPiece(int expectedLen, int expectedIndex) throws IOException {
        // The BitSet marks which byte offsets have arrived, so duplicate or overlapping blocks add
        // only their new bytes to filled.
        byte[] out = new byte[expectedLen];
        BitSet received = new BitSet(expectedLen);
        int filled = 0;
        while (filled < expectedLen) {
            byte[] b = readBlock();
            int pieceIdx = readInt(b, 1);
            int begin = readInt(b, 5);
            byte[] data = Arrays.copyOfRange(b, 9, b.length);
            // Blocks for another piece, or ones that would overrun the buffer, are ignored but
            // still use up a readBlock call. The loop ends only when every byte is filled or
            // readBlock throws.
            if (pieceIdx == expectedIndex && begin >= 0 && begin <= expectedLen - data.length) {
                System.arraycopy(data, 0, out, begin, data.length);
                int end = begin + data.length;
                // If bytes 0..16383 are already set, a 16384-byte block at begin 8192 overlaps
                // 8192 of them and adds 16384 - 8192 = 8192.
                filled += data.length - received.get(begin, end).cardinality();
                received.set(begin, end);
                downloadedFrom += data.length;
            }
        }
        return out;
    }

    /**
     * Big-endian 32-bit read; masking each byte with 0xff removes sign extension.
     */
    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---------------- 帧收发 ----------------
    /** 一条消息：4 字节长度（含 id），1 字节 id，其后是载荷。 */
    private void write(int id, byte[] payload) throws IOException {
        if (closed) throw new IOException("closed");
        // The length prefix counts the id byte, so an empty payload such as interested goes out as
        // length 1.
        out.writeInt(payload.length + 1);
        out.writeByte(id);
        out.write(payload);
        out.flush();
    }

    /** 对端的 68 字节握手。 */
    private byte[] readHandshake() throws IOException {
        byte[] data = new byte[68];
        in.readFully(data);
        return data;
    }

    /** 下一条消息：[id][载荷]；keep-alive 为空数组。 */
    private byte[] readMessage() throws IOException {
        // Length 0, a keep-alive, returns an empty array that callers' length checks skip.
        // Negative lengths and lengths above 16777215 are rejected before allocating.
        int len = in.readInt();
        if (len < 0 || len > 0xFFFFFF) throw new IOException("消息长度异常");
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    @Override public void close() {
        // Errors are swallowed so close also works after a partial construction; in is not closed
        // separately because closing the socket closes its streams.
        closed = true;
        try { if (out != null) out.close(); } catch (Exception ignored) {}
        try { if (sock != null) sock.close(); } catch (Exception ignored) {}
    }
}
