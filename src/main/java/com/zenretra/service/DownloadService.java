/*
 * Schedules downloads through static state shared by all callers: running maps task ids to live
 * engines, and pump fills free slots with waiting tasks. start marks a task connecting, registers
 * its engine and runs it on a new thread; run then completes the task and records history, or
 * marks it paused or failed, and in finally frees the slot, saves, pumps again and stops the
 * service once nothing runs. pauseTask, resumeTask and deleteTask act on TaskStore entries and any
 * running engine, then save or notify.
 */
package com.zenretra.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.documentfile.provider.DocumentFile;

import com.zenretra.model.HistoryRecord;
import com.zenretra.model.HistoryStore;
import com.zenretra.model.Task;
import com.zenretra.model.TaskStore;
import com.zenretra.net.HttpEngine;
import com.zenretra.net.LanUtil;
import com.zenretra.net.TorrentEngine;
import com.zenretra.util.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载调度：pump 按 Prefs.maxTasks() 启动等待中的任务（HTTP 走 HttpEngine，磁力走 TorrentEngine），
 * 把进度、状态、错误写回任务；完成后记入下载记录。服务本身只在有任务运行时让进程保持前台。
 */
public class DownloadService extends Service {

    private static final String CHANNEL = "jisu_download";
    private static final int NOTIFY_RUNNING = 1;

    /** task id -> 正在运行的 HttpEngine 或 TorrentEngine */
    private static final Map<String, Object> running = new ConcurrentHashMap<>();

    /**
     * synchronized so two concurrent pumps cannot both see a free slot and start the same task;
     * containsKey also skips a task whose engine is already registered.
     */
    public static synchronized void pump(Context ctx) {
        Context app = ctx.getApplicationContext();
        java.util.List<Task> all = TaskStore.all();
        // 列表新的在前：从末尾开始，先加入的先下载
        for (int i = all.size() - 1; i >= 0 && running.size() < Prefs.maxTasks(); i--) {
            Task t = all.get(i);
            if (t.status == 0 && !running.containsKey(t.id)) start(app, t);
        }
    }

    public static void pauseTask(String id) {
        Task t = TaskStore.byId(id);
        if (t == null) return;
        // Status is set before the engine is paused, so run's catch finds 2 and leaves it instead
        // of marking the task failed.
        t.status = 2;
        t.speed = 0;
        Object e = running.get(id);
        if (e instanceof HttpEngine) ((HttpEngine) e).pause();
        else if (e instanceof TorrentEngine) ((TorrentEngine) e).pause();
        changed();
    }

    public static void resumeTask(Context ctx, String id) {
        Task t = TaskStore.byId(id);
        // Completed tasks are not restarted; paused or failed ones go back to waiting with the
        // error cleared.
        if (t == null || t.status == 3) return;
        t.status = 0;
        t.error = "";
        changed();
        pump(ctx);
    }

    public static void deleteTask(Context ctx, String id) {
        Task t = TaskStore.byId(id);
        Object e = running.get(id);
        if (e instanceof HttpEngine) ((HttpEngine) e).abort();
        else if (e instanceof TorrentEngine) ((TorrentEngine) e).abort();
        // The task leaves the store before its files are deleted; if run is still unwinding, its
        // finally sees the task gone and deletes the files again after the engine stops.
        TaskStore.remove(id);
        if (t != null) deleteFiles(t);
        TaskStore.notifyChanged();
    }

    private static void start(Context app, Task t) {
        t.status = 5;
        t.error = "";
        t.speed = 0;
        Listener cb = new Listener(t);
        Object engine = t.magnet ? new TorrentEngine(app, t, cb) : new HttpEngine(app, t, cb);
        running.put(t.id, engine);
        changed();
        new Thread(() -> run(app, t, engine), "jisu-task").start();
    }

    private static void run(Context app, Task t, Object engine) {
        long t0 = System.currentTimeMillis();
        try {
            if (engine instanceof HttpEngine) ((HttpEngine) engine).run();
            else ((TorrentEngine) engine).run();
            if (t.total <= 0) t.total = t.finalFile().length();   // 大小未知的单线程下载
            t.downloaded = t.total;
            // If copyToTree throws, status is still 1 or 5, so the catch marks the task failed.
            if (t.targetTreeUri != null && !t.targetTreeUri.isEmpty()) copyToTree(app, t);
            t.status = 3;
            // At least 1 ms so the division is safe; e.g. 10,000,000 bytes in 4,000 ms gives
            // avgSpeed 2,500,000 bytes/s.
            long ms = Math.max(1, System.currentTimeMillis() - t0);
            HistoryRecord r = new HistoryRecord();
            r.id = UUID.randomUUID().toString();
            r.fileName = t.fileName;
            r.source = t.source;
            r.size = t.downloaded;
            r.durationMs = ms;
            r.avgSpeed = t.downloaded * 1000.0 / ms;
            r.finishedAt = System.currentTimeMillis();
            HistoryStore.add(r);
            if (Prefs.notifyEnabled()) notify(app, t.id.hashCode(), "下载完成", t.displayName);
        } catch (Exception e) {
            // Only a task still active is changed; one already set to paused keeps that state, and
            // an InterruptedException turns an active task paused rather than failed.
            if (t.status == 1 || t.status == 5) {
                if (e instanceof InterruptedException) t.status = 2;
                else {
                    String err = engine instanceof HttpEngine ? ((HttpEngine) engine).error() : ((TorrentEngine) engine).error();
                    t.error = err != null && !err.isEmpty() ? err : HttpEngine.msg(e);
                    t.status = 4;
                }
            }
        } finally {
            t.speed = 0;
            running.remove(t.id);
            if (TaskStore.byId(t.id) == null) deleteFiles(t);   // 运行中被删除
            changed();
            // Pumping after the slot is freed lets the next waiting task start; the service stops
            // only if that started nothing.
            pump(app);
            if (running.isEmpty()) app.stopService(new Intent(app, DownloadService.class));
        }
    }

    private static void changed() {
        TaskStore.save();
        TaskStore.notifyChanged();
    }

    /** 引擎回调写回任务；首次有数据流入时从“连接中”转为“下载中”。 */
    private static final class Listener implements HttpEngine.Progress, TorrentEngine.Progress {
        private final Task t;
        Listener(Task t) { this.t = t; }

        @Override public void onProgress(long bytes, long total) {
            t.downloaded = bytes;
            if (total > 0) t.total = total;
            // Only the 5→1 transition is saved; later progress calls just update fields.
            if (t.status == 5) { t.status = 1; changed(); }
        }
        @Override public void onSpeed(double bytesPerSec) { t.speed = bytesPerSec; }
        @Override public void onThreads(int n) { t.threads = n; }
        @Override public void onStage(String msg) { TaskStore.notifyChanged(); }
    }

    private static void deleteFiles(Task t) {
        // Without a directory or file name there is nothing to locate, and an empty name would
        // make every path point at dirPath itself.
        if (t.dirPath == null || t.fileName == null || t.fileName.isEmpty()) return;
        delete(t.finalFile());
        delete(t.partFile());
        delete(t.stateFile());
        delete(new File(t.dirPath, t.fileName + ".jisubm"));
        delete(new File(t.dirPath, t.fileName + ".jtorrent"));
    }

    private static void delete(File f) {
        // Recursive because finalFile may be a directory (copyInto handles that case too);
        // listFiles gives null for a plain file, which is then deleted directly.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    /** 用户选的是系统授权目录树：把缓存里的成品复制进去，再删掉临时文件。 */
    private static void copyToTree(Context app, Task t) throws Exception {
        DocumentFile tree = DocumentFile.fromTreeUri(app, Uri.parse(t.targetTreeUri));
        if (tree == null) throw new Exception("无法写入所选文件夹");
        copyInto(app, t.finalFile(), tree);
        // The cached copy is deleted only after everything was copied; any earlier failure throws
        // and leaves it in place.
        delete(t.finalFile());
    }

    private static void copyInto(Context app, File src, DocumentFile dir) throws Exception {
        if (src.isDirectory()) {
            // Directories are recreated by name under the tree and filled recursively; a null from
            // createDirectory or createFile means the folder could not be written.
            DocumentFile sub = dir.createDirectory(src.getName());
            if (sub == null) throw new Exception("无法写入所选文件夹");
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) copyInto(app, k, sub);
            return;
        }
        DocumentFile f = dir.createFile(LanUtil.mime(src.getName()), src.getName());
        if (f == null) throw new Exception("无法写入所选文件夹");
        try (InputStream in = new FileInputStream(src); OutputStream out = app.getContentResolver().openOutputStream(f.getUri())) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    static Notification notification(Context ctx, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(ctx, CHANNEL);
        } else {
            b = new Notification.Builder(ctx);
        }
        return b.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).setContentText(text).build();
    }

    private static void notify(Context ctx, int id, String title, String text) {
        ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(id, notification(ctx, title, text));
    }

    /** 让进程在有任务运行时处于前台。 */
    static void foreground(Service s, int id, String text) {
        Notification n = notification(s, "极速下载器", text);
        if (Build.VERSION.SDK_INT >= 29) s.startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else s.startForeground(id, n);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        foreground(this, NOTIFY_RUNNING, "下载任务运行中");
        pump(this);
        // Foreground is entered before pumping and dropped at once if nothing started; otherwise
        // run's finally stops the service when the last task ends.
        if (running.isEmpty()) { stopForeground(true); stopSelf(); }
        // The system will not recreate the service after killing it; waiting tasks stay queued
        // until the next start.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
