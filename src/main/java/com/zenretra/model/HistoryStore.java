/*
 * Keeps the download history as one in-memory list guarded by LOCK, loaded by init from
 * history.json in the app files directory and rewritten whole after every mutation. Each mutator
 * changes the list under the lock, then changed() saves and calls every registered Listener on the
 * calling thread. Until init has run, save returns early because storeFile is null. all() hands
 * out a copy, so callers can iterate without holding the lock.
 */
package com.zenretra.model;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/** 下载记录，按 TaskStore 的方式以 JSON 存在应用 files 目录，新的在前。 */
public final class HistoryStore {
    public interface Listener { void onChanged(); }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Object LOCK = new Object();
    private static final ArrayList<HistoryRecord> records = new ArrayList<>();
    private static File storeFile;

    public static void init(Context c) {
        storeFile = new File(c.getFilesDir(), "history.json");
        synchronized (LOCK) {
            records.clear();
            try {
                if (storeFile.exists()) {
                    JSONArray arr = new JSONArray(new String(Files.readAllBytes(storeFile.toPath()), "UTF-8"));
                    for (int i = 0; i < arr.length(); i++) records.add(HistoryRecord.fromJson(arr.getJSONObject(i)));
                }
            } catch (Exception e) {
                // A corrupt or unreadable file leaves the history empty rather than failing
                // startup; the next save overwrites it.
                records.clear();
            }
        }
    }

    public static void addListener(Listener l) { listeners.add(l); }
    public static void removeListener(Listener l) { listeners.remove(l); }

    public static List<HistoryRecord> all() {
        synchronized (LOCK) { return new ArrayList<>(records); }
    }

    public static void add(HistoryRecord r) {
        // Index 0 keeps the newest first, and save writes records in list order, so the file stays
        // newest first too.
        synchronized (LOCK) { records.add(0, r); }
        changed();
    }

    public static void update(HistoryRecord r) {
        synchronized (LOCK) {
            // The loop keeps going after a match, so every record with that id is replaced.
            for (int i = 0; i < records.size(); i++) if (records.get(i).id.equals(r.id)) records.set(i, r);
        }
        changed();
    }

    public static void remove(String id) {
        synchronized (LOCK) { records.removeIf(r -> r.id.equals(id)); }
        changed();
    }

    public static void removeMany(Collection<String> ids) {
        synchronized (LOCK) { records.removeIf(r -> ids.contains(r.id)); }
        changed();
    }

    private static void changed() {
        save();
        for (Listener l : listeners) l.onChanged();
    }

    private static void save() {
        if (storeFile == null) return;
        synchronized (LOCK) {
            try {
                JSONArray arr = new JSONArray();
                for (HistoryRecord r : records) arr.put(r.toJson());
                // Writing the full JSON to a temp file before the rename keeps a crash during the
                // write from truncating the existing history file.
                File tmp = new File(storeFile.getParentFile(), "history.json.tmp");
                Files.write(tmp.toPath(), arr.toString().getBytes("UTF-8"));
                if (storeFile.exists()) storeFile.delete();
                tmp.renameTo(storeFile);
            } catch (Exception ignore) {}
        }
    }
}
