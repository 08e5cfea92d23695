/*
 * Opens a LAN room without blocking the caller. start() sets the shared on flag at once, and a
 * background thread opens a LanHub, publishes it and then starts this service in the foreground to
 * keep the process alive. stop() and the publishing step share the class lock, so a stop during
 * opening closes the new hub.
 */
package com.zenretra.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.zenretra.net.LanHub;
import com.zenretra.net.LanUtil;

import java.io.File;

/** 局域网房间：在后台线程开启 LanHub，并在房间开着时让进程保持前台。 */
public class LanService extends Service {

    private static volatile boolean on;
    private static volatile LanHub hub;
    /** 最近一次开启失败的原因，成功或未开启时为空。 */
    public static volatile String lastError = "";

    public static boolean isOn() { return on; }
    public static LanHub hub() { return hub; }

    public static void start(Context ctx, int codeLen) {
        if (on) return;
        on = true;
        lastError = "";
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                int port = LanUtil.pickPort();
                // pickPort gives 0 when it finds no port; throwing sends that case into the catch,
                // which fills lastError and clears on.
                if (port == 0) throw new Exception("没有可用端口");
                LanHub h = new LanHub(new File(app.getCacheDir(), "lanroom"), port, LanUtil.randomCode(codeLen, port));
                h.start();
                synchronized (LanService.class) {
                    if (!on) { h.close(); return; }   // 开启途中已被关闭：关掉刚开的房间，不留 hub
                    hub = h;
                }
                Intent i = new Intent(app, LanService.class);
                if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(i); else app.startService(i);
            } catch (Exception e) {
                // An exception with no message is reported by its class name.
                lastError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                on = false;
            }
        }, "lan-start").start();
    }

    public static synchronized void stop(Context ctx) {
        on = false;
        LanHub h = hub;
        hub = null;
        if (h != null) h.close();
        ctx.getApplicationContext().stopService(new Intent(ctx, LanService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadService.foreground(this, 2, "局域网房间已开启");
        // A stop that came before this service started has already cleared on, so the service ends
        // right after going foreground.
        if (!on) stopSelf();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
