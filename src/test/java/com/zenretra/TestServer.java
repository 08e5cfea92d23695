/*
 * Serves in-memory files over HTTP on loopback for download tests. Paths under /r/ advertise byte
 * ranges and answer a bytes=from-to request with 206 and Content-Range; other known paths send the
 * whole body with 200, and unknown ones get 404. Tests swap files and ETags mid-download through
 * the public maps, slow the body with slow, and read back the ranges asked, the last User-Agent
 * and the peak of overlapping piece requests.
 */
package com.zenretra;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** A small HTTP server on 127.0.0.1 for download tests: files by path, Range on /r/..., 404 else. */
public final class TestServer implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** ETag by path; an If-Range that does not match it gets the whole file */
    public final Map<String, String> etags = new ConcurrentHashMap<>();
    /** requests being served now, and the most at once */
    public final AtomicInteger active = new AtomicInteger(), maxActive = new AtomicInteger();
    public volatile String agent;
    /** milliseconds to sleep after each 8 KB sent */
    public volatile int slow;
    private final HttpServer server;

    public TestServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so piece requests really overlap and
        // maxActive can count them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // piece requests at once; the size probe (bytes=0-0) is left out
            boolean piece = !"bytes=0-0".equals(ex.getRequestHeaders().getFirst("Range"));
            // Taking the max on each increment keeps the highest count seen, e.g. 4 when four
            // pieces are in flight together.
            if (piece) maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
            try (OutputStream out = ex.getResponseBody()) {
                agent = ex.getRequestHeaders().getFirst("User-Agent");
                String path = ex.getRequestURI().getPath();
                byte[] body = files.get(path);
                if (body == null) { ex.sendResponseHeaders(404, -1); return; }
                String range = ex.getRequestHeaders().getFirst("Range");
                int from = 0, to = body.length - 1;
                String tag = etags.get(path), ifRange = ex.getRequestHeaders().getFirst("If-Range");
                if (tag != null) ex.getResponseHeaders().add("ETag", "\"" + tag + "\"");
                // An If-Range that is not the quoted current ETag drops the range, so the client
                // gets the whole file with 200; with no ETag set, it is compared against the text
                // null in quotes.
                if (ifRange != null && !ifRange.equals("\"" + tag + "\"")) range = null;
                if (path.startsWith("/r/")) {
                    ex.getResponseHeaders().add("Accept-Ranges", "bytes");
                    if (range != null) {
                        ranges.add(range);
                        // Only the form bytes=from-to is read: substring(6) strips bytes=, so
                        // bytes=0-524287 gives from 0 and to 524287, capped at the last byte.
                        String[] p = range.substring(6).split("-");
                        from = Integer.parseInt(p[0]);
                        to = Math.min(to, Integer.parseInt(p[1]));
                        ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    }
                }
                ex.sendResponseHeaders(range != null && path.startsWith("/r/") ? 206 : 200, to - from + 1);
                // The body goes out in 8 KB writes with a sleep of slow ms after each, e.g. a 512
                // KB piece with slow 10 takes about 640 ms.
                for (int i = from; i <= to; i += 8192) {
                    out.write(body, i, Math.min(8192, to + 1 - i));
                    if (slow > 0) Thread.sleep(slow);
                }
            } catch (Exception ignored) {
            } finally {
                // The finally block lowers the count even when a write fails, so active returns to
                // 0 after a dropped connection.
                if (piece) active.decrementAndGet();
            }
        });
        server.start();
    }

    public String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeding with n makes the bytes the same on every call for a given size.
        new Random(n).nextBytes(b);
        return b;
    }

    @Override public void close() { server.stop(0); }
}
