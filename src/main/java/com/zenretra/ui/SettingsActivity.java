/*
 * Builds the settings screen. It loads stored options from Prefs into seek bars, a switch and a
 * text field, and writes the user's changes back; the User-Agent field is saved only in onPause,
 * which then calls DownloadService.pump. A download folder is chosen with the system tree picker
 * and stored either as a writable file path or, failing that, as the tree URI. An update check
 * queries the GitHub latest-release API on a background thread, downloads the first .apk asset,
 * accepts it only if its package name and signing certificates match this app, and hands it to the
 * system installer. pendingUrl decides whether the update button checks or installs, and
 * pendingInstallUri carries the APK URI across the unknown-sources permission detour.
 */
package com.zenretra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zenretra.R;
import com.zenretra.util.Prefs;
import com.zenretra.util.ThemeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** 设置页：并发数/自动开始/下载路径/主题。 */
public class SettingsActivity extends Activity {

    private TextView valueThreads, valueMaxTasks, valuePath;
    private SeekBar seekThreads, seekMaxTasks;
    private SeekBar seekRetry;
    private TextView valueRetry;
    private Switch swAuto;
    private EditText inputUa;
    private LinearLayout themeRow;
    private TextView updateInfo;
    /**
     * A non-empty pendingUrl switches btnUpdate from checking to downloading. checkUpdate clears
     * both fields at its start and sets them only when a newer release with an .apk asset is
     * found.
     */
    private String pendingUrl = "", pendingTag = "";
    /**
     * Holds the FileProvider URI of an APK that waits for install permission. onActivityResult
     * reads it for request code 99.
     */
    private android.net.Uri pendingInstallUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so it takes effect before the layout is
        // inflated.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        valueThreads = findViewById(R.id.valueThreads);
        valueMaxTasks = findViewById(R.id.valueMaxTasks);
        valuePath = findViewById(R.id.valuePath);
        seekThreads = findViewById(R.id.seekThreads);
        seekMaxTasks = findViewById(R.id.seekMaxTasks);
        seekRetry = findViewById(R.id.seekRetry);
        valueRetry = findViewById(R.id.valueRetry);
        swAuto = findViewById(R.id.swAuto);
        inputUa = findViewById(R.id.inputUa);
        themeRow = findViewById(R.id.themeRow);
        updateInfo = findViewById(R.id.updateInfo);
        // One button with two modes: it downloads once a newer release has been found, and
        // otherwise starts a check.
        findViewById(R.id.btnUpdate).setOnClickListener(v -> {
            if (pendingUrl != null && !pendingUrl.isEmpty()) downloadAndInstall(pendingUrl);
            else checkUpdate();
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnPickPath).setOnClickListener(v -> pick());
        findViewById(R.id.btnSupport).setOnClickListener(v -> showSupport());
        // Clearing both the direct path and the tree URI makes paintPath fall through to its
        // default-directory branches.
        findViewById(R.id.btnResetPath).setOnClickListener(v -> {
            Prefs.setPath(""); Prefs.setPathTree(""); paintPath(); toast("已恢复默认路径");
        });

        // 并发
        seekThreads.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // SeekBar progress is zero-based, so the value is progress + 1, passed through
            // Prefs.clampThreads. For example, progress 3 gives 4 before clamping. Only
            // user-driven changes (f true) are stored, so the programmatic setProgress below
            // refreshes the label without writing.
            public void onProgressChanged(SeekBar sb, int p, boolean f) {
                int v = Prefs.clampThreads(p + 1);
                valueThreads.setText(String.valueOf(v));
                if (f) Prefs.setThreads(v);
            }
            public void onStartTrackingTouch(SeekBar sb) { }
            // Stores progress + 1 once more when the drag ends.
            public void onStopTrackingTouch(SeekBar sb) { Prefs.setThreads(sb.getProgress() + 1); }
        });
        // Called after the listener is attached, so the listener fills the label. A stored value
        // of 1 maps to progress 0.
        seekThreads.setProgress(Prefs.threads() - 1);

        // 最大同时下载文件数
        seekMaxTasks.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Uses the same +1 offset as the thread bar. This bar saves only from user-driven
            // progress changes and does nothing on release.
            public void onProgressChanged(SeekBar sb, int p, boolean f) {
                valueMaxTasks.setText(String.valueOf(p + 1));
                if (f) Prefs.setMaxTasks(p + 1);
            }
            public void onStartTrackingTouch(SeekBar sb) { }
            public void onStopTrackingTouch(SeekBar sb) { }
        });
        seekMaxTasks.setProgress(Prefs.maxTasks() - 1);

        // 自动重试次数
        seekRetry.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Retry count is progress + 1, so the bar's minimum is one retry. Progress 0 stores 1.
            public void onProgressChanged(SeekBar sb, int p, boolean f) {
                int v = p + 1;
                valueRetry.setText(String.valueOf(v));
                if (f) Prefs.setRetry(v);
            }
            public void onStartTrackingTouch(SeekBar sb) { }
            // Stores the final position again when the drag ends.
            public void onStopTrackingTouch(SeekBar sb) { Prefs.setRetry(sb.getProgress() + 1); }
        });
        seekRetry.setProgress(Prefs.retry() - 1);

        // 自动开始
        swAuto.setChecked(Prefs.autoStart());
        // Attached after setChecked, so loading the stored state does not write it back.
        swAuto.setOnCheckedChangeListener((b, c) -> Prefs.setAutoStart(c));

        // 请求头 User-Agent（onPause 时保存）
        inputUa.setText(Prefs.userAgent());

        // buildThemes must run before paint, because paintThemes styles the children that
        // buildThemes adds to themeRow.
        buildThemes();
        paint();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A trimmed blank value is ignored and the previously stored User-Agent stays. Any
        // non-blank text replaces it.
        String ua = inputUa.getText().toString().trim();
        if (!ua.isEmpty()) Prefs.setUserAgent(ua);
        // 让下载服务按新的设置补位
        com.zenretra.service.DownloadService.pump(this);
    }

    /** 支持开发者：弹出二维码大图，并可保存到手机 Download。 */
    private void showSupport() {
        // The dialog content is built in code: an image, a caption and a rounded save button, all
        // tinted from the current theme.
        final int bg = ThemeHelper.bgColor(this), primary = ThemeHelper.primary(this);
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = ThemeHelper.dp(this, 16);
        box.setPadding(pad, pad, pad, ThemeHelper.dp(this, 12));

        android.widget.ImageView iv = new android.widget.ImageView(this);
        // The bitmap is decoded here only for display. saveQr decodes its own copy.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.support_qr);
        iv.setImageBitmap(bmp);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        android.widget.LinearLayout.LayoutParams ip = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                ThemeHelper.dp(this, 300));
        // Long-pressing the image and tapping the save button both lead to saveQr.
        iv.setOnLongClickListener(v -> { saveQr(); return true; });
        box.addView(iv, ip);

        TextView cap = new TextView(this);
        cap.setText("林小舟 的赞赏码 · 长按图片也可保存");
        cap.setTextSize(12);
        cap.setGravity(android.view.Gravity.CENTER);
        cap.setPadding(0, ThemeHelper.dp(this, 8), 0, 0);
        cap.setTextColor(ThemeHelper.subColor(this));
        box.addView(cap);

        TextView save = new TextView(this);
        save.setText("保存到手机（Download）");
        save.setTextSize(14);
        save.setGravity(android.view.Gravity.CENTER);
        save.setTextColor(Color.WHITE);
        android.widget.LinearLayout.LayoutParams sp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, ThemeHelper.dp(this, 44));
        sp.topMargin = ThemeHelper.dp(this, 12);
        GradientDrawable sg = new GradientDrawable();
        sg.setColor(primary);
        sg.setCornerRadius(ThemeHelper.dp(this, 22));
        save.setBackground(sg);
        save.setOnClickListener(v -> saveQr());
        box.addView(save, sp);

        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle("支持一下")
                .setView(box)
                .setNegativeButton("关闭", null)
                .create();
        // The window background is set before show so the dialog opens in the theme color.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        d.show();
        // AlertDialog creates its buttons only during show, so the negative button can be tinted
        // only after show.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(primary);
    }

    /** 把二维码图片保存到手机公共 Download 目录。 */
    private void saveQr() {
        // A null decode means the resource could not be read, and nothing is written.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.support_qr);
        if (bmp == null) { toast("图片资源缺失"); return; }
        // On API 29 and above the image is inserted through MediaStore.Downloads with
        // RELATIVE_PATH, which needs no storage permission. Older versions write the file
        // directly.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "极速下载器赞赏码.jpg");
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri u = getContentResolver().insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A null URI from insert means MediaStore created no entry.
                if (u == null) { toast("保存失败"); return; }
                OutputStream os = getContentResolver().openOutputStream(u);
                // Written as JPEG at quality 95. The success toast is shown even when
                // openOutputStream returns null.
                if (os != null) { bmp.compress(Bitmap.CompressFormat.JPEG, 95, os); os.close(); }
                toast("已保存到 Download");
            } catch (Exception e) { toast("保存失败：" + e.getMessage()); }
        } else {
            // Android 9 及以下：需要 WRITE_EXTERNAL_STORAGE 授权
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 77 ties this request to onRequestPermissionsResult, which calls
                // saveQr again once permission is granted.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 77);
                return;
            }
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, "极速下载器赞赏码.jpg");
                int n = 1;
                // Avoids overwriting by numbering the name: if the base name and "(1)" both exist,
                // the image is written as "(2)".
                while (f.exists()) { f = new File(dir, "极速下载器赞赏码(" + n++ + ").jpg"); }
                OutputStream os = new FileOutputStream(f);
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
                os.close();
                toast("已保存：" + f.getName());
            } catch (Exception e) { toast("保存失败：" + e.getMessage()); }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, because only one permission is requested under code
        // 77.
        if (requestCode == 77 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) saveQr();
        else if (requestCode == 77) toast("没有存储权限，无法保存");
    }

    /**
     * 打开系统"选择文件夹"，拿到持久授权的目录树 URI。
     */
    private void pick() {
        Intent i;
        // Both branches use the same action. API 26 and above only add an extra to the picker
        // intent.
        if (Build.VERSION.SDK_INT >= 26) {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.putExtra("android.content.extra.SHOW_ADVANCED", true);
        } else {
            i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        }
        // Asks for read and write grants on the tree the user picks.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Request code 42 is handled in onActivityResult. A device with no picker throws here,
        // which shows a toast instead of crashing.
        try { startActivityForResult(i, 42); } catch (Exception e) { toast("设备不支持选择文件夹"); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty result leaves the stored settings unchanged.
        if (requestCode == 42 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            android.net.Uri uri = data.getData();
            try {
                // A persistable grant keeps the tree URI usable after a restart. A failure is
                // ignored because the direct-path branch may still work.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) { }
            // 把真实文件系统路径解析出来，可写则直接写文件，不再走 SAF uri。
            String path = treeUriToPath(uri);
            // isWritable creates the directory if needed and probes it with a test file. Only a
            // path that passes is stored as a direct path.
            if (path != null && isWritable(new java.io.File(path))) {
                Prefs.setPath(path);
                Prefs.setPathTree("");       // 清掉 SAF uri：服务用直写路径
                paintPath();
                toast("已设置为：" + path);
            } else {
                // 解析失败或不可写 → 退回 SAF 方式（仍给 uri 持久化）
                Prefs.setPath("");
                // The direct path is cleared so paintPath shows the tree label instead.
                Prefs.setPathTree(uri.toString());
                paintPath();
                toast("已选择目录（将经系统授权写入）");
            }
        }
        // 从"允许安装未知应用"回到设置页：若已允许，立刻执行之前点的安装
        if (requestCode == 99) {
            // canRequestPackageInstalls is checked again because the user may have left the
            // setting off.
            if (Build.VERSION.SDK_INT >= 26 && getPackageManager().canRequestPackageInstalls() && pendingInstallUri != null) {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setDataAndType(pendingInstallUri, "application/vnd.android.package-archive");
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Reuses the stored URI with a read grant so the installer can open the APK.
                try { startActivity(it); } catch (Exception e) { toast("安装失败：" + (e.getMessage() != null ? e.getMessage() : "")); }
            } else {
                toast("未获得安装权限，请在设置中开启“允许安装未知应用”");
            }
        }
    }

    /** 把 SAF 目录树 URI 解析成真实的文件系统路径，无法解析时返回 null。 */
    private String treeUriToPath(android.net.Uri uri) {
        // Three cases are resolved: the external-storage provider, the downloads provider, and any
        // other content URI through its _data column. Everything else returns null.
        if (uri == null) return null;
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            String tp = uri.getPath(); // /tree/primary:Download
            int idx = tp.indexOf("/tree/");
            if (idx >= 0) {
                String root = tp.substring(idx + "/tree/".length()); // primary:Download
                // Cuts a trailing document part so only the tree id remains. For example,
                // "primary:Download/document/primary:Download/x" becomes "primary:Download".
                int c = root.indexOf("/document/");
                if (c >= 0) root = root.substring(0, c);
                // root = "primary:Download" 或 "XXXX-XXXX:Foo"
                return extStoragePath(root);
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // A subfolder is "raw:" and its path, or an id the tree alone can write to (null).
            String id = android.provider.DocumentsContract.getTreeDocumentId(uri);
            // "raw:" ids carry a file path after the prefix. "raw:/storage/emulated/0/Download/a"
            // returns "/storage/emulated/0/Download/a".
            if (id.startsWith("raw:")) return id.substring(4);
            // Only the provider's root id "downloads" resolves here. Any other id falls back to
            // the tree URI.
            if (!"downloads".equals(id)) return null;
            // "下载" 根目录
            java.io.File d = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            // The provider's root is the public Download directory.
            return d != null ? d.getAbsolutePath() : null;
        } else if ("content".equals(uri.getScheme())) {
            // 退化：尝试从 _data 列取路径
            try (android.database.Cursor c = getContentResolver().query(uri,
                    new String[]{ "_data" }, null, null, null)) {
                // A missing column, a null value or any query failure leaves the method returning
                // null.
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex("_data");
                    if (idx >= 0) {
                        String p = c.getString(idx);
                        if (p != null) return p;
                    }
                }
            } catch (Exception ignored) { }
        }
        return null;
    }

    /**
     * Splits the tree id at its first colon into a volume and a relative part. For example,
     * "primary:Download/Sub" becomes the external storage directory plus "/Download/Sub". An id
     * without a colon returns null.
     */
    private String extStoragePath(String root) {
        int c = root.indexOf(':');
        if (c < 0) return null;
        String volume = root.substring(0, c);
        String rest = root.substring(c + 1);
        String base;
        // The primary volume is matched case-insensitively and maps to the external storage
        // directory.
        if ("primary".equalsIgnoreCase(volume)) {
            base = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            // 其他卷（如 SD 卡）：在应用外部目录中按卷 id 找
            base = null;
            // Other volumes are found by checking whether any per-volume app files directory
            // contains the volume id. Null entries are skipped.
            java.io.File[] vols = getApplicationContext().getExternalFilesDirs(null);
            if (vols != null) for (java.io.File v : vols) {
                if (v == null) continue;
                String vp = v.getAbsolutePath();
                if (vp.contains(volume)) {
                    // v = /storage/XXXX/Android/data/<pkg>/files → volume root = /storage/XXXX
                    int i2 = vp.indexOf("/Android/");
                    // The volume root is everything before "/Android/". If that marker is absent,
                    // the whole path is used.
                    base = i2 >= 0 ? vp.substring(0, i2) : vp;
                    break;
                }
            }
        }
        if (base == null) return null;
        // An empty relative part, as in "primary:", returns the volume root itself.
        return rest.isEmpty() ? base : base + "/" + rest;
    }

    /** 目录可写性预检：能否创建目录并写一个测试文件。 */
    private boolean isWritable(java.io.File dir) {
        if (dir == null) return false;
        // Probing may create the directory as a side effect. If mkdirs fails, the path counts as
        // not writable.
        if (!dir.exists() && !dir.mkdirs()) return false;
        try {
            java.io.File t = new java.io.File(dir, ".jisu_write_test");
            // The probe file is deleted right after creation. Any exception counts as not
            // writable.
            boolean ok = t.createNewFile();
            if (ok) t.delete();
            return ok;
        } catch (Exception e) { return false; }
    }

    /**
     * Theme labels are bound by index to ThemeHelper.THEME_KEYS[i], so this order must match that
     * array. removeAllViews keeps repeated calls from duplicating the chips.
     */
    private void buildThemes() {
        themeRow.removeAllViews();
        String[] names = {"科技蓝", "清新绿", "活力橙", "暗夜黑"};
        for (int i = 0; i < names.length; i++) {
            final int idx = i;
            TextView t = new TextView(this);
            t.setText(names[i]);
            t.setTextSize(13);
            t.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ThemeHelper.dp(this, 40), 1);
            lp.setMargins(0, 0, ThemeHelper.dp(this, 8), 0);
            t.setLayoutParams(lp);
            themeRow.addView(t);
            t.setOnClickListener(v -> {
                // The key is saved, the theme is applied, and recreate runs onCreate again so
                // every view is rebuilt and repainted in the new theme.
                Prefs.setTheme(ThemeHelper.THEME_KEYS[idx]);
                ThemeHelper.apply(this);
                recreate();
            });
        }
    }

    /**
     * Colors everything from ThemeHelper: the background, header, cards with radius 14, labels,
     * hints, value texts, buttons and the User-Agent box. It ends by painting the path and the
     * theme chips.
     */
    private void paint() {
        int primary = ThemeHelper.primary(this);
        int text = ThemeHelper.textColor(this);
        int sub = ThemeHelper.subColor(this);

        findViewById(R.id.root).setBackgroundColor(ThemeHelper.bgColor(this));
        findViewById(R.id.header).setBackgroundColor(primary);

        int[] cards = {R.id.cardThreads, R.id.cardTheme, R.id.cardPath, R.id.cardMax,
                R.id.cardRetry, R.id.cardAuto, R.id.cardUa, R.id.cardSupport, R.id.cardUpdate};
        for (int id : cards) ThemeHelper.card(this, findViewById(id), 14);

        int[] labels = {R.id.labelThreads, R.id.labelTheme, R.id.labelPath, R.id.labelMaxTasks,
                R.id.labelAuto, R.id.labelRetry, R.id.labelUa, R.id.labelSupport, R.id.labelUpdate};
        for (int id : labels) ((TextView) findViewById(id)).setTextColor(text);
        // Secondary-color texts include the slider min and max labels, the about text and
        // updateInfo, not only the hint views.
        int[] hints = {R.id.hintThreads, R.id.hintTheme, R.id.hintAuto, R.id.labelMin,
                R.id.labelMax, R.id.about, R.id.hintRetry, R.id.hintSupport, R.id.updateInfo};
        for (int id : hints) ((TextView) findViewById(id)).setTextColor(sub);

        valueThreads.setTextColor(primary);
        valueMaxTasks.setTextColor(primary);
        valueRetry.setTextColor(primary);
        valuePath.setTextColor(sub);

        // 主色按钮
        GradientDrawable pg = new GradientDrawable();
        pg.setColor(primary);
        pg.setCornerRadius(ThemeHelper.dp(this, 19));
        findViewById(R.id.btnPickPath).setBackground(pg);

        // 支持按钮（主色）
        findViewById(R.id.btnSupport).setBackground(pg.getConstantState().newDrawable().mutate());
        ((GradientDrawable) findViewById(R.id.btnSupport).getBackground()).setCornerRadius(ThemeHelper.dp(this, 20));

        // 更新按钮（主色）
        GradientDrawable ug = new GradientDrawable();
        ug.setColor(primary);
        ug.setCornerRadius(ThemeHelper.dp(this, 20));
        findViewById(R.id.btnUpdate).setBackground(ug);

        // UA 输入框
        GradientDrawable ig = new GradientDrawable();
        ig.setColor(ThemeHelper.cardColor(this));
        ig.setCornerRadius(ThemeHelper.dp(this, 12));
        ig.setStroke(1, ThemeHelper.lineColor(this));
        inputUa.setBackground(ig);
        inputUa.setTextColor(text);

        paintPath();
        paintThemes();
    }

    /**
     * Display priority is: the direct path; then a tree label; then the public Download directory
     * if it exists and is writable; then the app-specific Download directory; and finally the
     * internal files directory.
     */
    private void paintPath() {
        String custom = Prefs.path();
        if (custom != null && !custom.isEmpty()) { valuePath.setText(custom); return; }
        String tree = Prefs.pathTree();
        if (tree != null && !tree.isEmpty()) { valuePath.setText("已选择（系统授权文件夹）"); return; }
        File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // 系统下载目录存在且可写时显示它
        if (d != null && d.exists() && d.canWrite()) { valuePath.setText(d.getAbsolutePath() + "（默认）"); return; }
        // 系统下载目录不可写 → 改显示应用专属目录
        File ext = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        valuePath.setText(ext != null ? ext.getAbsolutePath() + "（默认·应用专属目录）" : getFilesDir().getAbsolutePath());
    }

    private void paintThemes() {
        String[] keys = ThemeHelper.THEME_KEYS;
        String cur = Prefs.theme();
        // Assumes the number of children does not exceed THEME_KEYS, since both are indexed by the
        // same i.
        for (int i = 0; i < themeRow.getChildCount(); i++) {
            TextView t = (TextView) themeRow.getChildAt(i);
            boolean sel = keys[i].equals(cur);
            // The "dark" key gets a fixed accent color, and the other keys take themeSwatch by
            // position.
            int p = ThemeHelper.THEME_KEYS[i].equals("dark") ? 0xFF6E8BFF : themeSwatch(i);
            GradientDrawable g = new GradientDrawable();
            // The selected chip is filled with its accent and white text and has no stroke.
            // Unselected chips get a translucent fill and a 1px line.
            g.setColor(sel ? p : 0x22000000);
            g.setCornerRadius(ThemeHelper.dp(this, 10));
            g.setStroke(sel ? 0 : 1, ThemeHelper.lineColor(this));
            t.setBackground(g);
            t.setTextColor(sel ? 0xFFFFFFFF : ThemeHelper.textColor(this));
        }
    }

    /**
     * Index 0 and any index not listed fall to the default color.
     */
    private int themeSwatch(int i) {
        switch (i) {
            case 1: return 0xFF17A673;
            case 2: return 0xFFF07A1A;
            default: return 0xFF1B6EF3; // 科技蓝
        }
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // ===================== 在线自动更新（走 GitHub） =====================

    /** 当前应用版本名。 */
    private String currentVer() {
        // Reads the installed versionName. If the lookup throws, a fixed version string is
        // returned instead.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.12"; }
    }

    private void checkUpdate() {
        // Clearing pending state first means a failed or up-to-date check leaves the button in
        // check mode.
        if (updateInfo == null) return;
        updateInfo.setText("正在检查更新…");
        pendingUrl = ""; pendingTag = "";
        // Network work runs off the main thread. Every view update goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                String api = "https://api.github.com/repos/example-dev/FastDownloader/releases/latest";
                HttpURLConnection c = (HttpURLConnection) new URL(api).openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                int rc = c.getResponseCode();
                // Any status other than 200 is reported through the catch block as the check
                // failure text.
                if (rc != 200) throw new Exception("服务器返回 " + rc);
                StringBuilder sb = new StringBuilder();
                try (java.io.InputStream in = c.getInputStream();
                     BufferedReader br = new BufferedReader(new java.io.InputStreamReader(in, "UTF-8"))) {
                    // readLine drops line breaks, which does not matter for JSON parsing.
                    String line; while ((line = br.readLine()) != null) sb.append(line);
                }
                c.disconnect();
                JSONObject rel = new JSONObject(sb.toString());
                String tag = rel.optString("tag_name", "");
                // 从 assets 里挑 .apk
                JSONArray assets = rel.optJSONArray("assets");
                String apkUrl = null;
                if (assets != null) {
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject a = assets.optJSONObject(i);
                        if (a == null) continue;
                        String name = a.optString("name", "").toLowerCase();
                        // The first asset whose lowercased name ends in ".apk" wins. Later assets
                        // are ignored.
                        if (name.endsWith(".apk")) { apkUrl = a.optString("browser_download_url", ""); break; }
                    }
                }
                if (apkUrl == null || apkUrl.isEmpty()) throw new Exception("未找到安装包");
                // 版本比较（忽略非数字前缀，如 v/V）
                int cmp = cmpVer(stripVer(tag), currentVer());
                if (cmp <= 0) {
                    runOnUiThread(() -> updateInfo.setText("已是最新版本（" + tag + "）"));
                } else {
                    // Setting pendingUrl here switches the next button tap to downloadAndInstall.
                    pendingUrl = apkUrl; pendingTag = tag;
                    runOnUiThread(() -> {
                        updateInfo.setText("发现新版本：" + tag + "（当前 " + currentVer() + "）");
                        TextView b = findViewById(R.id.btnUpdate);
                        b.setText("下载并安装 " + tag);
                    });
                }
            } catch (Exception e) {
                final String msg = e.getMessage();
                runOnUiThread(() -> updateInfo.setText("检查失败：" + (msg == null ? "未知错误" : msg)));
            }
        }, "check-update").start();
    }

    private void downloadAndInstall(String url) {
        // The button is disabled until the download finishes or fails, so it cannot start a second
        // download.
        if (updateInfo != null) updateInfo.setText("正在下载安装包…");
        TextView b = findViewById(R.id.btnUpdate);
        if (b != null) b.setEnabled(false);
        new Thread(() -> {
            try {
                // Saved under the app-specific Download directory in "updates", always with the
                // same file name, so each download overwrites the last.
                File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法创建目录");
                File apk = new File(dir, "ZDown.apk");
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("GET");
                c.setConnectTimeout(10000);
                // The read timeout is far longer than the check's 15 seconds because an APK body
                // is large.
                c.setReadTimeout(120000);
                int rc = c.getResponseCode();
                if (rc != 200) throw new Exception("下载失败 代码 " + rc);
                try (java.io.InputStream in = new java.io.BufferedInputStream(c.getInputStream());
                     FileOutputStream os = new FileOutputStream(apk)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                c.disconnect();
                // The signature check runs before any install attempt. A mismatched file is
                // deleted and reported as a download failure.
                if (!sameSigner(apk)) {
                    apk.delete();
                    throw new Exception("安装包签名与当前应用不一致");
                }
                runOnUiThread(() -> {
                    TextView bb = findViewById(R.id.btnUpdate);
                    if (bb != null) bb.setEnabled(true);
                    installApk(apk);
                });
            } catch (Exception e) {
                final String msg = e.getMessage();
                runOnUiThread(() -> {
                    TextView bb = findViewById(R.id.btnUpdate);
                    if (bb != null) bb.setEnabled(true);
                    if (updateInfo != null) updateInfo.setText("下载失败：" + (msg == null ? "未知错误" : msg));
                });
            }
        }, "dl-apk").start();
    }

    /** 安装包的包名与签名证书须与当前应用一致。 */
    private boolean sameSigner(File apk) {
        // On API 28 and above it compares current signing certificates from signingInfo, and on
        // older versions the legacy signatures arrays. The archive must have this app's package
        // name, both sides need at least one certificate, and the sets must be equal, so order is
        // ignored. Any exception yields false.
        try {
            PackageManager pm = getPackageManager();
            android.content.pm.PackageInfo other, mine;
            android.content.pm.Signature[] a, b;
            if (Build.VERSION.SDK_INT >= 28) {
                other = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                mine = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (other == null || other.signingInfo == null || mine.signingInfo == null) return false;
                a = mine.signingInfo.getApkContentsSigners();
                b = other.signingInfo.getApkContentsSigners();
            } else {
                other = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                mine = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                if (other == null) return false;
                a = mine.signatures;
                b = other.signatures;
            }
            if (!getPackageName().equals(other.packageName)) return false;
            if (a == null || b == null || a.length == 0 || b.length == 0) return false;
            return new java.util.HashSet<>(java.util.Arrays.asList(a))
                    .equals(new java.util.HashSet<>(java.util.Arrays.asList(b)));
        } catch (Exception e) {
            return false;
        }
    }

    /** 触发系统安装。Android 8+ 须先允许"安装未知应用"。 */
    private void installApk(File apk) {
        // Guards against a missing file before a URI is built for it.
        if (apk == null || !apk.exists()) { toast("安装包不存在"); return; }
        try {
            // FileProvider gives a content URI for the private file.
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer open it.
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    this, "com.zenretra.fileprovider", apk);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From API 26 the app needs the per-app unknown-sources permission before the
            // installer may be started.
            if (Build.VERSION.SDK_INT >= 26) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    startActivity(it);
                } else {
                    // 没授权 → 跳去系统设置打开，返回后在 onActivityResult 中继续安装
                    pendingInstallUri = uri;
                    Intent perm = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:" + getPackageName()));
                    // If the unknown-sources screen cannot be opened, the app details screen is
                    // used. Both use request code 99, so the same resume path applies.
                    try { startActivityForResult(perm, 99); }
                    catch (Exception e) { startActivityForResult(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.parse("package:" + getPackageName())), 99); }
                }
            } else {
                // Below API 26 no per-app install permission is checked, so the installer is
                // started directly.
                startActivity(it);
            }
        } catch (Exception e) {
            toast("安装失败：" + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    // ---- 版本比较：返回 a 对 b 的相对版本（>0 更新） ----
    private static String stripVer(String s) {
        // Drops leading non-digit characters: "v1.2" becomes "1.2". Null, or a string with no
        // digits, gives "".
        if (s == null) return "";
        int i = 0; while (i < s.length() && !Character.isDigit(s.charAt(i))) i++;
        return s.substring(i);
    }
    /**
     * Compares dot-separated segments as numbers, with missing segments counting as 0. So "1.2"
     * equals "1.2.0", and "1.10" is newer than "1.9" because 10 > 9.
     */
    private static int cmpVer(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int x = i < pa.length ? safeInt(pa[i]) : 0;
            int y = i < pb.length ? safeInt(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }
    /**
     * Keeps only the leading digits of a segment: "3-beta" gives 3. A segment with no leading
     * digit, such as "rc1", or an empty one makes parseInt throw and returns 0.
     */
    private static int safeInt(String s) {
        if (s == null) return 0;
        int i = 0; while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
        String num = s.substring(0, i).replaceAll("\\..*", ""); // 取段首连续数字
        try { return Integer.parseInt(num); }
        catch (Exception e) { return 0; }
    }
}
