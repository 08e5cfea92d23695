/*
 * Application subclass whose onCreate passes itself to Prefs.init once per process start.
 */
package com.zenretra;

import android.app.Application;

import com.zenretra.util.Prefs;

/** 应用入口：进程启动时初始化偏好设置。 */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Prefs.init(this);
    }
}
