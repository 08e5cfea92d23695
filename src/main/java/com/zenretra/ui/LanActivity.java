/*
 * Runs a LAN file-and-chat room on Android, either hosting one through LanService/LanHub or
 * joining another device's room as a guest through LanClient. A tick loop on the main-thread
 * handler runs every 1.5 s; onResume starts it and onPause cancels it. Each tick reads host state,
 * starts a background chat fetch for a guest, and redraws the chat bubbles only when a signature
 * of the messages changes. Network calls, file copies and QR generation run on worker threads,
 * which either write the volatile guest fields or post results back with runOnUiThread. Clearing
 * lastChatSig is how every action forces the next tick to redraw, and hosting takes precedence
 * over guest state wherever both are checked.
 */
package com.zenretra.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.zenretra.R;
import com.zenretra.net.LanClient;
import com.zenretra.net.LanHub;
import com.zenretra.net.LanUtil;
import com.zenretra.service.LanService;
import com.zenretra.util.Fmt;
import com.zenretra.util.QrUtil;
import com.zenretra.util.ThemeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网互传（聊天式）。
 * 上半区：建房卡片（开启/关闭房间、口令、地址、二维码）
 * 下半区：聊天面板（消息流 + 文件气泡，可下载 / 预览）
 */
public class LanActivity extends Activity {

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. REQ_HOST and
     * REQ_GUEST also decide whether picked files are added to the local hub or uploaded over HTTP.
     */
    private static final int REQ_HOST  = 21;
    private static final int REQ_GUEST = 22;
    private static final int REQ_SCAN  = 23;
    private static final int REQ_FOLDER = 24;   // 上传整个文件夹（OPEN_DOCUMENT_TREE）

    /**
     * Main-looper handler that carries the tick loop and the delayed start-failure check in
     * toggleHost. onResume and onPause remove all of its callbacks, so a pending check is dropped
     * along with the loop.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    // ===== 建房面板 =====
    private TextView hostStatusView, codeView, addrView, peerView, guestStatusView;
    private ImageView qrImage;
    private View qrHint;
    /**
     * Set only on the UI thread when a generated code arrives. hideQr clears it, and showBigQr
     * does nothing while it is null.
     */
    private Bitmap qrBitmap;            // 当前二维码位图（点开放大时用）
    private TextView btnHostToggle, btnJoinRoom, btnNewMsg;
    private EditText inputAddr, inputCode, inputName, chatInput;

    // ===== 聊天面板 =====
    private ScrollView chatScroll;
    private LinearLayout chatBox;

    // 二维码只在内容变化时重画
    private String lastQrKey = "";   // 当前二维码对应的"地址?code=口令"
    // 口令长度：由用户在建房前选定（4~6 位）
    private int codeLen = 4;

    // 状态文本，由 updateTexts 写到视图
    private String hostStatus = "房间未开启", codeText = "----", addrText = "开启后显示局域网地址",
            peerText = "在线 0 人", guestStatus = "未加入房间";
    // 房主端 / 访客端身份、聊天数据 —— 由后台线程读写，声明 volatile 保证可见性
    private volatile boolean guestOn = false;
    /**
     * Set before a chat-fetch thread starts and cleared by that thread when it finishes, so tick
     * never has two fetches in flight. Until the current request returns, no new fetch is started.
     */
    private volatile boolean fetchingChat = false;       // 访客是否正在拉取聊天
    /**
     * Written together in joinRoom's success callback and read by worker threads without locking.
     * guestId is a fresh random ten-character id on every successful join.
     */
    private volatile String guestBase = "", guestCode = "", guestName = "", guestId = "";
    /**
     * Only ever replaced with a whole new array, never modified in place. Leaving or rejoining
     * resets it to empty.
     */
    private volatile JSONArray guestChat = new JSONArray();

    /**
     * An empty string never matches a real signature, because a real one starts with the role
     * letter. Resetting this field is how send, upload, recall, join, leave and room close force
     * the next renderChat to rebuild the bubbles.
     */
    private String lastChatSig = "";   // 聊天签名（变了才重绘气泡）
    /**
     * Messages whose time is greater than this count as unread. Zero means unset: the next render
     * sets it to the newest message time, so everything already present counts as read.
     */
    private long seenTs = 0;           // 已"看到"的最新消息时间（换算未读用）
    /**
     * Set after a successful send. The next renderChat then scrolls to the bottom and marks all
     * messages read, even if the user had scrolled up.
     */
    private boolean forceSeen = false; // 自己刚发了消息 → 强制滚到最新

    /**
     * The theme is applied before super.onCreate and setContentView, so the layout inflates with
     * the chosen theme.
     */
    @Override protected void onCreate(Bundle b) {
        ThemeHelper.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_lan);

        hostStatusView  = findViewById(R.id.hostStatus);
        codeView        = findViewById(R.id.codeText);
        addrView        = findViewById(R.id.addrText);
        peerView        = findViewById(R.id.peerText);
        guestStatusView = findViewById(R.id.guestStatus);
        qrImage         = findViewById(R.id.qrImage);
        qrHint          = findViewById(R.id.qrHint);
        btnHostToggle   = findViewById(R.id.btnHostToggle);
        btnJoinRoom     = findViewById(R.id.btnJoinRoom);
        inputAddr       = findViewById(R.id.inputAddr);
        inputCode       = findViewById(R.id.inputCode);
        inputName       = findViewById(R.id.inputName);
        chatScroll      = findViewById(R.id.chatScroll);
        chatBox         = findViewById(R.id.chatBox);
        chatInput       = findViewById(R.id.chatInput);
        btnNewMsg       = findViewById(R.id.btnNewMsg);

        // 浮动"↓ 新消息"按钮 → 跳到最新
        btnNewMsg.setOnClickListener(v -> {
            // Marks everything up to the current wall-clock time as read, then jumps to the newest
            // message.
            seenTs = System.currentTimeMillis();
            hideNewMsg();
            scrollChatBottom();
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // 口令长度档位（4/5/6 位）
        int[] lenIds = {R.id.len4, R.id.len5, R.id.len6};
        // Each length pill stores its value and repaints so the selected pill is highlighted.
        // codeLen is only read when a room is started.
        int[] lenVals = {4, 5, 6};
        for (int i = 0; i < lenIds.length; i++) {
            final int v = lenVals[i];
            // Changing the length while a room is running has no effect until the room is closed
            // and started again.
            findViewById(lenIds[i]).setOnClickListener(x -> { codeLen = v; paint(); });
        }

        btnHostToggle.setOnClickListener(v -> toggleHost());
        findViewById(R.id.btnCopyAddr).setOnClickListener(v -> copyAddr());
        findViewById(R.id.btnAddLocal).setOnClickListener(v -> pickFiles(REQ_HOST));
        btnJoinRoom.setOnClickListener(v -> joinRoom());
        // 扫码入群（访客端：扫房主二维码）
        findViewById(R.id.btnScanJoin).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN));
        // 二维码可点击放大
        qrImage.setOnClickListener(v -> showBigQr());
        // Both upload buttons go through pickAny, which picks the host or guest route at click
        // time.
        findViewById(R.id.btnUploadFile).setOnClickListener(v -> pickAny());
        findViewById(R.id.btnUpFile).setOnClickListener(v -> pickAny());
        findViewById(R.id.btnUpFolder).setOnClickListener(v -> pickFolder());

        findViewById(R.id.btnSendText).setOnClickListener(v -> sendText());
        // Only the key-down of Enter sends and is consumed, so a single press sends once.
        chatInput.setOnKeyListener((v, key, ev) -> {
            // The key-up returns false below and is left to the EditText.
            if (key == KeyEvent.KEYCODE_ENTER
                    && ev.getAction() == KeyEvent.ACTION_DOWN) { sendText(); return true; }
            return false;
        });

        // Leaving is local only: no request goes to the host. The cleared chat, empty signature
        // and zero seenTs make the next tick redraw, and it shows the empty state unless this
        // device is hosting.
        findViewById(R.id.btnLeaveRoom).setOnClickListener(v -> {
            guestOn = false; guestChat = new JSONArray();
            guestStatus = "已退出房间"; lastChatSig = ""; seenTs = 0; updateTexts();
        });

        // Paints once at creation; onResume repaints again and starts the loop.
        paint();
    }

    @Override protected void onResume() {
        super.onResume();
        // Repaints in case the theme changed while the activity was away.
        paint();
        // Removes any earlier loop before starting a new one, so exactly one tick chain runs.
        h.removeCallbacksAndMessages(null);
        tick();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the loop. Worker threads already running still finish and may post toasts or state
        // changes.
        h.removeCallbacksAndMessages(null);
    }

    /**
     * Re-applies theme colours to every static view and builds new background drawables on each
     * call. It runs at creation, on resume and when the code length changes.
     */
    private void paint() {
        int p = ThemeHelper.primary(this), sub = ThemeHelper.subColor(this),
                txt = ThemeHelper.textColor(this), bg = ThemeHelper.bgColor(this);
        findViewById(R.id.root).setBackgroundColor(bg);
        findViewById(R.id.header).setBackgroundColor(p);
        ((TextView) findViewById(R.id.lanTag)).setTextColor(0xDDFFFFFF);

        for (int id : new int[]{R.id.cardHost, R.id.cardGuest, R.id.cardChat})
            ThemeHelper.card(this, findViewById(id), 14);
        for (int id : new int[]{R.id.hostTitle, R.id.guestTitle, R.id.chatTitle})
            ((TextView) findViewById(id)).setTextColor(txt);
        for (int id : new int[]{R.id.hostStatus, R.id.addrText, R.id.peerText, R.id.guestStatus, R.id.qrHint})
            ((TextView) findViewById(id)).setTextColor(sub);
        codeView.setTextColor(p);

        // Each input gets a rounded card-coloured background with a one-pixel line-coloured
        // border.
        for (int id : new int[]{R.id.inputAddr, R.id.inputCode, R.id.inputName, R.id.chatInput}) {
            EditText e = findViewById(id);
            GradientDrawable input = new GradientDrawable();
            input.setColor(ThemeHelper.cardColor(this));
            input.setCornerRadius(ThemeHelper.dp(this, 10));
            input.setStroke(1, ThemeHelper.lineColor(this));
            e.setBackground(input);
            e.setTextColor(txt); e.setHintTextColor(sub);
        }

        paintPrimary(R.id.btnHostToggle);
        paintPrimary(R.id.btnJoinRoom);
        paintPrimary(R.id.btnSendText);
        paintPrimary(R.id.btnNewMsg);
        for (int id : new int[]{R.id.btnCopyAddr, R.id.btnAddLocal, R.id.btnScanJoin, R.id.btnUploadFile, R.id.btnLeaveRoom, R.id.btnUpFile, R.id.btnUpFolder})
            paintPill(id, false);
        // 口令长度胶囊：当前档位高亮
        paintPill(R.id.len4, codeLen == 4);
        paintPill(R.id.len5, codeLen == 5);
        paintPill(R.id.len6, codeLen == 6);
    }

    /**
     * Filled primary background with white text and a 21 dp radius, used for the main action
     * buttons.
     */
    private void paintPrimary(int id) {
        TextView b = findViewById(id);
        GradientDrawable g = new GradientDrawable(); g.setColor(ThemeHelper.primary(this));
        g.setCornerRadius(ThemeHelper.dp(this, 21));
        b.setBackground(g); b.setTextColor(0xFFFFFFFF);
    }
    /**
     * Highlighted pills are filled with the primary colour and use white text. Inactive pills use
     * the track colour and primary text.
     */
    private void paintPill(int id, boolean active) {
        TextView b = findViewById(id);
        GradientDrawable g = new GradientDrawable();
        g.setColor(active ? ThemeHelper.primary(this) : ThemeHelper.trackColor(this));
        g.setCornerRadius(ThemeHelper.dp(this, 18));
        b.setBackground(g);
        b.setTextColor(active ? 0xFFFFFFFF : ThemeHelper.primary(this));
    }

    // ============ 后台刷新 ============

    private void tick() {
        // 房主状态
        boolean on = LanService.isOn();
        // isOn and hub() are read separately, so the service can report on before its hub exists.
        final LanHub hub = on ? LanService.hub() : null;
        // That startup window is treated as off, which also keeps every hub call below from
        // running against null.
        if (on && hub == null) on = false;   // service 还没就绪
        JSONArray myChat = null;
        if (on) {
            // The access code shown below is separate from this port number.
            hostStatus = "房间运行中 · 端口 " + hub.port() + " · 口令与端口不同";
            codeText = hub.code(); addrText = hub.url();
            showQr(hub);
            // The count covers every peer, but only the first five names are listed. With 7 peers,
            // for example, the count is 7 and five names follow, the first after a colon and the
            // rest separated by enumeration commas.
            List<String> peers = hub.peerNames();
            StringBuilder sb = new StringBuilder("在线 " + peers.size() + " 人");
            for (int i = 0; i < Math.min(peers.size(), 5); i++) sb.append(i == 0 ? "：" : "、").append(peers.get(i));
            peerText = sb.toString();
            // Converted to the same JSON shape a guest receives, so renderChat treats both roles
            // the same way.
            myChat = hostChat();
        } else {
            hostStatus = "房间未开启 · 开启后其他人可加入";
            codeText = "----"; addrText = "开启后显示局域网地址"; peerText = "在线 0 人";
            hideQr();
        }

        // 访客：若在房间里，拉最新聊天（后台线程，不阻塞 UI）
        if (guestOn && !fetchingChat) fetchChat();

        // 渲染聊天（仅签名变化时）
        if (on) renderChat(myChat, true);
        else if (guestOn) renderChat(guestChat, false);
        else renderChat(null, false);

        // Text fields are written after rendering, and the next tick is queued only here, so the
        // loop continues only while tick keeps completing.
        updateTexts();
        // One tick every 1.5 s.
        h.postDelayed(this::tick, 1500);
    }

    /** 把渲染到视图的 TextView 刷新为当前状态 —— 全部在主线程调用 */
    private void updateTexts() {
        // Pushes the cached strings to the views. Worker threads set guestStatus without touching
        // views, and this call shows it on the main thread.
        hostStatusView.setText(hostStatus);
        codeView.setText(codeText);
        addrView.setText(addrText);
        peerView.setText(peerText);
        guestStatusView.setText(guestStatus);
        // Reads LanService.isOn() directly instead of tick's adjusted flag, so during startup the
        // button can already offer to close the room while the card still shows it as not open.
        btnHostToggle.setText(LanService.isOn() ? "关闭房间" : "开启房间");
        btnJoinRoom.setText(guestOn ? "已加入 · 重新连接" : "加入房间");
    }

    /**
     * Copies the guest fields into locals before starting, so the whole request uses one
     * consistent set even if a rejoin changes them meanwhile.
     */
    private void fetchChat() {
        fetchingChat = true;
        final String base = guestBase, code = guestCode, name = guestName, me = guestId;
        new Thread(() -> {
            LanClient.Result r = LanClient.chat(base, code, me, name);
            // On success the whole chat is replaced. On failure only the status text changes and
            // the previous chat stays on screen.
            if (r.ok) guestChat = r.msgs; else guestStatus = r.msg;
            fetchingChat = false;
        }, "lan-chat").start();
    }

    /**
     * Builds a fresh JSON copy of the hub's messages on every tick, and returns an empty array
     * when there is no hub.
     */
    private JSONArray hostChat() {
        JSONArray a = new JSONArray();
        LanHub hub = LanService.hub(); if (hub == null) return a;
        for (LanHub.ChatMsg m : hub.chat()) {
            JSONObject o = new JSONObject();
            try {
                // If a put throws, the partly filled object is still appended, and renderChat's
                // opt* defaults cover the missing keys.
                o.put("id", m.id).put("kind", m.kind).put("fromId", m.fromId).put("fromName", m.fromName)
                        .put("text", m.text).put("fileId", m.fileId).put("fileName", m.fileName)
                        .put("fileSize", m.fileSize).put("time", m.time);
            } catch (Exception ignored) {}
            a.put(o);
        }
        return a;
    }

    /** 把聊天消息渲染为气泡，仅在签名变化时重绘 */
    private void renderChat(JSONArray arr, boolean isHost) {
        // A null array is treated as empty, which renders the empty-chat hint.
        int n = arr == null ? 0 : arr.length();
        // 签名 = 角色 + 全部消息 id/kind/大小，变了就重绘（撤回也会变）
        StringBuilder sb = new StringBuilder(isHost ? "H" : "G");
        long maxT = 0;
        for (int i = 0; i < n; i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            // Message text and time are not part of the signature, so only a change in ids, kinds
            // or file sizes triggers a rebuild.
            sb.append(o.optString("id")).append(o.optString("kind")).append(o.optLong("fileSize")).append('|');
            long t = o.optLong("time"); if (t > maxT) maxT = t;
        }
        String sig = sb.toString();
        // First render after a reset: everything currently present counts as read.
        if (seenTs == 0) seenTs = maxT;   // 首次渲染：全部消息标为已读
        // The early return skips all view work on the many ticks where nothing changed.
        if (sig.equals(lastChatSig)) {
            // 聊天没变 —— 但自己刚发消息时要滚到底、清掉未读提示
            if (forceSeen) { seenTs = maxT; forceSeen = false; scrollChatBottom(); hideNewMsg(); }
            return;
        }
        lastChatSig = sig;

        int txt = ThemeHelper.textColor(this), sub = ThemeHelper.subColor(this),
                p = ThemeHelper.primary(this), card = ThemeHelper.cardColor(this),
                line = ThemeHelper.lineColor(this);
        // Taken before removeAllViews, because it uses the layout that is currently on screen.
        boolean wasAtBottom = isChatNearBottom();
        // The whole list is rebuilt from scratch on every signature change.
        chatBox.removeAllViews();

        // Empty chat shows only a centred hint and hides the new-message button.
        if (n == 0) {
            TextView e = new TextView(this);
            e.setText("还没有消息，发条消息或上传文件试试～");
            e.setTextSize(12); e.setTextColor(sub); e.setGravity(Gravity.CENTER);
            e.setPadding(0, ThemeHelper.dp(this, 18), 0, ThemeHelper.dp(this, 18));
            chatBox.addView(e);
            hideNewMsg();
            return;
        }

        for (int i = 0; i < n; i++) {
            JSONObject o = arr.optJSONObject(i); if (o == null) continue;
            final String mid = o.optString("id");
            String kind = o.optString("kind", "text");
            // The id comes from hub.selfId() when hosting and from guestId otherwise. guestId is
            // new on every join, so a guest's earlier messages show as someone else's after
            // rejoining.
            boolean mine = o.optString("fromId").equals(myId());
            String msgText = o.optString("text", "");
            String fname = o.optString("fileName");
            long fsize = o.optLong("fileSize");
            final String fid = o.optString("fileId");
            long mtime = o.optLong("time");

            // ---- 一条消息 = 一行 ----
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, ThemeHelper.dp(this, 3), 0, ThemeHelper.dp(this, 3));
            // The row's gravity pushes own messages to the right and others to the left.
            row.setGravity(mine ? Gravity.END : Gravity.START);

            // ---- 气泡外壳（左右对齐由行的 gravity 控制）----
            LinearLayout bubbleWrap = new LinearLayout(this);
            bubbleWrap.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.gravity = mine ? Gravity.END : Gravity.START;
            bubbleWrap.setLayoutParams(rp);   // 不设最大宽，由 maxWidth 控制

            // 顶部：发送者名（对方）
            if (!mine) {
                TextView nm = new TextView(this);
                // Missing sender names fall back to the default label.
                nm.setText(o.optString("fromName", "匿名")); nm.setTextSize(11);
                nm.setTextColor(sub); nm.setPadding(0, 0, 0, ThemeHelper.dp(this, 2));
                bubbleWrap.addView(nm);
            }

            // kind defaults to "text" when absent; any other value is drawn as a file card.
            if ("text".equals(kind)) {
                // ---- 文本气泡 ----
                TextView b = new TextView(this);
                b.setText(msgText); b.setTextSize(13);
                b.setPadding(ThemeHelper.dp(this, 12), ThemeHelper.dp(this, 8),
                        ThemeHelper.dp(this, 12), ThemeHelper.dp(this, 8));
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(ThemeHelper.dp(this, 12));
                gd.setColor(mine ? p : card);
                gd.setStroke(1, line);
                b.setBackground(gd);
                b.setTextColor(mine ? 0xFFFFFFFF : txt);
                // Long text wraps at 260 dp instead of stretching across the screen.
                b.setMaxWidth(ThemeHelper.dp(this, 260));
                bubbleWrap.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                if (mine) {
                    // 撤回：在自己消息下方给个小按钮
                    TextView rc = makeSmallButton("撤回", false);
                    rc.setOnClickListener(v -> confirmRecall(mid));
                    // The recall button sits right-aligned under the bubble, 4 dp below it.
                    LinearLayout.LayoutParams rl = smallLp(); rl.gravity = Gravity.END;
                    rl.topMargin = ThemeHelper.dp(this, 4);
                    bubbleWrap.addView(rc, rl);
                }
            } else {
                // ---- 文件卡片气泡 ----
                LinearLayout fb = new LinearLayout(this);
                fb.setOrientation(LinearLayout.VERTICAL);
                fb.setPadding(ThemeHelper.dp(this, 10), ThemeHelper.dp(this, 8),
                        ThemeHelper.dp(this, 10), ThemeHelper.dp(this, 8));
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(ThemeHelper.dp(this, 12));
                gd.setColor(mine ? p : card);
                gd.setStroke(1, line);
                fb.setBackground(gd);

                TextView ftitle = new TextView(this);
                // The card shows the file name and a formatted size, in lighter text on own
                // messages.
                ftitle.setText("📎 " + fname);
                ftitle.setTextSize(13); ftitle.setTextColor(mine ? 0xFFFFFFFF : txt);
                fb.addView(ftitle);
                TextView fsub = new TextView(this);
                fsub.setText(Fmt.size(fsize)); fsub.setTextSize(11);
                fsub.setTextColor(mine ? 0xCCFFFFFF : sub);
                fb.addView(fsub);

                // 按钮行：可预览 → 预览；始终 → 下载；自己消息 → 撤回
                LinearLayout acts = new LinearLayout(this);
                acts.setOrientation(LinearLayout.HORIZONTAL);
                acts.setGravity(Gravity.CENTER_VERTICAL);
                acts.setPadding(0, ThemeHelper.dp(this, 6), 0, 0);
                // isHost is the viewer's role, not whether the message is theirs: it picks the
                // local-copy path or the HTTP path in preview and download.
                if (LanUtil.isPreviewable(fname)) {
                    TextView pv = makeSmallButton("预览", false);
                    pv.setOnClickListener(v -> previewFile(fid, fname, isHost));
                    acts.addView(pv, smallLp());
                }
                TextView dl = makeSmallButton("下载", true);
                dl.setOnClickListener(v -> download(fid, fname, isHost));
                acts.addView(dl, smallLp());
                if (mine) {
                    TextView rc = makeSmallButton("撤回", false);
                    rc.setOnClickListener(v -> confirmRecall(mid));
                    acts.addView(rc, smallLp());
                }
                fb.addView(acts);
                bubbleWrap.addView(fb);
            }

            // 时间小字
            TextView tm = new TextView(this);
            // An empty string when the time is missing or zero.
            tm.setText(shortTime(mtime)); tm.setTextSize(10);
            tm.setTextColor(sub);
            tm.setGravity(mine ? Gravity.END : Gravity.START);
            tm.setPadding(0, ThemeHelper.dp(this, 2), 0, 0);
            bubbleWrap.addView(tm);

            row.addView(bubbleWrap);
            chatBox.addView(row);
        }

        // ---- 滚动 & 未读 ----
        if (forceSeen) {
            seenTs = maxT; forceSeen = false; scrollChatBottom(); hideNewMsg();
        } else if (wasAtBottom) {
            seenTs = maxT; scrollChatBottom(); hideNewMsg();
        } else {
            // 在上面翻阅 → 不打扰，显示"↓ 新消息"按钮
            int newCnt = 0;
            // For example, with seenTs 1000 and messages at 900, 1100 and 1200 while scrolled up,
            // the button reads 2.
            for (int i = 0; i < n; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && o.optLong("time") > seenTs) newCnt++;
            }
            if (newCnt > 0) showNewMsg(newCnt); else hideNewMsg();
        }
    }

    /** 聊天区当前是否停在底部附近 */
    private boolean isChatNearBottom() {
        // An empty box counts as at the bottom, so the first real render scrolls down.
        if (chatBox.getChildCount() == 0) return true;
        int scrollY = chatScroll.getScrollY();
        int visible = chatScroll.getHeight();
        int content = chatBox.getMeasuredHeight();
        // There is a 60 dp tolerance. At 3x density (180 px), a viewport of 800 px scrolled to
        // 1100 over 2000 px of content gives 1900 ≥ 1820, so it counts as at the bottom.
        return scrollY + visible >= content - ThemeHelper.dp(this, 60);
    }

    private void scrollChatBottom() {
        final ScrollView sv = chatScroll;
        // Posted so the scroll runs after the newly added rows have been laid out.
        sv.post(() -> sv.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void showNewMsg(int n) {
        // Guards against a call before the button is bound.
        if (btnNewMsg == null) return;
        btnNewMsg.setText("↓ " + n + " 条新消息");
        btnNewMsg.setVisibility(View.VISIBLE);
    }
    private void hideNewMsg() {
        if (btnNewMsg != null) btnNewMsg.setVisibility(View.GONE);
    }

    /**
     * Pill-shaped label used for preview, download and recall. The primary variant is filled with
     * the primary colour and has white text.
     */
    private TextView makeSmallButton(String label, boolean primary) {
        TextView v = new TextView(this);
        v.setText(label); v.setTextSize(12);
        v.setGravity(Gravity.CENTER);
        v.setPadding(ThemeHelper.dp(this, 14), 0, ThemeHelper.dp(this, 14), 0);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(primary ? ThemeHelper.primary(this) : ThemeHelper.trackColor(this));
        gd.setCornerRadius(ThemeHelper.dp(this, 16));
        v.setBackground(gd);
        v.setTextColor(primary ? 0xFFFFFFFF : ThemeHelper.subColor(this));
        return v;
    }
    /**
     * Fixed 30 dp height with a 6 dp left gap between adjacent buttons.
     */
    private LinearLayout.LayoutParams smallLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ThemeHelper.dp(this, 30));
        lp.leftMargin = ThemeHelper.dp(this, 6);
        return lp;
    }

    /**
     * Asks for confirmation first, because a recall removes the message and its file for everyone
     * in the room.
     */
    private void confirmRecall(final String messageId) {
        new AlertDialog.Builder(this).setTitle("撤回")
                .setMessage("撤回后该消息与文件对房间内所有人生效")
                .setPositiveButton("撤回", (d, w) -> recall(messageId))
                .setNegativeButton("取消", null).show();
    }
    /**
     * Chooses the route by the current hosting state, not by the role the message was drawn under.
     */
    private void recall(final String messageId) {
        boolean isHost = LanService.isOn();
        final String me = myId();
        if (isHost) {
            LanHub hub = LanService.hub();
            // A host recall happens synchronously on the hub, and the empty signature makes the
            // next tick redraw.
            if (hub != null) { hub.recall(me, messageId); lastChatSig = ""; }
            return;
        }
        if (!guestOn) { toast("请先加入房间"); return; }
        new Thread(() -> {
            LanClient.Result r = LanClient.recall(guestBase, guestCode, me, messageId);
            // A guest sees the server's message either way; the redraw picks up the change once
            // the next fetch returns it.
            runOnUiThread(() -> { lastChatSig = ""; toast(r.msg); });
        }).start();
    }

    /**
     * The identity used for ownership, recall and sending: the hub's self id while hosting,
     * otherwise guestId, which is empty before the first join.
     */
    private String myId() {
        if (LanService.isOn()) { LanHub hub = LanService.hub(); if (hub != null) return hub.selfId(); }
        return guestId;
    }

    private String shortTime(long t) {
        if (t <= 0) return "";
        // Month-day hour:minute in the device's default time zone. A new formatter is made per
        // call.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(t));
    }

    /** 生成并显示房间二维码（仅内容有变化时重画，避免每秒闪动） */
    private void showQr(LanHub hub) {
        // 二维码内容 = 房间地址 + 口令
        String key = hub.url() + "/?code=" + hub.code();
        // Called every tick; regenerating only on change avoids flicker and repeated work.
        if (key.equals(lastQrKey)) return;
        // The key is stored before generation, so a failed generation is not retried until the
        // address or code changes.
        lastQrKey = key;
        new Thread(() -> {
            try {
                byte[] png = QrUtil.png(key, 480);
                final Bitmap bm = BitmapFactory.decodeByteArray(png, 0, png.length);
                runOnUiThread(() -> {
                    // A result that arrives after the room closed is dropped, so a stale code
                    // never reappears.
                    if (!LanService.isOn()) return;   // 房间已关，丢弃结果
                    qrBitmap = bm;
                    qrImage.setImageBitmap(bm);
                    qrImage.setVisibility(View.VISIBLE);
                    qrHint.setVisibility(View.VISIBLE);
                });
            } catch (Exception ignored) {}
        }, "qr-make").start();
    }

    private void hideQr() {
        // Clearing the key makes the next room start regenerate the code even if the URL and code
        // repeat.
        lastQrKey = ""; qrBitmap = null;
        qrImage.setVisibility(View.GONE); qrHint.setVisibility(View.GONE);
    }

    /** 点开二维码 → 大图展示 */
    private void showBigQr() {
        // Does nothing until a code has been generated.
        if (qrBitmap == null) return;
        ImageView big = new ImageView(this);
        big.setImageBitmap(qrBitmap);
        // The white background and padding keep the code scannable in a dark theme.
        big.setBackgroundColor(0xFFFFFFFF);                 // 白底，对比清晰
        int pad = ThemeHelper.dp(this, 14);
        big.setPadding(pad, pad, pad, pad);
        big.setScaleType(ImageView.ScaleType.FIT_CENTER);
        big.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ThemeHelper.dp(this, 320)));
        new AlertDialog.Builder(this)
                .setTitle("扫一扫加入房间")
                .setView(big)
                .setPositiveButton("关闭", null)
                .show();
    }

    /** 把地址栏里贴入的整条链接（host?code=xxx）拆成地址 + 口令 */
    private void splitAddressIntoFields() {
        // A pasted link ending in "/?code=1234" leaves only the address in the address field and
        // puts 1234 in the code field. Text without '?' is left untouched.
        String raw = inputAddr.getText().toString().trim();
        int q = raw.indexOf('?');
        if (q < 0) return;
        String base = raw.substring(0, q);
        String code = null;
        // The parameters are scanned in order, so when several code= entries are present the last
        // one wins.
        for (String p : raw.substring(q + 1).split("&"))
            if (p.startsWith("code=")) code = LanUtil.dec(p.substring(5));
        while (base.endsWith("/") && base.length() > 8) base = base.substring(0, base.length() - 1);
        inputAddr.setText(base);
        // The code field changes only for 4 to 8 digits; otherwise it keeps whatever it held.
        if (code != null && code.matches("[0-9]{4,8}")) inputCode.setText(code);
    }

    /** 把扫码结果填进去 —— 兼容两种码：纯 4~8 位口令、或完整的 房间地址?code=口令 */
    private void applyScanned(String s) {
        // A null scan result is treated as empty text, which ends up in the "unrecognised" branch.
        if (s == null) s = ""; s = s.trim();
        // A bare 4 to 8 digit code fills only the code field and leaves the address for the user.
        if (s.matches("[0-9]{4,8}")) {
            inputCode.setText(s);
            toast("已填入口令，请确认地址");
            return;
        }
        // Only http or https links are taken as room links; any other text is rejected below.
        if (s.startsWith("http://") || s.startsWith("https://")) {
            inputAddr.setText(s);
            inputCode.setText("");       // 先清空口令，等 splitAddressIntoFields 真解出来了再填
            splitAddressIntoFields();
            // 只在确实拆出有效口令时才触发加入；否则留给用户手动填，绝不沿用上一次的旧口令
            if (!inputCode.getText().toString().trim().isEmpty()) {
                toast("已识别房间，正在加入…"); joinRoom();
            } else {
                toast("已填入地址，请补上口令");
            }
            return;
        }
        toast("无法识别这个二维码");
    }

    // ============ 房主端 ============

    private void toggleHost() {
        if (LanService.isOn()) {
            LanService.stop(this); lastChatSig = ""; seenTs = 0; toast("房间已关闭");
            return;
        }
        // 建新房间 → 重置已读位置
        seenTs = 0;
        LanService.start(this, codeLen);
        toast("正在开启房间…");
        // The 1.6 s check is the only place a start failure is reported. It relies on
        // LanService.lastError being set by then, and it is dropped if the activity pauses first.
        h.postDelayed(() -> {
            if (!LanService.isOn() && LanService.lastError != null && !LanService.lastError.isEmpty())
                toast("开启失败：" + LanService.lastError);
        }, 1600);
    }

    /**
     * Copies the room URL and the code on two lines, so the other side can paste either one.
     */
    private void copyAddr() {
        LanHub hub = LanService.hub();
        if (hub == null) { toast("请先开启房间"); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm == null) { toast("无法访问剪贴板"); return; }
        cm.setPrimaryClip(ClipData.newPlainText("lan",
                hub.url() + "\n口令 " + hub.code()));
        toast("已复制地址和口令");
    }

    // ============ 访客端 ============

    private void joinRoom() {
        // Splitting first lets a pasted full link work without editing.
        splitAddressIntoFields();
        String addr = LanClient.normalize(inputAddr.getText().toString());
        String code = inputCode.getText().toString().trim();
        if (addr.isEmpty()) { toast("请填写主机地址"); return; }
        // Accepts 4 to 8 digits, the same range the link and scan parsers use.
        if (!code.matches("[0-9]{4,8}")) { toast("请输入 4~8 位数字口令"); return; }
        String name = inputName.getText().toString().trim();
        if (name.isEmpty()) {                       // 没填昵称 → 自动给一个，用于聊天身份
            // A blank nickname becomes the prefix plus a random number from 100 to 999, and it is
            // written back to the field.
            name = "手机-" + (int) (Math.random() * 900 + 100);
            inputName.setText(name);
        }
        // guestOn is cleared while connecting, so tick stops fetching with the old credentials
        // during the attempt.
        guestOn = false; guestStatus = "连接中…"; updateTexts();
        final String base = addr, c = code, n = name;
        new Thread(() -> {
            LanClient.Result r = LanClient.join(base, c, n);
            runOnUiThread(() -> {
                if (r.ok) {
                    guestOn = true; guestBase = base; guestCode = c; guestName = n;
                    // A new random id on every successful join. Ownership of messages is compared
                    // against this value.
                    guestId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                    // Clears the old room's chat and read state so the new room renders from
                    // scratch.
                    guestChat = new JSONArray(); lastChatSig = ""; seenTs = 0;
                    guestStatus = "已加入房间"; toast("已加入房间 " + c);
                } else {
                    guestStatus = r.msg; toast(r.msg);
                }
                updateTexts();
            });
        }, "lan-join").start();
    }

    /** "上传文件" 按钮：根据角色发起上传选择 */
    private void pickAny() {
        // Hosting takes precedence over being a guest, as it does elsewhere in this class.
        if (LanService.isOn()) pickFiles(REQ_HOST);
        else if (guestOn) pickFiles(REQ_GUEST);
        else toast("请先开启或加入房间");
    }

    private void pickFiles(int req) {
        // Rechecks the role, because btnAddLocal calls this directly with REQ_HOST.
        if (req == REQ_GUEST && !guestOn) { toast("请先加入房间"); return; }
        if (req == REQ_HOST && !LanService.isOn()) { toast("请先开启房间"); return; }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Multiple selection comes back as ClipData, which onActivityResult handles.
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(i, req); }
        catch (Exception e) { toast("无法打开文件选择器"); }
    }

    // 选一个文件夹 → 上传里面所有文件
    private void pickFolder() {
        // Only checks that some role is active; uploadTree decides which route to use.
        if (!LanService.isOn() && !guestOn) { toast("请先开启或加入房间"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(i, REQ_FOLDER);
        } catch (Exception e) { toast("无法打开文件夹选择器"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled pickers and empty results are ignored for every request code.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_SCAN) {
            // Scan results arrive as text in ScanActivity.EXTRA_TEXT.
            String t = data.getStringExtra(ScanActivity.EXTRA_TEXT);
            if (t != null && !t.isEmpty()) applyScanned(t);
            return;
        }
        if (req == REQ_FOLDER) {        // 文件夹 → 递归枚举里面所有文件并上传
            Uri t = data.getData();
            if (t == null) return;
            try {
                // Requesting persistable read access is best-effort; the walk and the uploads
                // happen right away in any case.
                getContentResolver().takePersistableUriPermission(
                        t, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
            uploadTree(t);
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multi-select returns ClipData, while a single pick may arrive only in getData.
        ClipData cd = data.getClipData();
        if (cd != null) {
            for (int i = 0; i < cd.getItemCount(); i++) uris.add(cd.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Each file is handled on its own thread, so several uploads can run at the same time.
        for (Uri u : uris) handlePicked(u, req);
    }

    /**
     * Name and size are looked up on the calling thread before the worker starts. The stream is
     * closed when addLocal or upload returns.
     */
    private void handlePicked(final Uri uri, final int req) {
        final String name = displayName(uri);
        final long size = fileSize(uri);
        new Thread(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new Exception("无法读取文件");
                if (req == REQ_HOST) {
                    LanHub hub = LanService.hub();
                    if (hub == null) { runOnUiThread(() -> toast("房间未开启")); return; }
                    // Host files are added under the local sender label.
                    hub.addLocal(in, name, myId(), "本机");
                    runOnUiThread(() -> { lastChatSig = ""; toast("已添加到房间：" + name); });
                } else {
                    // The size may be -1 when unknown.
                    LanClient.Result r = LanClient.upload(guestBase, guestCode, myId(), guestName, name, in, size, null);
                    runOnUiThread(() -> { lastChatSig = ""; toast(r.msg); });
                }
            } catch (Exception e) {
                runOnUiThread(() -> toast("处理失败：" + name));
            }
        }, "lan-pick").start();
    }

    /** 遍历文件夹树，把里面所有文件逐个上传 */
    private void uploadTree(final Uri tree) {
        // The list is filled by collect on the worker thread before any upload begins.
        final List<Uri> files = new ArrayList<>();
        DocumentFile root = DocumentFile.fromTreeUri(this, tree);
        // Role, id and sender name are captured once so that every file in one batch goes the same
        // way.
        final boolean isHost = LanService.isOn();   // 按发起时的角色上传，避免中途开/关房间走错分支
        final String me = myId();
        final String nm = isHost ? "本机" : guestName;
        new Thread(() -> {
            // The tree is walked on this thread too: a deep folder takes many provider queries.
            collect(root, files);
            if (files.isEmpty()) { runOnUiThread(() -> toast("该文件夹是空的")); return; }
            final int total = files.size();
            int ok = 0;
            for (Uri u : files) {
                String name = displayName(u); long size = fileSize(u);
                try (InputStream in = getContentResolver().openInputStream(u)) {
                    if (in == null) continue;
                    if (isHost) {
                        // If the room closes mid-batch, the remaining files are skipped and the
                        // count reflects what was added.
                        LanHub hub = LanService.hub(); if (hub == null) break;   // 房间中途关闭 → 停
                        hub.addLocal(in, name, me, nm);
                    } else {
                        // A rejected upload is skipped and not counted.
                        if (!LanClient.upload(guestBase, guestCode, me, nm, name, in, size, null).ok) continue;
                    }
                    ok++;
                } catch (Exception ignored) {}
            }
            final int done = ok;
            // For example, 10 files with 2 unreadable ones gives "8/10".
            runOnUiThread(() -> { lastChatSig = ""; toast("已上传 " + done + "/" + total + " 个文件"); });
        }, "lan-folder").start();
    }

    /**
     * Depth-first walk that collects plain files. Entries that are neither a file nor a directory
     * are skipped.
     */
    private void collect(DocumentFile dir, List<Uri> out) {
        if (dir == null || !dir.isDirectory()) return;
        for (DocumentFile c : dir.listFiles()) {
            if (c == null) continue;
            if (c.isDirectory()) collect(c, out);
            else if (c.isFile()) out.add(c.getUri());
        }
    }

    /**
     * Blank or whitespace-only input is ignored, and the input is cleared before sending.
     */
    private void sendText() {
        String msg = chatInput.getText().toString().trim();
        if (msg.isEmpty()) return;
        chatInput.setText("");
        boolean isHost = LanService.isOn();
        String me = myId(), nm = isHost ? "本机" : guestName;
        if (isHost) {
            // The host sends synchronously on the hub and forces a redraw that scrolls to the
            // bottom.
            LanHub hub = LanService.hub(); if (hub != null) { hub.sendText(me, nm, msg); lastChatSig = ""; forceSeen = true; }
        } else {
            if (!guestOn) { toast("请先加入房间"); return; }
            new Thread(() -> {
                LanClient.Result r = LanClient.sendText(guestBase, guestCode, me, nm, msg);
                // A guest gets a redraw and scroll only after the server accepts the message;
                // otherwise the server's message is shown.
                runOnUiThread(() -> { if (r.ok) { lastChatSig = ""; forceSeen = true; } else toast(r.msg); });
            }).start();
        }
    }

    // ============ 工具 ============

    private String displayName(Uri u) {
        // The fallback is a timestamp-based name, used when the provider gives no display name or
        // the query fails.
        String n = "file_" + System.currentTimeMillis();
        try (Cursor c = getContentResolver().query(u, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0 && !c.isNull(i)) n = c.getString(i);
            }
        } catch (Exception ignored) {}
        return n;
    }

    /**
     * Tries the descriptor length first and then the provider's SIZE column. Returns -1 when both
     * are unknown or fail.
     */
    private long fileSize(Uri u) {
        try (AssetFileDescriptor afd =
                     getContentResolver().openAssetFileDescriptor(u, "r")) {
            if (afd != null && afd.getLength() >= 0) return afd.getLength();
        } catch (Exception ignored) {}
        try (Cursor c = getContentResolver().query(u, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.SIZE);
                if (i >= 0 && !c.isNull(i)) return c.getLong(i);
            }
        } catch (Exception ignored) {}
        return -1;
    }

    /** 从房间下载文件（图片/视频/音频 → 系统公共媒体目录；其他 → Download 文件夹） */
    private void download(final String fileId, final String name, final boolean isHost) {
        // The media class decides the public folder: DCIM, Movies, Music or Download.
        final String kind = LanUtil.mediaClass(name);
        if (isHost) {                                     // 房主本机：直接复制房间里的文件
            LanHub hub = LanService.hub();
            if (hub == null) { toast("房间已关闭"); return; }
            LanHub.RoomFile target = null;
            // Finds the file in the hub's snapshot by id. If it is gone, for example after a
            // recall, nothing happens.
            for (LanHub.RoomFile f : hub.snapshot()) if (f.id.equals(fileId)) { target = f; break; }
            if (target == null) return;
            // A large file takes a while: it is copied off the main thread.
            final LanHub.RoomFile file = target;
            new Thread(() -> saveHostMedia(file, kind), "lan-save").start();
            return;
        }
        if (!guestOn) { toast("请先加入房间"); return; }
        // 访客：走 DownloadManager 下到公共媒体目录
        try {
            // The room code and file id are URL-encoded into the download request.
            String url = guestBase + "/api/download?code=" + LanUtil.enc(guestCode)
                    + "&id=" + LanUtil.enc(fileId);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(name);
            req.setDescription("极速下载器 · 局域网互传");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String dest = kind.equals("image") ? Environment.DIRECTORY_DCIM
                    : kind.equals("video") ? Environment.DIRECTORY_MOVIES
                    : kind.equals("audio") ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DOWNLOADS;
            // Files go into an app subfolder of the chosen public directory, under a sanitised
            // name.
            req.setDestinationInExternalPublicDir(dest, "极速下载器/" + Fmt.safeName(name));
            // DownloadManager runs the transfer in the background and shows a notification when it
            // completes.
            dm.enqueue(req);
            String where = kind.equals("image") ? "相册(DCIM)" : kind.equals("video") ? "视频(Movies)"
                    : kind.equals("audio") ? "音乐(Music)" : "Download";
            toast("已开始下载到系统" + where);
        } catch (Exception e) {
            toast("下载失败：" + (e.getMessage() == null ? "" : e.getMessage()));
        }
    }

    /** 房主本机保存：图片/视频/音频 → 经 MediaStore 入系统媒体库（出现在图库/播放器） */
    private void saveHostMedia(LanHub.RoomFile target, String kind) {
        // Runs on a worker thread; toast posts to the UI thread.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && (kind.equals("image") || kind.equals("video") || kind.equals("audio"))) {
                Uri coll;
                if (kind.equals("image")) coll = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if (kind.equals("video")) coll = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else coll = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String rel = (kind.equals("image") ? "DCIM" : kind.equals("video") ? "Movies" : "Music")
                        + "/极速下载器";
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, Fmt.safeName(target.name));
                v.put(MediaStore.MediaColumns.MIME_TYPE, LanUtil.mime(target.name));
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
                // The entry stays pending while bytes are written, so other apps do not see a
                // partial file; it is cleared once the copy finishes.
                v.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(coll, v);
                // A null insert is turned into an exception, which ends in the failure toast.
                if (uri == null) throw new Exception("无法写入媒体库");
                try (InputStream in = new FileInputStream(target.file);
                     OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copyStream(in, out);
                }
                v.clear(); v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, v, null, null);
                String where = kind.equals("image") ? "相册" : kind.equals("video") ? "视频库" : "音乐库";
                toast("已保存到系统" + where + "（可在图库/播放器查看）");
            } else {
                // 其他类型（或老系统）→ 对应公共目录，不可写则落到应用目录兜底
                File dir = fallbackDir(kind);
                // Name collisions are numbered: if "a.jpg" exists it becomes "1_a.jpg", then
                // "2_a.jpg", and so on.
                File dest = new File(dir, Fmt.safeName(target.name));
                int k = 1;
                while (dest.exists()) dest = new File(dir, (k++) + "_" + Fmt.safeName(target.name));
                try (InputStream in = new FileInputStream(target.file);
                     OutputStream out = new FileOutputStream(dest)) {
                    copyStream(in, out);
                }
                toast("已保存到 " + dest.getAbsolutePath());
            }
        } catch (Exception e) {
            toast("保存失败：" + (e.getMessage() == null ? "请检查存储权限" : e.getMessage()));
        }
    }

    /** 兜底目录：优先公共目录，不可写则落到应用专属外部目录，再不行用内部目录 */
    private File fallbackDir(String kind) {
        String dt = kind.equals("image") ? Environment.DIRECTORY_DCIM
                : kind.equals("video") ? Environment.DIRECTORY_MOVIES
                : kind.equals("audio") ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_DOWNLOADS;
        // The public directory is used only if it already exists and is writable.
        File d = Environment.getExternalStoragePublicDirectory(dt);
        if (d.exists() && d.canWrite()) return d;
        File ef = getExternalFilesDir(dt);
        // Next comes the app's external files directory, created if needed; internal storage is
        // the last resort.
        if (ef != null && (ef.exists() || ef.mkdirs())) return ef;
        return getFilesDir();
    }

    /** 预览（房主/访客通用）：取到本地文件 → 交给内置预览打开 */
    private void previewFile(final String fileId, final String name, boolean isHost) {
        final String kind = LanUtil.mediaClass(name);
        // The "other" media class cannot be previewed.
        if (kind.equals("other")) { toast("该文件类型暂不支持预览"); return; }
        if (isHost) {
            LanHub hub = LanService.hub();
            if (hub == null) { toast("房间已关闭"); return; }
            LanHub.RoomFile t = null;
            for (LanHub.RoomFile f : hub.snapshot()) if (f.id.equals(fileId)) { t = f; break; }
            if (t == null) return;
            // The host opens the room's own file path directly, with no copy.
            launchBuiltinPreview(t.file.getAbsolutePath(), name, kind);
            return;
        }
        if (!guestOn) { toast("请先加入房间"); return; }
        toast("正在准备预览…");
        new Thread(() -> {
            try {
                // A guest downloads the file into internal storage first. A previous preview with
                // the same sanitised name is overwritten.
                File dir = new File(getFilesDir(), "lanpreview");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File out = new File(dir, Fmt.safeName(name));
                String url = guestBase + "/api/download?code=" + LanUtil.enc(guestCode)
                        + "&id=" + LanUtil.enc(fileId);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // 8 s to connect and 120 s between reads, allowing large media over a slow
                // network.
                conn.setConnectTimeout(8000); conn.setReadTimeout(120000);
                try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                    copyStream(is, os);
                }
                conn.disconnect();
                // The preview opens only after the whole file has been written and the stream
                // closed.
                runOnUiThread(() -> launchBuiltinPreview(out.getAbsolutePath(), name, kind));
            } catch (final Exception e) {
                runOnUiThread(() -> toast("预览失败：" + (e.getMessage() == null ? "" : e.getMessage())));
            }
        }, "lan-preview").start();
    }

    /** 内置预览：交给 PreviewActivity */
    private void launchBuiltinPreview(String path, String name, String kind) {
        // A null path shows a failure toast instead of opening PreviewActivity.
        if (path == null) { toast("预览失败：文件不可用"); return; }
        Intent it = new Intent(this, PreviewActivity.class);
        it.putExtra(PreviewActivity.EXTRA_PATH, path);
        it.putExtra(PreviewActivity.EXTRA_NAME, name);
        it.putExtra(PreviewActivity.EXTRA_CLASS, kind);
        startActivity(it);
    }

    /**
     * Copies in 64 KiB chunks until read returns 0 or less. The caller owns and closes both
     * streams.
     */
    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Posts through runOnUiThread, so any worker thread in this class can call it.
     */
    private void toast(String s) { runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_SHORT).show()); }
}
