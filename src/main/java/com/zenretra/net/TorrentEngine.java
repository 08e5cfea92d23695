/*
 * Downloads a magnet-link torrent into the task's directory. run() extracts the 20-byte info hash,
 * fetches and hash-checks the info dictionary from peers, and records size and piece layout on the
 * Task. It then starts up to 24 worker threads that take piece indexes from a retry queue or a
 * shared cursor. Each worker keeps one peer connection, checks each piece by SHA-1, writes it into
 * one output file or across per-file Targets, and marks it in the shared have map, which is saved
 * to a .jtorrent resume file after each write. pause() and abort() set volatile flags and close
 * open connections so workers stop at their next check.
 */
package com.zenretra.net;

import android.content.Context;

import com.zenretra.model.Magnet;
import com.zenretra.model.Task;
import com.zenretra.util.Fmt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;

/** BitTorrent downloader for magnet/infohash tasks.
 *  Flow: parse infohash -> tracker peer discovery -> metadata (ut_metadata) ->
 *  multi-peer piece download -> SHA-1 verify -> output file(s) -> resumable. */
public class TorrentEngine {

    /**
     * onStage and onThreads are called on the thread running run(), while onSpeed and onProgress
     * come from worker threads via tick().
     */
    public interface Progress {
        void onProgress(long done, long total);
        void onSpeed(double bps);
        void onThreads(int n);
        void onStage(String msg);          // short status for the ETA slot, e.g. "正在获取种子信息…"
    }

    /**
     * Milliseconds; the loop in meta() tests it only between discovery rounds, so a round already
     * under way can run past it.
     */
    private static final long META_TIMEOUT = 90000; // total window to fetch metadata

    private final Task task;
    private final Progress cb;
    private volatile boolean paused = false;
    private volatile boolean aborted = false;
    /**
     * Each connection made by connect() is listed here so pause() can close it from another
     * thread; the copy-on-write list lets pause() iterate while workers add.
     */
    private final java.util.List<PeerConn> open = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.concurrent.atomic.AtomicInteger active = new java.util.concurrent.atomic.AtomicInteger(0);

    // resolved torrent layout
    private byte[] infoHash;
    /**
     * Torrent size in bytes, from the top-level "length" or, for multi-file torrents, the sum of
     * file lengths.
     */
    private volatile long total;
    // multi-file support: map torrent pieces onto the per-file outputs
    private java.util.List<Target> targets;
    private File out; // single-file output
    /**
     * Only the keys matter: indexes of pieces written after a hash check in this run or marked
     * done in the resume file.
     */
    private final ConcurrentHashMap<Integer, Boolean> have = new ConcurrentHashMap<>();
    /**
     * Starts at the byte count loadResume() returns; workers add each piece length under the
     * class-wide lock.
     */
    private volatile long doneBytes;
    private volatile double speed;
    /**
     * lastTickTime and lastTickBytes mark the start of the current speed-sampling window used by
     * tick().
     */
    private volatile long lastTickTime;
    private volatile long lastTickBytes;
    /** last failure message, empty if none. */
    private volatile String error = "";
    public String error() { return error; }

    public TorrentEngine(Context ctx, Task task, Progress cb) {
        this.task = task; this.cb = cb;
    }

    /**
     * Closing every connection makes a worker blocked in a peer read fail, after which it sees the
     * flag and leaves its loop; a failing close is ignored.
     */
    public void pause() { paused = true; for (PeerConn pc : open) try { pc.close(); } catch (Exception ig) {} }
    /**
     * aborted is set before pause() so worker catch blocks treat the resulting failures as a stop
     * and do not record them in error.
     */
    public void abort() { aborted = true; pause(); }
    /**
     * Workers catch this InterruptedException silently; run() lets it reach the caller after a
     * pause or abort.
     */
    private void checkStop() throws InterruptedException {
        if (aborted || paused) throw new InterruptedException("stop");
    }

    public void run() throws Exception {
        // 1) infohash
        String hex = Magnet.infoHashHex(task.source);
        byte[] ih = Magnet.infoHashBytes(hex);
        // A missing or wrongly sized hash stops the download before any network work.
        if (ih == null || ih.length != 20) { error = "无法解析磁力哈希"; throw new IOException(error); }

        // 2) metadata via peers
        java.util.Map<String, Object> info = meta(ih);
        // info is a bencoded dict: piece length, pieces, length/files, name
        long pieceLen = asLong(info.get("piece length"));
        byte[] pieces = (byte[]) info.get("pieces");
        // pieces must hold whole 20-byte SHA-1 hashes, so 400 bytes gives 20 pieces; any other
        // length is rejected.
        if (pieceLen <= 0 || pieces == null || pieces.length % 20 != 0) {
            error = "种子元数据损坏"; throw new IOException(error);
        }
        int pieceCount = pieces.length / 20;
        total = asLong(info.get("length"));
        // asLong yields 0 when "length" is absent or not a Long, which sends multi-file torrents
        // to sumFiles().
        if (total <= 0) total = sumFiles(info);
        task.total = total; task.pieceCount = pieceCount; task.pieceLength = (int)pieceLen;
        String name = str(info.get("name"));
        if (name == null || name.isEmpty()) name = Magnet.displayName(task.source);
        task.displayName = name; task.fileName = Fmt.safeName(name);
        // multi-file layout: split torrent pieces into per-file outputs inside the root folder
        buildTargets(info, name);
        File dir = new File(task.dirPath); if (!dir.exists() && !dir.mkdirs()) throw new IOException("无法创建目录");
        // out is set even for multi-file torrents but write() only uses it when targets is null.
        out = task.finalFile();

        // 3) resume
        long resumeBytes = loadResume();
        doneBytes = resumeBytes;

        // 4) peers for the piece download
        java.util.List<PeerDiscovery.Peer> peers = PeerDiscovery.discover(ih, trackers(task.source),
                Math.max(20, task.threads * 2), 25000);
        if (peers.isEmpty()) { error = "未找到可用节点，请检查网络或稍后重试"; throw new IOException(error); }

        // Clamps the worker count to 1..24: 0 threads gives 1, 40 gives 24.
        int n = Math.max(1, Math.min(task.threads, 24));
        if (cb != null) cb.onThreads(n);
        // Next never-issued piece index; every index below it has been handed out at least once.
        final java.util.concurrent.atomic.AtomicInteger cursor = new java.util.concurrent.atomic.AtomicInteger(0);
        // pieces handed out but not fetched (bad hash, lost peer): any worker takes them again first
        final java.util.Queue<Integer> again = new java.util.concurrent.ConcurrentLinkedQueue<>();
        java.util.List<Thread> ts = new java.util.ArrayList<>();
        lastTickTime = System.currentTimeMillis(); lastTickBytes = doneBytes;
        for (int ti = 0; ti < n; ti++) {
            Thread th = new Thread(() -> {
                PeerConn pc = null;
                try {
                    while (!aborted && !paused) {
                        Integer retry = again.poll();
                        // Requeued pieces are served before new ones.
                        int p = retry != null ? retry : cursor.getAndIncrement();
                        // A worker ends once the retry queue is empty and the cursor has passed
                        // the last piece.
                        if (p >= pieceCount) break;
                        if (havePiece(p, resumeBytes)) continue;
                        checkStop();
                        // The last piece is shorter: with total 1,000,000 and pieceLen 262,144
                        // there are 4 pieces and piece 3 gets 1,000,000 − 786,432 = 213,568 bytes.
                        final int len = (int)Math.min(pieceLen, total - p * pieceLen);
                        byte[] data;
                        try {
                            // connect if needed (each worker reuses one connection)
                            if (pc == null) {
                                pc = connect(peers, cursor);
                                // With no reachable peer the worker waits 1.5 s and requeues the
                                // piece so it is not lost.
                                if (pc == null) { Thread.sleep(1500); again.add(p); continue; }
                                pc.readBitfield();
                            }
                            pc.requestPiece(p, len);
                            data = pc.readFullPiece(len, p);
                        } catch (IOException lost) { // the peer dropped or timed out: another one fetches the piece
                            // The connection is dropped and the piece requeued; the worker
                            // connects again on its next turn.
                            pc.close(); pc = null; again.add(p); continue;
                        }
                        // A hash mismatch discards the data and the peer alike, and another
                        // attempt fetches the piece again.
                        if (!verify(data, pieces, p)) { pc.close(); pc = null; again.add(p); continue; }
                        write(p, data, pieceLen);
                        // The lock is the class object, so it is shared by every TorrentEngine
                        // instance in the process.
                        synchronized (TorrentEngine.class) { doneBytes += len; }
                        tick();
                    }
                } catch (InterruptedException ig) {
                } catch (Throwable e) {
                    // keep the first real error so the caller can show a meaningful message
                    if (!aborted && !paused) synchronized (TorrentEngine.class) {
                        // Only the first unexpected worker failure is kept; failures during a
                        // pause or abort are not recorded.
                        if (error.isEmpty()) error = HttpEngine.msg(e);
                    }
                } finally {
                    active.decrementAndGet();
                    if (pc != null) pc.close();
                }
            }, "jisu-bt-" + ti);
            // Daemon threads do not keep the process alive on their own.
            th.setDaemon(true);
            ts.add(th);
            th.start();
        }
        // run() blocks until every worker has ended.
        for (Thread t : ts) t.join();
        // surface the worker fault if nothing else explains a failure
        if (!aborted && !paused && !error.isEmpty()) throw new IOException(error);
        checkStop();
        // Catches the case where all workers ended without every piece fetched, for instance after
        // repeated connection failures.
        if (doneBytes < total) throw new IOException("下载不完整("+doneBytes+"/"+total+")");
        // Reached only when counted bytes cover total, so the resume file is deleted only after a
        // complete download.
        finish();
    }

    /**
     * Tries a shuffled copy so workers tend to spread over different peers; infoHash was set by
     * meta() before this runs.
     */
    private PeerConn connect(java.util.List<PeerDiscovery.Peer> peers, java.util.concurrent.atomic.AtomicInteger cursor) {
        // try peers in random order, return first that succeeds
        java.util.List<PeerDiscovery.Peer> shuffled = new java.util.ArrayList<>(peers);
        java.util.Collections.shuffle(shuffled);
        for (PeerDiscovery.Peer p : shuffled) {
            if (aborted || paused) return null;
            try {
                PeerConn c = new PeerConn(p, infoHash, PeerDiscovery.peerId(), 12000);
                // Registered before use so pause() can close it even mid-transfer.
                open.add(c); active.incrementAndGet();
                return c;
            } catch (Exception e) { /* next */ }
        }
        return null;
    }

    /**
     * Uses only the have map, filled by loadResume() and write().
     */
    private boolean havePiece(int p, long resumeBytes) {
        if (have.containsKey(p)) return true;
        return false;
    }

    /** get metadata via ut_metadata from any willing peer, bounded by META_TIMEOUT.
     *  Fails with a clear Chinese message if no peer delivers it in time. */
    @SuppressWarnings("unchecked")
    private java.util.Map<String, Object> meta(byte[] ih) throws Exception {
        // Stored for connect(), which opens the piece-download connections later.
        infoHash = ih;
        long start = System.currentTimeMillis();
        java.util.List<String> trs = trackers(task.source);
        while (System.currentTimeMillis() - start < META_TIMEOUT) {
            checkStop();
            java.util.List<PeerDiscovery.Peer> peers = PeerDiscovery.discover(ih, trs, 40, 12000);
            if (cb != null) cb.onStage("正在获取种子信息… 已发现 " + peers.size() + " 个节点");
            for (PeerDiscovery.Peer pp : peers) {
                if (aborted || paused) break;
                PeerConn c = null;
                try {
                    c = new PeerConn(pp, ih, PeerDiscovery.peerId(), 12000);
                    c.sendExtendedHandshake(6881);
                    c.readExtendedHandshake();
                    // the metadata is the info dict itself, sent in 16 KiB blocks
                    java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
                    byte[] block;
                    int k = 0;
                    // Blocks are requested from index 0 until a block is empty or enough bytes
                    // arrived; a metadataSize of 40,000 takes blocks 0, 1 and 2 (16,384 + 16,384 +
                    // 7,232).
                    do {
                        c.requestMetadata(k++);
                        block = c.readMetadataBlock();
                        all.write(block);
                    } while (block.length > 0 && all.size() < c.metadataSize);
                    byte[] raw = all.toByteArray();
                    Object o = Bencode.parse(raw);
                    // Accepted only if it parses as a dictionary and its SHA-1 equals the info
                    // hash, so a peer cannot supply a different torrent.
                    if (o instanceof java.util.Map
                            && java.security.MessageDigest.isEqual(
                                java.security.MessageDigest.getInstance("SHA-1").digest(raw), ih)) {
                        c.close();
                        if (cb != null) cb.onStage("种子信息已获取");
                        return (java.util.Map<String, Object>) o;
                    }
                } catch (Throwable e) {
                } finally { if (c != null) c.close(); }
            }
            Thread.sleep(2000); // brief back-off before re-announcing
        }
        error = "获取种子信息超时（未找到可用的元数据提供者）";
        throw new IOException(error);
    }

    /**
     * Collects the magnet's decoded "tr" values without duplicates or empties, then appends
     * built-in announce URLs not already present.
     */
    private java.util.List<String> trackers(String magnet) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String v : allParams(magnet, "tr")) if (!v.isEmpty() && !out.contains(v)) out.add(v);
        String[] defaults = {
            "udp://tracker.opentrackr.org:1337/announce",
            "udp://open.demonii.com:1337/announce",
            "udp://tracker.openbittorrent.com:6969/announce",
            "udp://exodus.desync.com:6969/announce",
            "udp://tracker.torrent.eu.org:451/announce",
            "http://tracker.opentrackr.org:1337/announce",
        };
        for (String d : defaults) if (!out.contains(d)) out.add(d);
        return out;
    }
    /**
     * Finds each "key=" occurrence, takes text up to the next '&' or the end, and URL-decodes it,
     * keeping the raw text if decoding fails. The search resumes one character past the match, and
     * collection stops at 31 values.
     */
    private static java.util.List<String> allParams(String m, String key) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (m == null) return out; String k = key + "=";
        int from = 0;
        while (true) {
            int i = m.indexOf(k, from); if (i < 0) break;
            int j = m.indexOf('&', i);
            String v = j < 0 ? m.substring(i + k.length()) : m.substring(i + k.length(), j);
            try { out.add(java.net.URLDecoder.decode(v, "UTF-8")); } catch (Exception e) { out.add(v); }
            from = i + 1;
            if (out.size() > 30) break;
        }
        return out;
    }

    /**
     * The file is "pieceLen,b0,b1,...|bits"; only the part before '|' is read. "262144,1,0,1|160"
     * marks pieces 0 and 2 and returns 524,288. Any error returns 0, though have may already hold
     * the pieces read so far.
     */
    private long loadResume() {
        File f = new File(task.dirPath, task.fileName + ".jtorrent");
        try {
            if (!f.exists()) return 0;
            String s = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
            int bar = s.indexOf('|');
            String head = bar < 0 ? s : s.substring(0, bar);
            String[] hs = head.split(",");
            long acc = 0;
            // tokens: pieceLen, then 1/0 per piece
            int pl = task.pieceLength > 0 ? task.pieceLength : Integer.parseInt(hs[0]);
            for (int i = 1; i < hs.length; i++) {
                if ("1".equals(hs[i])) { have.put(i - 1, true); acc += pl; }
            }
            return acc;
        } catch (Exception e) { return 0; }
    }

    /**
     * One output file covering bytes [start, start + length) of the concatenated torrent data.
     */
    private static final class Target {
        final File file; final long start; final long length;
        Target(File f, long s, long l) { this.file = f; this.start = s; this.length = l; }
    }

    /** A failed write leaves the piece unmarked and fails the download (disk full, no access). */
    private void write(int piece, byte[] data, long pieceLen) throws IOException {
        long off = piece * pieceLen;
        int pos = 0; int left = data.length; long cur = off;
        if (targets != null) {
            for (Target t : targets) {
                if (left <= 0) break;
                long tEnd = t.start + t.length;
                if (cur >= tEnd) continue;
                int take = (int) Math.min(left, tEnd - cur);
                if (!t.file.exists()) { t.file.getParentFile().mkdirs(); }
                try (RandomAccessFile raf = new RandomAccessFile(t.file, "rw")) {
                    raf.seek(cur - t.start);
                    raf.write(data, pos, take);
                }
                pos += take; left -= take; cur += take;
            }
        } else {
            // A single-file output is created once at full size so pieces can be written at any
            // offset.
            if (!out.exists()) { try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) { raf.setLength(total); } }
            try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
                raf.seek(off); raf.write(data);
            }
        }
        // Marked only after a successful write, then the resume file is rewritten after every
        // piece.
        have.put(piece, true);
        saveResume(pieceLen);
    }
    /**
     * Leaves targets null when there is no "files" list. Path segments are joined with '/'; an
     * empty path becomes file_ plus the file's index. Starts accumulate in list order, and
     * non-dictionary entries are skipped without advancing the offset.
     */
    private void buildTargets(java.util.Map<String, Object> info, String rootName) {
        targets = null;
        Object fs = info.get("files");
        if (!(fs instanceof java.util.List)) return;
        File root = new File(task.dirPath, Fmt.safeName(rootName));
        java.util.List<Target> list = new java.util.ArrayList<>();
        long acc = 0;
        for (Object x : (java.util.List<Object>) fs) {
            if (!(x instanceof java.util.Map)) continue;
            java.util.Map<?, ?> fm = (java.util.Map<?, ?>) x;
            long len = asLong(fm.get("length"));
            StringBuilder rel = new StringBuilder();
            Object pathList = fm.get("path");
            if (pathList instanceof java.util.List) {
                for (Object seg : (java.util.List<Object>) pathList) {
                    if (rel.length() > 0) rel.append('/');
                    rel.append(str(seg));
                }
            }
            if (rel.length() == 0) rel.append("file_").append(list.size());
            String safe = Fmt.safeName(rel.toString());
            list.add(new Target(new File(root, safe), acc, len));
            acc += len;
        }
        targets = list;
    }

    /**
     * Synchronized so concurrent workers do not interleave writes; the whole file is rewritten
     * each time. After '|' each group of 8 pieces is appended as a decimal number, first piece in
     * the high bit.
     */
    private synchronized void saveResume(long pieceLen) {
        try {
            File f = new File(task.dirPath, task.fileName + ".jtorrent");
            StringBuilder sb = new StringBuilder();
            sb.append(pieceLen).append(",");
            for (int i = 0; i < task.pieceCount; i++) { if (i>0) sb.append(','); sb.append(have.containsKey(i)?'1':'0'); }
            sb.append('|');
            StringBuilder bits = new StringBuilder();
            for (int i = 0; i < task.pieceCount; i+=8) {
                int v = 0; for (int b = 0; b < 8; b++) { if ((i+b)<task.pieceCount && have.containsKey(i+b)) v |= (0x80>>b); }
                bits.append(v);
            }
            java.nio.file.Files.write(f.toPath(), (sb.toString()+bits.toString()).getBytes("UTF-8"));
        } catch (Exception ig) {}
    }

    /**
     * Updates at most every 450 ms, blending 40% old speed with 60% new: speed 1,000 and 2,000
     * bytes over 500 ms (4,000 B/s) gives 2,800.
     */
    private void tick() {
        long now = System.currentTimeMillis(); long dt = now - lastTickTime;
        if (dt >= 450) {
            double inst = (doneBytes - lastTickBytes)*1000.0/dt;
            speed = speed*0.4 + inst*0.6; lastTickTime = now; lastTickBytes = doneBytes;
            if (cb != null) { cb.onSpeed(speed); cb.onProgress(doneBytes, total); }
        }
    }

    /**
     * Compares the digest against the 20-byte slice starting at idx*20; any exception counts as a
     * mismatch.
     */
    private boolean verify(byte[] data, byte[] pieces, int idx) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] h = md.digest(data);
            for (int i=0;i<20;i++) if (h[i] != pieces[idx*20+i]) return false;
            return true;
        } catch (Exception e) { return false; }
    }

    private long sumFiles(java.util.Map<String, Object> info) {
        Object f = info.get("files"); if (!(f instanceof java.util.List)) return 0;
        long acc = 0;
        for (Object x : (java.util.List<Object>)f) if (x instanceof java.util.Map) acc += asLong(((java.util.Map<String,Object>)x).get("length"));
        return acc;
    }
    /**
     * A failed delete is ignored; downloaded is set to total either way.
     */
    private void finish() {
        try { File f = new File(task.dirPath, task.fileName + ".jtorrent"); if (f.exists()) f.delete(); } catch (Exception ig) {}
        task.downloaded = total;
    }

    /**
     * Anything other than a Long, including null, yields 0.
     */
    private static long asLong(Object o) { return (o instanceof Long) ? (Long)o : 0L; }
    private static String str(Object o) {
        // Bencoded strings arrive as byte arrays and are decoded as UTF-8.
        if (o instanceof byte[]) return new String((byte[])o, java.nio.charset.StandardCharsets.UTF_8);
        return o == null ? null : o.toString();
    }
}
