/*
 * Keeps one process-wide list of Task objects in memory, guarded by a single lock and mirrored to
 * a JSON file in the app's files directory. init loads the file once per process, and it must run
 * first, because save does nothing while no file is set. add, remove and clearFinished change the
 * list under the lock and then rewrite the whole file. Readers get a copy from all(), or the
 * shared Task itself from byId. Listeners are held apart and are called only when notifyChanged is
 * invoked, which none of the mutators here do themselves.
 */
package com.zenretra.model;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskStore {
    public interface Listener { void onChanged(); }

    /**
     * A CopyOnWriteArrayList lets notifyChanged iterate while a listener adds or removes itself,
     * without a ConcurrentModificationException.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Object LOCK = new Object();
    /**
     * Newest first, because add inserts at index 0; the file keeps this order, so a load restores
     * it.
     */
    private static final ArrayList<Task> tasks = new ArrayList<>();
    private static File storeFile;

    public static void init(Context c) {
        File f = new File(c.getFilesDir(), "tasks.json");
        // Loaded already in this process: its tasks are live (the service may be running them).
        if (f.equals(storeFile)) return;
        storeFile = f;
        synchronized (LOCK) {
            tasks.clear();
            try {
                if (storeFile.exists()) {
                    String txt = new String(Files.readAllBytes(storeFile.toPath()), "UTF-8");
                    JSONArray arr = new JSONArray(txt);
                    for (int i = 0; i < arr.length(); i++) {
                        // An entry that is not a task is skipped; the others still load.
                        JSONObject o = arr.optJSONObject(i);
                        if (o == null) continue;
                        Task t = Task.fromJson(o);
                        // tasks that were active when the process ended are reset to status 2
                        if (t.status == 1 || t.status == 5 || t.status == 0) {
                            t.status = 2;
                        }
                        tasks.add(t);
                    }
                }
            } catch (Exception e) {
                // Drops any tasks loaded before the failure, so a damaged file gives an empty list
                // rather than a partial one.
                tasks.clear();
                // The unreadable file is kept aside, so the next save does not overwrite what it held.
                storeFile.renameTo(new File(storeFile.getParentFile(), "tasks.json.bad"));
            }
        }
    }

    public static void addListener(Listener l) { listeners.add(l); }
    public static void removeListener(Listener l) { listeners.remove(l); }
    public static void notifyChanged() {
        for (Listener l : listeners) l.onChanged();
    }

    public static List<Task> all() {
        // Callers get a copy to iterate without holding LOCK, but the Task objects in it are the
        // same ones the store holds.
        synchronized (LOCK) { return new ArrayList<>(tasks); }
    }

    public static Task byId(String id) {
        synchronized (LOCK) {
            for (Task t : tasks) {
                // Returns the first live Task with this id, or null after the loop if none
                // matches.
                if (t.id.equals(id)) return t;
            }
        }
        return null;
    }

    public static void add(Task t) {
        synchronized (LOCK) { tasks.add(0, t); }
        save();
    }

    public static void remove(String id) {
        synchronized (LOCK) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).id.equals(id)) {
                    tasks.remove(i);
                    break;
                }
            }
        }
        save();
    }

    public static void clearFinished() {
        synchronized (LOCK) {
            // Walks backwards so that a removal does not shift entries not yet visited; with
            // statuses [3, 3], a forward walk would skip the second one.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).status == 3) tasks.remove(i);
            }
        }
        save();
    }

    public static int countRunning() {
        int n = 0;
        // Counts over a snapshot from all(), so the lock is held only while the copy is made.
        for (Task t : all()) {
            if (t.status == 1 || t.status == 5) n++;
        }
        return n;
    }

    public static void save() {
        if (storeFile == null) return;
        synchronized (LOCK) {
            try {
                JSONArray arr = new JSONArray();
                for (Task t : tasks) arr.put(t.toJson());
                // atomic-ish write
                File tmp = new File(storeFile.getParentFile(), "tasks.json.tmp");
                Files.write(tmp.toPath(), arr.toString().getBytes("UTF-8"));
                if (storeFile.exists()) storeFile.delete();
                tmp.renameTo(storeFile);
            } catch (Exception ignore) {}
        }
    }
}
