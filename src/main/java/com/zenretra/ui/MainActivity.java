/*
 * Runs the main download screen: a task list drawn from TaskStore, an input box for one or more
 * links, and buttons that open the settings, history and LAN screens. onCreate applies the saved
 * theme, initialises the stores, wires the adapter and buttons, and prefills the box from shared
 * text. While the screen is resumed, it listens to TaskStore, keeps DownloadService started and
 * runs a 600 ms tick on handler h that redraws the rows and the summary line; onPause undoes both.
 * add() checks each line, picks a save location for each task, stores the task and pumps the
 * service, while each row's buttons pause, resume, delete or open its task.
 */
package com.zenretra.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenretra.R;
import com.zenretra.model.HistoryStore;
import com.zenretra.model.Magnet;
import com.zenretra.model.Task;
import com.zenretra.model.TaskStore;
import com.zenretra.service.DownloadService;
import com.zenretra.util.Fmt;
import com.zenretra.util.Prefs;
import com.zenretra.util.ThemeHelper;

import java.io.File;
import java.util.List;

/** 主界面：任务列表（含圆角进度条）+ 输入框 + 功能按钮。 */
public class MainActivity extends Activity implements TaskStore.Listener {

    /**
     * Main-thread handler used by the refresh tick; onPause clears every callback on it, so
     * anything posted here is dropped when the screen pauses.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private ListView list;
    private EditText input;
    private TextView empty;
    private TextView stat;
    private Adapter adapter;
    /**
     * Theme name captured when the screen was created; onResume compares it with Prefs.theme() to
     * detect a change.
     */
    private String theme;
    /** The notification permission is asked once a screen: its dialog pauses and resumes this one. */
    private boolean askedNotify;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before the window and
        // layout are built, and it is recorded at the same moment so onResume compares against the
        // theme that was actually applied.
        ThemeHelper.apply(this);
        theme = Prefs.theme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The stores are initialised before setAdapter and paint(), both of which read
        // TaskStore.all().
        TaskStore.init(this);
        HistoryStore.init(this);

        list = findViewById(R.id.list);
        input = findViewById(R.id.inputUrl);
        empty = findViewById(R.id.empty);
        stat = findViewById(R.id.statText);
        adapter = new Adapter();
        list.setAdapter(adapter);

        findViewById(R.id.btnAdd).setOnClickListener(v -> add());
        findViewById(R.id.btnPaste).setOnClickListener(v -> paste());
        findViewById(R.id.btnSetting).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.btnHistory).setOnClickListener(v ->
                startActivity(new Intent(this, HistoryActivity.class)));
        findViewById(R.id.btnLan).setOnClickListener(v ->
                startActivity(new Intent(this, LanActivity.class)));

        // The first paint is immediate; after that the tick started in onResume repaints every 600
        // ms.
        paint();

        // 处理分享过来的链接
        String shared = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // Shared text is trimmed and placed in the box with the cursor at its end; it is not
        // queued until the user presses add.
        if (shared != null && !shared.trim().isEmpty()) {
            input.setText(shared.trim());
            input.setSelection(input.getText().length());
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String s = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Blank or missing text leaves the current box untouched; unlike onCreate, the cursor is
        // not moved here.
        if (s != null && !s.trim().isEmpty()) input.setText(s.trim());
    }

    @Override protected void onResume() {
        super.onResume();
        // A theme chosen in Settings meanwhile takes effect here, as SettingsActivity does it.
        if (!theme.equals(Prefs.theme())) { recreate(); return; }
        // Registration is paired with removal in onPause, and the early return after recreate()
        // keeps an instance that is being replaced from registering.
        TaskStore.addListener(this);
        // API 33 and above need a runtime grant for notifications; the flag is set before the
        // request so the resume that follows the dialog skips it.
        if (Build.VERSION.SDK_INT >= 33 && !askedNotify) {
            askedNotify = true;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
        }
        ensureService();
        startTick();
    }

    @Override protected void onPause() {
        super.onPause();
        TaskStore.removeListener(this);
        h.removeCallbacksAndMessages(null);
    }

    private void ensureService() {
        Intent i = new Intent(this, DownloadService.class);
        try {
            // From API 26 the service is started as a foreground service; any exception from
            // either start call is swallowed so that resuming or adding never crashes here.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
            else startService(i);
        } catch (Exception ignore) {}
    }

    /**
     * Self-rescheduling loop: each run posts the next one, so it stops only when h's callbacks are
     * removed in onPause; calling it twice without a pause would run two loops.
     */
    private void startTick() {
        h.postDelayed(new Runnable() { @Override public void run() {
            adapter.notifyDataSetChanged();
            paint();
            startTick();
        }}, 600);
    }

    @Override public void onChanged() {
        // The adapter is refreshed on the UI thread; only the rows update here, and the summary
        // line waits for the next tick.
        runOnUiThread(() -> { adapter.notifyDataSetChanged(); });
    }

    private void paint() {
        // Colours are read again on every call, so each 600 ms tick also rebuilds both rounded
        // backgrounds.
        int p = ThemeHelper.primary(this);
        int s = ThemeHelper.subColor(this);
        int w = ThemeHelper.bgColor(this);
        findViewById(R.id.root).setBackgroundColor(w);
        View header = findViewById(R.id.header);
        header.setBackgroundColor(p);
        // 输入卡片
        EditText inputBox = findViewById(R.id.inputUrl);
        GradientDrawable g = new GradientDrawable();
        g.setColor(ThemeHelper.cardColor(this));
        g.setCornerRadius(ThemeHelper.dp(this, 12f));
        g.setStroke(1, ThemeHelper.lineColor(this));
        inputBox.setBackground(g);
        inputBox.setTextColor(ThemeHelper.textColor(this));
        inputBox.setHintTextColor(s);
        TextView btnAdd = findViewById(R.id.btnAdd);
        GradientDrawable pg = new GradientDrawable();
        pg.setColor(p);
        pg.setCornerRadius(ThemeHelper.dp(this, 20f));
        btnAdd.setBackground(pg);
        stat.setTextColor(s);
        empty.setTextColor(s);

        List<Task> all = TaskStore.all();
        int dl = 0;
        double sum = 0;
        // Statuses 1 and 5 count as active and their speeds are summed; for example, two active
        // tasks at 1.5 MB/s and 0.5 MB/s give dl = 2 and sum = 2 MB/s, so the active summary is
        // shown, while dl = 0 shows totals with the count of status-3 tasks.
        for (Task t : all) if (t.status == 1 || t.status == 5) { dl++; sum += t.speed; }
        String txt = dl > 0
                ? "进行中 " + dl + " 个任务 · 合计速度 " + Fmt.speed(sum) + " · 默认线程 " + Prefs.threads()
                : "共 " + all.size() + " 个任务 · 默认线程 " + Prefs.threads() + " · 已完成 " + countDone(all) + " 个";
        stat.setText(txt);
        // The empty hint appears only when the store holds no tasks at all.
        empty.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
    }
    private int countDone(List<Task> all) {
        int n = 0; for (Task t : all) if (t.status == 3) n++; return n;
    }

    private void paste() {
        android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) { toast("无法访问剪贴板"); return; }
        android.content.ClipData cd = cm.getPrimaryClip();
        if (cd == null || cd.getItemCount() == 0) { toast("剪贴板是空的"); return; }
        // Only the first clip item is used; coerceToText turns non-text items into text, and the
        // result replaces the whole box.
        String s = cd.getItemAt(0).coerceToText(this).toString().trim();
        input.setText(s);
        input.setSelection(input.getText().length());
    }

    /**
     * 解析输入框内容为多条下载源（HTTP / 磁力），逐条校验后入队。
     * 支持多行粘贴；HTTP/磁力混合；线程数取 Prefs.threads()。
     */
    private void add() {
        String s = input.getText().toString().trim();
        if (s.isEmpty()) { toast("请先粘贴链接"); return; }
        java.util.List<String> sources = new java.util.ArrayList<>();
        // Splitting on any run of CR/LF handles Windows line endings and blank lines; for example,
        // "a\r\n\r\nb" yields [a, b].
        for (String line : s.split("[\\r\\n]+")) {
            String t = line.trim();
            if (!t.isEmpty()) sources.add(t);
        }
        if (sources.isEmpty()) { toast("请先粘贴链接"); return; }
        int added = 0;
        for (String src : sources) {
            if (!Magnet.isMagnet(src) && !src.startsWith("http://") && !src.startsWith("https://")) {
                toast("不支持的链接：" + src);
                continue;
            }
            // Each task takes the current default thread count and has its save location decided
            // before it is stored.
            Task t = Task.fromSource(src, Prefs.threads());
            applyDownloadTarget(t);
            TaskStore.add(t);
            added++;
        }
        // When every line was rejected, the box and the "不支持的链接" toast stay.
        if (added == 0) return;
        // The box is cleared only when at least one task was added, and the service is started and
        // pumped once for the whole batch.
        input.setText("");
        ensureService();
        DownloadService.pump(this);
        toast("已添加");
    }

    private String resolveDir() {
        // Tries the public Downloads folder if it exists and is writable, then the app's external
        // Downloads folder (created if needed), and finally the internal files folder.
        java.io.File d = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        if (d.exists() && d.canWrite()) return d.getAbsolutePath();
        java.io.File ext = getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        if (ext != null && (ext.exists() || ext.mkdirs())) return ext.getAbsolutePath();
        return getFilesDir().getAbsolutePath();
    }

    /**
     * 决定任务的保存位置。
     * 自定义真实路径可写 -> 直接落盘；
     * 否则若设置了 SAF 目录树(content://) -> 先落到应用缓存临时目录，并记下目录树 Uri；
     * 都没有时使用默认目录。
     */
    private void applyDownloadTarget(Task t) {
        String custom = Prefs.path();
        if (custom != null && !custom.isEmpty()) {
            java.io.File f = new java.io.File(custom);
            // The folder must exist or be creatable, and then a real file creation proves that it
            // is writable, since a path can exist yet refuse writes.
            if ((f.exists() && f.isDirectory()) || f.mkdirs()) {
                java.io.File probe = new java.io.File(f, ".jisu_write_test");
                try {
                    // createNewFile returns false when the probe file already exists, and in that
                    // case the custom path is not used and the tree or default branch decides.
                    if (probe.createNewFile()) {
                        //真实路径可写：直接落盘
                        probe.delete();
                        t.dirPath = f.getAbsolutePath();
                        // An empty tree Uri marks a task saved directly to disk; openFolder uses
                        // this to choose the file path over the tree.
                        t.targetTreeUri = "";
                        return;
                    }
                } catch (Exception ignore) {}
            }
        }
        String tree = Prefs.pathTree();
        if (tree != null && !tree.isEmpty()) {
            //SAF 目录树：临时落到缓存目录
            java.io.File cache = new java.io.File(getCacheDir(), "jisudl/" + t.id);
            if (!cache.exists()) cache.mkdirs();
            t.dirPath = cache.getAbsolutePath();
            t.targetTreeUri = tree;
            return;
        }
        //默认目录
        t.dirPath = resolveDir();
        t.targetTreeUri = "";
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** 打开下载文件所在位置：文件用 FileProvider 系统选择器打开；目录用文件管理器打开。 */
    private void openFolder(Task t) {
        //SAF 目录树：Uri 形如 content://,直接用系统选择器打开该目录
        if (t.targetTreeUri != null && !t.targetTreeUri.isEmpty()) {
            // A task bound to a tree Uri is opened by viewing that Uri; its dirPath, a cache
            // folder in this case, is ignored.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(t.targetTreeUri));
                startActivity(Intent.createChooser(i, "打开位置"));
            } catch (Exception e) {
                toast("无法打开所选文件夹，请到文件管理器查看");
            }
            return;
        }
        File file = new File(t.dirPath, t.fileName);
        // 下载未完成时文件不存在，回退到所在目录
        File target = file.exists() ? file : null;
        if (target == null) {
            File dir0 = new File(t.dirPath);
            if (dir0.exists() && dir0.isDirectory()) target = dir0;
        }
        // Neither the file nor its folder exists yet.
        if (target == null) { toast("文件还不存在"); return; }

        // 1) FileProvider 系统选择器打开文件
        try {
            if (target.isFile()) {
                // The authority must match the app's declared FileProvider; getUriForFile throws
                // for a file outside its configured paths, which lands in the catch and opens the
                // folder fallback instead.
                android.net.Uri uri = FileProvider.getUriForFile(this,
                        "com.zenretra.fileprovider", target);
                String mime = guessMime(target.getName());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, mime);
                // The read grant lets the chosen viewer open the content Uri.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(i, "打开位置"));
            } else {
                // 2) 目录：用文件管理器打开该路径
                openDirFallback(target);
            }
        } catch (Exception e) {
            openDirFallback(target);
        }
    }

    /** 用系统文件管理器打开：Download 目录走下载文档 Uri，否则退回 GET_CONTENT 选择器。 */
    private void openDirFallback(File dir) {
        try {
            // Any absolute path containing "Download", for example /storage/emulated/0/Download/x,
            // opens the Downloads documents root rather than the exact folder; other paths, and
            // any failure here, fall through to the generic picker.
            if (dir.getAbsolutePath().contains("Download")) {
                android.net.Uri u = android.net.Uri.parse("content://com.android.providers.downloads.documents/document/downloads");
                Intent i = new Intent(Intent.ACTION_VIEW, u);
                startActivity(Intent.createChooser(i, "打开位置"));
                return;
            }
        } catch (Exception ignore) {}
        try {
            // This route only launches a general openable-file picker; the dir argument plays no
            // part in it.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivity(Intent.createChooser(i, "选择文件管理器"));
        } catch (Exception e) { toast("没有可用的文件管理器"); }
    }
    private static String guessMime(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String ext = name.substring(dot + 1).toLowerCase();
            String m = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (m != null) return m;
        }
        return "*/*";
    }

    /** 列表项绑定：含圆角进度条、速度、ETA、剩余、操作按钮。 */
    private void bind(Holder h, Task t) {
        // Runs for every visible row on each tick and each store change, and it sets every text,
        // colour and listener so that a recycled row keeps nothing from its previous task.
        int text = ThemeHelper.textColor(this);
        int s = ThemeHelper.subColor(this);
        int p = ThemeHelper.primary(this);
        ThemeHelper.card(this, h.root, 14f);
        h.name.setText(t.displayName);
        h.name.setTextColor(text);
        h.state.setText(t.stateText());
        // Status 4 is shown in red, and its error text is appended below; other states use the
        // theme's primary colour.
        h.state.setTextColor(t.status == 4 ? 0xFFE05252 : p);
        // An active task whose total is unknown (<= 0) gets an indeterminate bar, since no
        // fraction can be computed.
        boolean indeterminate = (t.status == 1 || t.status == 5) && t.total <= 0;
        ThemeHelper.progress(this, h.progress, t.progress(), indeterminate);
        h.percent.setText(Fmt.percent(t.downloaded, t.total));
        h.percent.setTextColor(p);
        if (t.status == 1 || t.status == 5) h.speed.setText(Fmt.speed(t.speed));
        else if (t.status == 3) h.speed.setText("已完成");
        else h.speed.setText("速度 0 B/s");
        h.speed.setTextColor(s);
        if (t.status == 3) h.eta.setText("");
        else if (t.status == 1 || t.status == 5)
            h.eta.setText("剩余 " + Fmt.eta(t.remain(), t.speed));
        else h.eta.setText("");
        h.eta.setTextColor(s);
        StringBuilder sb = new StringBuilder();
        if (t.total > 0) {
            sb.append("总大小 ").append(Fmt.size(t.total));
            sb.append(" · 已下载 ").append(Fmt.size(t.downloaded));
            sb.append(" · 还需 ").append(Fmt.size(t.remain()));
        } else {
            sb.append("大小未知");
        }
        sb.append(" · ").append(t.threads).append(" 线程");
        if (t.magnet) sb.append(" · 磁力");
        if (t.status == 4 && t.error != null && !t.error.isEmpty()) {
            sb.append("\n").append(t.error);
        }
        h.remain.setText(sb.toString());
        h.remain.setTextColor(t.status == 4 ? 0xFFE05252 : s);
        boolean on = t.status == 1 || t.status == 5;
        // Status 0 is handled like an active task: the button reads 暂停, and a click pauses it.
        h.btnToggle.setText(on || t.status == 0 ? "暂停" : "继续");
        h.btnToggle.setTextColor(p);
        h.btnFolder.setTextColor(s);
        h.btnDelete.setTextColor(0xFFE05252);
        //暂停 / 继续 切换
        h.btnToggle.setOnClickListener(v -> {
            // The status is read when the button is clicked, not when the row was bound; resuming
            // first writes the current default thread count into the task object.
            if (t.status == 1 || t.status == 5 || t.status == 0) {
                DownloadService.pauseTask(t.id);
            } else {
                t.threads = Prefs.threads();
                DownloadService.resumeTask(this, t.id);
                ensureService();
            }
            // Refreshes at once so the label flips without waiting for the next tick.
            adapter.notifyDataSetChanged();
        });
        h.btnFolder.setOnClickListener(v -> openFolder(t));
        //删除任务：确认后删除文件并移出列表
        h.btnDelete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("删除任务")
                .setMessage("确定删除「" + t.displayName + "」吗？\n已下载的文件和临时分片也会一并删除，无法恢复。")
                .setPositiveButton("删除", (d, w) -> {
                    // DownloadService removes the task and then the list refreshes at once rather
                    // than on the next tick.
                    DownloadService.deleteTask(this, t.id);
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton("取消", null)
                .show());
    }

    private final class Adapter extends BaseAdapter {
        /**
         * Every call reads TaskStore.all() afresh, and item ids are positions, so an id does not
         * follow a task when earlier tasks are deleted.
         */
        @Override public int getCount() { return TaskStore.all().size(); }
        @Override public Object getItem(int position) { return TaskStore.all().get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            Holder h; View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_task, parent, false);
                // The Holder caches the child views in the row's tag so recycled rows skip the
                // findViewById lookups.
                h = new Holder(v); v.setTag(h);
            } else h = (Holder) v.getTag();
            Task t = (Task) getItem(position);
            bind(h, t);
            return v;
        }
    }
    private static final class Holder {
        final View root; final TextView name, state, percent, speed, eta, remain,
                btnToggle, btnFolder, btnDelete; final ProgressBar progress;
        Holder(View v) {
            root = v;
            name = v.findViewById(R.id.name);
            state = v.findViewById(R.id.state);
            progress = v.findViewById(R.id.progress);
            percent = v.findViewById(R.id.percent);
            speed = v.findViewById(R.id.speed);
            eta = v.findViewById(R.id.eta);
            remain = v.findViewById(R.id.remain);
            btnToggle = v.findViewById(R.id.btnToggle);
            btnFolder = v.findViewById(R.id.btnFolder);
            btnDelete = v.findViewById(R.id.btnDelete);
        }
    }
}
