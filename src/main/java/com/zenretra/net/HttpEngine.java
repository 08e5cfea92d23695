/*
 * Downloads one HTTP resource into a part file, fetching byte ranges on several threads when the
 * server reports range support and reading one plain stream otherwise. run probes the URL, records
 * size and validators on the task, restores or plans a per-piece bitmap, preallocates the file,
 * lets workers claim pending pieces through a shared cursor, and finally moves the part file to
 * the final name. After each finished piece a key=value state file and a bit-packed bitmap file
 * are rewritten, so a later run whose probe returns the same size, ETag and Last-Modified resumes
 * from them. pause and abort stop the workers, and progress and smoothed speed go to the callback.
 */
package com.zenretra.net;

import android.content.Context;

import com.zenretra.model.Task;
import com.zenretra.util.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP / HTTPS 多线程分片下载器。
 *
 * <p>工作机制：
 * <ol>
 *   <li><b>Probe</b>：以 {@code Range: bytes=0-0} 请求一次，从 {@code Content-Range: …/total} 或
 *       {@code Content-Length} 拿到总大小，确认 {@code Accept-Ranges: bytes}。</li>
 *   <li><b>分片</b>：按 512KB ~ 8MB 切割整个文件，每段由 bitmap 标记完成。</li>
 *   <li><b>状态</b>：状态文件（key=value）+ {@code .jisubm} bitmap 文件，断点续传直接读。</li>
 *   <li><b>并发</b>：N 个工作线程各拿一片 HTTP Range 流写入
 *       随机偏移（{@link RandomAccessFile#setLength} 预留 + seek-write）。</li>
 *   <li><b>速度</b>：至少间隔 450ms 回调一次速度，指数滑动平均缓和显示。</li>
 * </ol>
 *
 * <p>服务器不支持 Range 则降级到单线程；分片失败按递增间隔重试。
 */
public class HttpEngine {

    /** 网络下载进度回调接口 */
    public interface Progress {
        /** 进度回调 @param bytes 当前下载字节数 @param total 总字节数 */
        void onProgress(long bytes, long total);
        /** 速度回调 @param bytesPerSec 当前下载速度（字节/秒） */
        void onSpeed(double bytesPerSec);
        /** 线程数回调 @param n 正在使用的线程数 */
        void onThreads(int n);
    }

    /**
     * Buffer size used for every network read and file copy, 32 KiB.
     */
    private static final int BUF = 32 * 1024;
    /**
     * Tried in order by parseHttpDate: the three HTTP-date forms (IMF-fixdate, RFC 850 and
     * asctime), parsed in US locale as GMT.
     */
    private static final String[] HTTP_DATE_FMT = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy"
    };

    private final Task task;
    private final Progress cb;
    /**
     * Read by checkStop; nothing in this class sets them back to false.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private final AtomicBoolean aborted = new AtomicBoolean(false);
    /**
     * Filled by parallel as workers start; the copy-on-write list lets pause iterate it safely
     * while threads are still being added.
     */
    private final List<Thread> workers = new CopyOnWriteArrayList<>();

    // state
    private long total = -1;
    /**
     * Byte length of every piece but the last; the last piece is the remainder of total.
     */
    private int pieceSize;
    /**
     * One flag per piece, set only after the whole piece is written; workers update it under
     * writeLock.
     */
    private boolean[] bitmap;
    private File part;
    private File meta;
    /**
     * Each worker opens its own RandomAccessFile, and this lock keeps seek+write, the doneBytes
     * update and bitmap/state saving from interleaving between workers.
     */
    private final Object writeLock = new Object();
    /**
     * Bytes written so far, restored from the bitmap on resume; tick compares it with
     * lastTickBytes to get a rate.
     */
    private volatile long doneBytes;      // for speed & progress
    private volatile long lastTickBytes;
    private volatile long lastTickTime;
    private volatile double speed;

    // ---------- lifecycle ----------

    public HttpEngine(Context ctx, Task task, Progress cb) {
        this.task = task; this.cb = cb;
    }

    /**
     * First failure message, kept for error(); an empty string means no failure has been recorded.
     */
    private volatile String error = "";

    public String error() { return error; }

    /** 暂停下载，中断所有工作线程 */
    public void pause() {
        // Interrupting wakes a worker waiting in join or in the retry sleep; a worker blocked in a
        // read sees the flag at its next checkStop.
        paused.set(true);
        for (Thread t : workers) t.interrupt();
    }

    /** 中止下载（同时设置暂停状态） */
    public void abort() { aborted.set(true); pause(); }

    /**
     * Workers call this between pieces and between buffer reads; the exception unwinds them
     * without being recorded as an error.
     */
    private void checkStop() throws InterruptedException {
        if (aborted.get()) throw new InterruptedException("abort");
        if (paused.get())  throw new InterruptedException("pause");
    }

    /** 主入口：执行多线程分片下载 */
    public void run() throws Exception {
        // Probe failure is fatal here; it has no fallback to a single-thread download.
        Probe p = probe(task.source);
        if (!p.ok) { error = p.error; throw new IOException(error); }
        total = p.total;
        // The task gets the fresh validators before loadState runs, because loadState compares the
        // saved etag and lm against these task fields.
        task.total = total;
        task.etag = p.etag;
        task.lastModified = p.lastModified;
        File dir = new File(task.dirPath);
        if (!dir.exists() && !dir.mkdirs())
            throw new IOException("无法创建目录: " + task.dirPath);
        part = task.partFile();
        meta = task.stateFile();

        // A server that allows ranges but gives no size takes the single-stream path, since pieces
        // cannot be planned without total.
        boolean supportsRange = p.acceptRanges && total > 0;
        if (supportsRange) {
            // Bytes already in the part file count as available, since that file is reused and
            // only grows to total.
            long avail = dir.getUsableSpace() + (part.exists() ? part.length() : 0);
            if (total > avail) {
                error = "磁盘空间不足: " + total;
                throw new IOException(error);
            }
        }
        // Saved state is only consulted in range mode; the single path always starts from byte 0.
        boolean hasState = supportsRange && loadState();
        if (supportsRange) {
            if (!hasState) {
                pieceSize = choosePieceSize(total);
                bitmap = new boolean[pieceCount()];
                doneBytes = 0;
            }
            // A restored bitmap with every piece marked skips the network and goes straight to
            // finish.
            if (doneBytes >= total) { finish(); return; }
            // prealloc also writes the first state file, so the plan is on disk before any piece
            // completes.
            prealloc(total);
            parallel(p.etag, p.lastModified);
        } else {
            // Here the part file is overwritten from the start, whether or not earlier data
            // exists.
            single();
        }
        // Workers swallow the pause interrupt and parallel then returns normally, so this check
        // keeps a paused or aborted download from reaching finish with missing pieces.
        checkStop();
        finish();
    }

    // ---------- piece planning ----------

    private int choosePieceSize(long total) {
        // Aims for about one piece per thread, then rounds up to the first candidate; e.g. 3 MB
        // with 4 threads gives target 786432 and picks 1 MB, while 100 MB with 4 threads exceeds
        // every candidate and gets 8 MB.
        int threads = Math.max(1, task.threads);
        long target = Math.max(1, total / threads);
        // 拿到一个 512K ~ 8M 的合理粒度
        long[] cands = {512 * 1024, 1024 * 1024, 2 * 1024 * 1024, 4 * 1024 * 1024, 8 * 1024 * 1024};
        for (long c : cands) if (c >= target) return (int) c;
        return 8 * 1024 * 1024;
    }

    private int pieceCount() {
        // Ceiling division; total 10,000,000 with 4 MiB pieces gives 3 pieces, the last holding
        // 1,611,392 bytes.
        return (int) ((total + pieceSize - 1) / pieceSize);
    }

    private boolean loadState() {
        // Both the part file and the state file must exist; a missing bitmap file makes
        // readAllBytes throw, which also returns false.
        if (!part.exists() || !meta.exists()) return false;
        try {
            String s = new String(java.nio.file.Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8);
            // critical fields: total, ps, etag, lm
            long tot = -1; int ps = -1; String et = ""; long lmv = 0;
            // Entries are separated by ';' and split at the first '=', so an etag value containing
            // '=' is kept whole; unknown keys are ignored.
            for (String kv : s.split(";")) {
                String[] a = kv.split("=", 2);
                if (a.length != 2) continue;
                if (a[0].equals("total")) tot = Long.parseLong(a[1]);
                else if (a[0].equals("ps")) ps = Integer.parseInt(a[1]);
                else if (a[0].equals("etag")) et = a[1];
                else if (a[0].equals("lm")) lmv = Long.parseLong(a[1]);
            }
            // Saved state is reused only if it matches the size and validators just probed.
            // Otherwise a new plan is made and the old pieces are downloaded again.
            if (tot <= 0 || ps <= 0 || tot != total) return false;
            if (!et.equals(task.etag) || lmv != task.lastModified) return false;
            // A part file shorter than total cannot hold all the marked pieces, so the plan is
            // rebuilt.
            if (part.length() < total) return false;
            // restore data
            this.total = tot; this.pieceSize = ps;
            // pieceCount uses the saved piece size, so the bitmap length matches the one that was
            // written.
            this.bitmap = new boolean[pieceCount()];
            byte[] bm = java.nio.file.Files.readAllBytes(bitmapFile().toPath());
            long done = 0;
            for (int i = 0; i < bitmap.length; i++) {
                int bi = i / 8;
                // Bits are packed most significant first: piece 10 lives in byte 1 under mask
                // 1<<5; bytes missing from a short file leave pieces unmarked.
                if (bi < bm.length && ((bm[bi] & (1 << (7 - i % 8))) != 0)) {
                    bitmap[i] = true;
                    long off = (long) i * pieceSize;
                    long end = Math.min(total, off + pieceSize);
                    done += end - off;
                }
            }
            doneBytes = done;
            // With no piece marked, run draws a fresh plan, so the piece size is recomputed from
            // the current thread count.
            return done > 0;
        } catch (Exception e) { return false; }
    }

    private File bitmapFile() { return new File(task.dirPath, task.fileName + ".jisubm"); }

    private void prealloc(long size) {
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            // setLength sizes the file to total up front, so any worker can seek to its own
            // offset.
            if (raf.length() != size) raf.setLength(size);
        } catch (IOException ignored) {}
        saveState();
    }

    private void saveState() {
        try {
            // Packs the flags with the same bit order loadState reads: eight pieces per byte,
            // piece 0 in the top bit.
            byte[] bm = new byte[(bitmap.length + 7) / 8];
            for (int i = 0; i < bitmap.length; i++) {
                if (bitmap[i]) bm[i / 8] |= 1 << (7 - i % 8);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("total=").append(total).append(";");
            sb.append("ps=").append(pieceSize).append(";");
            sb.append("etag=").append(task.etag == null ? "" : task.etag).append(";");
            sb.append("lm=").append(task.lastModified).append(";");
            // Both files are rewritten in full each time; the state file goes first, then the
            // bitmap.
            java.nio.file.Files.write(meta.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            java.nio.file.Files.write(bitmapFile().toPath(), bm);
        } catch (Exception ignored) {}
    }

    // ---------- multi-thread ----------

    private void parallel(final String etag, final long lm) throws Exception {
        // 仅处理未完成的片，并打乱顺序
        final List<Integer> pending = new ArrayList<>();
        // Only unmarked pieces are queued, so resumed pieces are not fetched again.
        for (int i = 0; i < bitmap.length; i++) if (!bitmap[i]) pending.add(i);
        if (pending.isEmpty()) return;
        Collections.shuffle(pending);
        // The shared cursor hands each index of the shuffled list to exactly one worker, with no
        // locking.
        final AtomicInteger cursor = new AtomicInteger(0);

        int threads = Math.max(1, task.threads);
        // No more threads than pending pieces are started; with 2 pieces left and 8 configured, 2
        // run.
        threads = Math.min(threads, pending.size());
        lastTickTime = System.currentTimeMillis();
        lastTickBytes = doneBytes;
        if (cb != null) cb.onThreads(threads);

        for (int i = 0; i < threads; i++) {
            Thread th = new Thread(() -> {
                try {
                    while (true) {
                        // Indexes past the end mean the queue is drained and this worker exits.
                        int next = cursor.getAndIncrement();
                        if (next >= pending.size()) break;
                        checkStop();
                        int piece = pending.get(next);
                        downloadPiece(piece, etag, lm);
                        // 写 bitmap 在这把锁下保证原子
                        synchronized (writeLock) {
                            // The flag is set and persisted together under the lock, so the saved
                            // bitmap never reflects a half-updated array.
                            bitmap[piece] = true;
                            saveState();
                        }
                    }
                } catch (InterruptedException ignored) {
                } catch (Throwable t) {
                    // Failures that follow a pause or abort are ignored; among real failures only
                    // the first message is kept, and it stops only the worker that hit it.
                    if (!aborted.get() && !paused.get()) {
                        synchronized (HttpEngine.class) {
                            if (error.isEmpty()) error = msg(t);
                        }
                    }
                }
            }, "jisu-http-" + i);
            th.setDaemon(true);
            workers.add(th);
            th.start();
        }
        // Waits for every worker, including ones that exited on error, before deciding the
        // outcome.
        for (Thread th : workers) th.join();
        // A pause or abort returns quietly here and leaves the stop decision to run.
        if (!aborted.get() && !paused.get() && !error.isEmpty()) throw new IOException(error);
    }

    private void downloadPiece(int piece, String etag, long lm) throws Exception {
        // Piece 3 of 1 MiB pieces covers offsets 3,145,728 to 4,194,303, or fewer if total ends
        // sooner; end is inclusive.
        long off = (long) piece * pieceSize;
        long end = Math.min(total, off + pieceSize) - 1;
        // This is the total number of attempts, at least one, not extra retries.
        int retries = Math.max(1, Prefs.retry());
        long cur = off;
        IOException lastErr = null;
        for (int attempt = 0; attempt < retries; attempt++) {
            checkStop();
            HttpURLConnection c = null;
            try {
                c = open(cur, end, etag, lm);
                int code = c.getResponseCode();
                // An out-of-range request is treated like any other failed attempt and retried.
                if (code == 416) {
                    // 请求的范围已超出文件：文件已变更，这个分片并未下载
                    throw new IOException("HTTP 416");
                }
                if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code);
                // A 200 here means the whole body starts at byte 0, because the If-Range validator
                // failed or Range was ignored. A body with other validators is a changed file, which
                // must not be mixed with the pieces already saved; else the stream is advanced to cur.
                boolean wholeFile = (code == HttpURLConnection.HTTP_OK);
                String et = c.getHeaderField("ETag");
                // With an ETag header the bare tags must match; without one the Last-Modified time
                // must equal the probed value.
                if (wholeFile && (et != null ? !bareEtag(et).equals(etag) : c.getLastModified() != lm))
                    throw new IOException("文件已变更，请重新下载");
                boolean complete = false;
                try (InputStream in = c.getInputStream();
                     RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                    byte[] buf = new byte[BUF];
                    long pos = cur;
                    if (wholeFile) {
                        // 服务器忽略 Range 返回整个文件：跳过前 cur 字节
                        long skip = cur;
                        // skip may return 0 before the end of stream, so one byte is read to
                        // advance; end of stream while skipping means the piece cannot be
                        // completed.
                        while (skip > 0) {
                            long s = in.skip(skip);
                            if (s <= 0) { if (in.read() < 0) throw new IOException("分片不完整"); skip--; }
                            else skip -= s;
                            pos = cur;
                        }
                    }
                    // Reads at most the bytes left in the range, so a full-file body is never
                    // written past end.
                    while (pos <= end) {
                        checkStop();
                        int want = (int) Math.min(buf.length, end - pos + 1);
                        int r = in.read(buf, 0, want);
                        if (r <= 0) break;
                        synchronized (writeLock) {
                            raf.seek(pos);
                            raf.write(buf, 0, r);
                            pos += r;
                            // cur moves forward so the next attempt asks only for bytes from cur
                            // onward; the bytes written stay counted.
                            cur = pos;
                            doneBytes += r;
                        }
                        tick();
                    }
                    complete = pos > end;
                    if (!complete) { lastErr = new IOException("分片不完整"); }
                }
                // A short stream backs off and retries from cur instead of failing at once.
                if (!complete) { Thread.sleep(300 * (attempt + 1)); continue; }
                cur = end + 1;
                return;
            } catch (IOException e) {
                lastErr = e;
                // Back-off grows with the attempt: 300 ms, then 600 ms, then 900 ms.
                Thread.sleep(300 * (attempt + 1));
            } finally {
                if (c != null) c.disconnect();
            }
        }
        // Reached only when every attempt has failed; the last error is rethrown to the worker.
        if (cur <= end) throw lastErr != null ? lastErr : new IOException("分片失败");
    }

    // ---------- single-thread fallback ----------

    private void single() throws Exception {
        HttpURLConnection c = null;
        try {
            // No Range or If-Range header, so a complete 200 body is the only accepted answer.
            c = open(-1, -1, null, 0);
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            long cl = c.getContentLengthLong();
            // With an unknown size, progress reports total 0 and the completeness check below is
            // skipped.
            total = cl > 0 ? cl : 0; // 0 表示未知大小
            task.total = total;
            lastTickTime = System.currentTimeMillis();
            lastTickBytes = 0; doneBytes = 0;
            byte[] buf = new byte[BUF];
            long written = 0;
            try (InputStream in = c.getInputStream();
                 FileOutputStream fo = new FileOutputStream(part, false)) {
                while (true) {
                    checkStop();
                    int r = in.read(buf);
                    if (r <= 0) break;
                    fo.write(buf, 0, r);
                    written += r;
                    doneBytes = written;
                    tick();
                }
            }
            // A connection that drops early ends the stream like a finished one.
            if (total > 0 && written < total) throw new IOException("下载不完整(" + written + "/" + total + ")");
        } finally { if (c != null) c.disconnect(); }
    }

    // ---------- speed & progress ----------

    private void tick() {
        long now = System.currentTimeMillis();
        long dt = now - lastTickTime;
        // Limits callbacks to one per 450 ms or more; calls in between only add bytes.
        if (dt < 450) return;
        double inst = (doneBytes - lastTickBytes) / (dt / 1000.0);
        // Smooths the rate, weighting the new sample 0.6: 1,000,000 bytes in 500 ms gives
        // 2,000,000 B/s, and from a speed of 0 the result is 1,200,000.
        speed = speed * 0.4 + inst * 0.6; // EMA
        lastTickTime = now; lastTickBytes = doneBytes;
        if (cb != null) { cb.onSpeed(speed); cb.onProgress(doneBytes, total); }
    }

    // ---------- http open ----------

    private HttpURLConnection open(long from, long to, String etag, long lm) throws IOException {
        URL u = new URL(task.source);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", Prefs.userAgent());
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("Connection", "keep-alive");
        // from below 0 means no Range header; to is inclusive, as in HTTP.
        if (from >= 0) {
            c.setRequestProperty("Range", "bytes=" + from + "-" + to);
            // If-Range：资源变化时服务器会返回整个文件
            if (etag != null && !etag.isEmpty()) {
                // The stored tag is bare, so it is sent back in quotes; a Last-Modified date is
                // used only when no tag is known.
                c.setRequestProperty("If-Range", "\"" + etag + "\"");
            } else if (lm > 0) {
                c.setRequestProperty("If-Range", httpDate(lm));
            }
        }
        return c;
    }

    // ---------- probe ----------

    static final class Probe {
        boolean ok, acceptRanges; long total = -1;
        String etag = "", error = "";
        long lastModified;
    }

    /** The ETag without its weak prefix and quotes, the form kept in the task and the state file. */
    private static String bareEtag(String etag) { return etag.replace("W/", "").replace("\"", ""); }

    public static String msg(Throwable t) {
        // Walks the cause chain for the first non-empty message, falling back to the outer class
        // name.
        for (Throwable th = t; th != null; th = th.getCause())
            if (th.getMessage() != null && !th.getMessage().isEmpty()) return th.getMessage();
        return t.getClass().getSimpleName();
    }

    /**
     * Each pattern gets a fresh formatter, and the first one that parses wins.
     */
    static long parseHttpDate(String s) throws Exception {
        for (String f : HTTP_DATE_FMT) {
            SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            try { return df.parse(s).getTime(); } catch (Exception ignored) {}
        }
        throw new IllegalArgumentException("bad date");
    }

    static String httpDate(long ms) {
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(new Date(ms));
    }

    private Probe probe(String url) {
        Probe p = new Probe();
        HttpURLConnection c = null;
        try {
            // Asks for the single byte 0 so a range-capable server answers 206 with a
            // Content-Range carrying the full size.
            c = open(0, 0, null, 0);
            int code = c.getResponseCode();
            String cr = c.getHeaderField("Content-Range");
            String ar = c.getHeaderField("Accept-Ranges");
            String etag = c.getHeaderField("ETag");
            if (etag != null) p.etag = bareEtag(etag);
            String lmStr = c.getHeaderField("Last-Modified");
            if (lmStr != null) try { p.lastModified = parseHttpDate(lmStr); } catch (Exception ignored) {}
            // From "bytes 0-0/12345" the text after the last '/' gives total 12345; a '*' there
            // makes parseLong throw and the probe fail.
            if (cr != null && cr.contains("/")) {
                p.total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim());
                p.acceptRanges = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                long cl = c.getContentLengthLong();
                p.total = cl > 0 ? cl : -1;
                p.acceptRanges = ar != null && ar.toLowerCase().contains("bytes");
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                p.acceptRanges = true;
            } else {
                p.error = "HTTP " + code; return p;
            }
            p.ok = true;
        } catch (Exception e) {
            p.error = msg(e);
        } finally { if (c != null) c.disconnect(); }
        return p;
    }

    // ---------- finish ----------

    private void finish() throws IOException {
        // An existing file with the final name is deleted first so the rename can take its place.
        File out = task.finalFile();
        if (out.exists()) out.delete();
        if (part.exists()) {
            // When rename fails, for example across file systems, the data is copied and the part
            // file deleted.
            if (!part.renameTo(out)) copyRename(part, out);
        }
        File st = task.stateFile(); if (st.exists()) st.delete();
        File bm = bitmapFile();     if (bm.exists()) bm.delete();
        // With an unknown size the task's downloaded count is left as it was.
        task.downloaded = total > 0 ? total : task.downloaded;
    }

    /**
     * Streams a into b in 32 KiB blocks, overwriting b, then deletes a.
     */
    private void copyRename(File a, File b) throws IOException {
        try (InputStream in = new FileInputStream(a); FileOutputStream fo = new FileOutputStream(b)) {
            byte[] buf = new byte[BUF]; int r;
            while ((r = in.read(buf)) > 0) fo.write(buf, 0, r);
        }
        a.delete();
    }
}
