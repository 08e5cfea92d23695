/*
 * Plain data holder for one finished download, converted to and from a flat JSONObject whose keys
 * match the field names; HistoryStore persists lists of these.
 */
package com.zenretra.model;

import org.json.JSONException;
import org.json.JSONObject;

/** 一条下载完成记录。 */
public final class HistoryRecord {
    public String id;
    public String fileName;
    public String source;
    public long size;
    public long durationMs;
    public double avgSpeed;
    public long finishedAt;

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id).put("fileName", fileName).put("source", source).put("size", size)
                    .put("durationMs", durationMs).put("avgSpeed", avgSpeed).put("finishedAt", finishedAt);
        } catch (JSONException ignored) {}
        return o;
    }

    /**
     * Missing keys fall back to optString's empty string and optLong's zero, so a partial object
     * still yields a record instead of throwing; avgSpeed defaults to 0 explicitly.
     */
    public static HistoryRecord fromJson(JSONObject o) {
        HistoryRecord r = new HistoryRecord();
        r.id = o.optString("id");
        r.fileName = o.optString("fileName");
        r.source = o.optString("source");
        r.size = o.optLong("size");
        r.durationMs = o.optLong("durationMs");
        r.avgSpeed = o.optDouble("avgSpeed", 0);
        r.finishedAt = o.optLong("finishedAt");
        return r;
    }
}
