/*
 * Describes one HTTP or magnet download and its persisted state. fromSource builds a new task from
 * a pasted source, deriving the display name and a safe file name, and toJson/fromJson round-trip
 * it for saving. The volatile progress fields are updated while a download runs and are read from
 * other threads without locking. finalFile, partFile and stateFile fix where the result, partial
 * data and resume state live inside dirPath.
 */
package com.zenretra.model;

import com.zenretra.util.Fmt;
import com.zenretra.util.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.util.UUID;

/** 一个下载任务（HTTP 或磁力）。status：0 等待 1 下载中 2 暂停 3 完成 4 失败 5 连接中。 */
public final class Task {
    public String id;
    public String source;
    public boolean magnet;
    public String displayName;
    public String fileName;
    public String dirPath;
    public String targetTreeUri = "";
    public int threads;
    public volatile int status;
    /**
     * -1 means the size is unknown; progress and remain report 0 until a positive total arrives.
     */
    public volatile long total = -1;
    public volatile long downloaded;
    public volatile double speed;
    public String error = "";
    public String etag = "";
    public long lastModified;
    public int pieceCount;
    public int pieceLength;

    /** 新任务：开启自动开始时等待调度，否则以暂停状态加入。 */
    public static Task fromSource(String src, int threads) {
        Task t = new Task();
        t.id = UUID.randomUUID().toString();
        t.source = src;
        t.magnet = Magnet.isMagnet(src);
        t.displayName = t.magnet ? Magnet.displayName(src) : nameFromUrl(src);
        t.fileName = Fmt.safeName(t.displayName);
        t.threads = threads;
        t.status = Prefs.autoStart() ? 0 : 2;
        return t;
    }

    private static String nameFromUrl(String url) {
        try {
            String p = new URI(url.replace(" ", "%20")).getRawPath();
            if (p != null) {
                String last = p.substring(p.lastIndexOf('/') + 1);
                if (!last.isEmpty()) return URLDecoder.decode(last, "UTF-8");
            }
        } catch (Exception ignored) {}
        // Used when the URL cannot be parsed, has no path, or its path ends in '/'.
        return "download";
    }

    public File finalFile() { return new File(dirPath, fileName); }
    public File partFile() { return new File(dirPath, fileName + ".part"); }
    public File stateFile() { return new File(dirPath, fileName + ".jisustate"); }

    public String stateText() {
        switch (status) {
            case 0: return "等待中";
            case 1: return "下载中";
            case 2: return "已暂停";
            case 3: return "已完成";
            case 4: return "失败";
            case 5: return magnet ? "获取种子信息中" : "连接中";
            default: return "";
        }
    }

    /** 0..1 */
    public float progress() {
        // Clamped to 1 because downloaded can run past a stale total; e.g. 750 of 1000 gives 0.75.
        return total > 0 ? (float) Math.min(1.0, (double) downloaded / total) : 0f;
    }

    /**
     * Zero while the size is unknown, and never negative even if downloaded overshoots total.
     */
    public long remain() { return total > 0 ? Math.max(0, total - downloaded) : 0; }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id).put("source", source).put("magnet", magnet).put("displayName", displayName)
                    .put("fileName", fileName).put("dirPath", dirPath).put("targetTreeUri", targetTreeUri)
                    .put("threads", threads).put("status", status).put("total", total)
                    .put("downloaded", downloaded).put("error", error).put("etag", etag)
                    .put("lastModified", lastModified).put("pieceCount", pieceCount)
                    .put("pieceLength", pieceLength);
        } catch (JSONException ignored) {}
        return o;
    }

    public static Task fromJson(JSONObject o) {
        Task t = new Task();
        t.id = o.optString("id");
        t.source = o.optString("source");
        t.magnet = o.optBoolean("magnet");
        t.displayName = o.optString("displayName");
        t.fileName = o.optString("fileName");
        t.dirPath = o.optString("dirPath");
        t.targetTreeUri = o.optString("targetTreeUri");
        // threads falls back to Prefs.DEF_THREADS and total to -1 (unknown) when absent; other
        // numbers default to 0.
        t.threads = o.optInt("threads", Prefs.DEF_THREADS);
        // Status comes back exactly as saved, including 1 or 5 if the task was still active when
        // written.
        t.status = o.optInt("status");
        t.total = o.optLong("total", -1);
        t.downloaded = o.optLong("downloaded");
        t.error = o.optString("error");
        t.etag = o.optString("etag");
        t.lastModified = o.optLong("lastModified");
        t.pieceCount = o.optInt("pieceCount");
        t.pieceLength = o.optInt("pieceLength");
        return t;
    }
}
