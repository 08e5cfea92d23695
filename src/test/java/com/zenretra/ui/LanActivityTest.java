package com.zenretra.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretra.R;
import com.zenretra.TestServer;
import com.zenretra.Ui;
import com.zenretra.net.LanClient;
import com.zenretra.net.LanHub;
import com.zenretra.net.LanUtil;
import com.zenretra.service.LanService;
import com.zenretra.util.QrUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/** The LAN room: a host on LanActivity, guests through LanClient on 127.0.0.1, or a guest screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanActivityTest {

    private LanActivity screen;
    /**
     * This is the room under test: either the hub LanService runs for the screen, or one the test
     * built in otherRoom.
     */
    private LanHub hub;
    /**
     * This holds the hub's HTTP root on loopback, used both by LanClient and by raw downloads.
     */
    private String base;

    @Before public void open() throws Exception {
        Ui.freshPrefs();
        screen = Robolectric.setupActivity(LanActivity.class);
    }

    @After public void close() {
        // The service is stopped first, when it is still on, so a hosted room shuts down through
        // the screen's own service.
        if (LanService.isOn()) LanService.stop(screen);
        // A hub that is not the one LanService currently reports is closed here, which covers
        // rooms built by otherRoom.
        if (hub != null && hub != LanService.hub()) hub.close();
    }

    private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    /** Opens a room from the screen, as the host does. */
    private void hostRoom(int lenButton) {
        // The code-length button is tapped before opening, so the room is created with that many
        // digits.
        screen.findViewById(lenButton).performClick();
        screen.findViewById(R.id.btnHostToggle).performClick();
        // The wait ends only when both the service has a hub and the code label has left its
        // closed placeholder "----".
        Ui.waitFor("room open", 10000, () -> LanService.hub() != null && !text(R.id.codeText).equals("----"));
        hub = LanService.hub();
        base = "http://127.0.0.1:" + hub.port();
    }

    /** A room that runs without this screen hosting it, for the guest screen. */
    private void otherRoom() throws Exception {
        // The room gets its own cache subfolder, a free port and the fixed code 48213 that the
        // guest tests type or scan.
        hub = new LanHub(new File(screen.getCacheDir(), "other"), LanUtil.pickPort(), "48213");
        hub.start();
        base = "http://127.0.0.1:" + hub.port();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws on an error status, so a failed download fails the test instead of
        // returning bytes.
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }


    /**
     * This gathers the text shown in the chat box, so bubbles can be checked by their content.
     */
    private String chat() { return Ui.texts(screen.findViewById(R.id.chatBox)); }

    @Test public void hostOpensARoomAndAGuestJoins() {
        hostRoom(R.id.len5);
        // The regex requires five digits with no leading zero, matching the len5 choice.
        assertTrue(text(R.id.codeText).matches("[1-9][0-9]{4}"));
        assertEquals(hub.url(), text(R.id.addrText));
        Ui.waitFor("QR image", 10000, () -> screen.findViewById(R.id.qrImage).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.qrImage).performClick();   // tap to enlarge
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.btnCopyAddr).performClick();
        ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the room URL, a newline, then "口令 " followed by the code.
        assertEquals(hub.url() + "\n口令 " + hub.code(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        LanClient.Result r = LanClient.join(base, hub.code(), "小明");
        assertTrue(r.msg, r.ok);
        // A successful join reports the same port the hub listens on.
        assertEquals(hub.port(), r.port);
        Ui.waitFor("guest online", 5000, () -> text(R.id.peerText).equals("在线 1 人：小明"));

        // A code other than the room's is refused with the message 口令错误.
        LanClient.Result wrong = LanClient.join(base, "11112", "x");
        assertFalse(wrong.ok);
        assertEquals("口令错误", wrong.msg);
    }

    @Test public void chatBothWaysAndRecall() throws Exception {
        hostRoom(R.id.len4);
        LanClient.join(base, hub.code(), "小红");
        // Guest g1 sends first, so its message is index 0 in the chat list and the host's notice
        // is index 1.
        assertTrue(LanClient.sendText(base, hub.code(), "g1", "小红", "你好，房主").ok);
        Ui.waitFor("guest text on host", 5000, () -> chat().contains("你好，房主"));

        String notice = "房主公告 3/3：今晚八点开会";
        ((EditText) screen.findViewById(R.id.chatInput)).setText(notice);
        screen.findViewById(R.id.btnSendText).performClick();
        JSONArray msgs = LanClient.chat(base, hub.code(), "g1", "小红").msgs;
        assertEquals(notice, msgs.getJSONObject(1).getString("text"));
        // one's own bubble shows its whole text and sits at the right
        Ui.waitFor("own text shown", 5000, () -> chat().contains(notice));
        // The bubble's parent is its wrapper and the wrapper's parent is the whole row, so the
        // alignment can be measured against the row's width.
        View bubble = Ui.withText(screen.findViewById(R.id.chatBox), notice), wrap = (View) bubble.getParent(), row = (View) wrap.getParent();
        // One line means the notice was not cut or wrapped.
        assertEquals(1, ((TextView) bubble).getLineCount());
        // The wrapper's right edge equals the row's width minus its right padding, which places
        // one's own bubble flush right.
        assertEquals(row.getWidth() - row.getPaddingRight(), wrap.getRight());

        // the guest recalls its own message; recalling another's is refused
        String guestMsg = msgs.getJSONObject(0).getString("id"), hostMsg = msgs.getJSONObject(1).getString("id");
        // A guest may recall only messages it sent: the host's id is refused, while its own id
        // succeeds.
        assertFalse(LanClient.recall(base, hub.code(), "g1", hostMsg).ok);
        assertTrue(LanClient.recall(base, hub.code(), "g1", guestMsg).ok);
        Ui.waitFor("recalled on host", 5000, () -> !chat().contains("你好，房主"));

        // the host recalls from its bubble
        Ui.withText(screen.findViewById(R.id.chatBox), "撤回").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after confirming lets the host's recall run before the chat is listed again.
        Ui.idle();
        // After both recalls the room's chat list is empty.
        assertEquals(0, LanClient.chat(base, hub.code(), "g1", "小红").msgs.length());
    }

    @Test public void newMessagesButtonWhileReadingHistory() {
        hostRoom(R.id.len4);
        // Thirty messages fill the chat enough for scrolling to the top to leave the newest ones
        // out of view.
        for (int i = 0; i < 30; i++) LanClient.sendText(base, hub.code(), "g1", "小红", "第 " + i + " 条");
        Ui.waitFor("history shown", 5000, () -> chat().contains("第 29 条"));
        ((android.widget.ScrollView) screen.findViewById(R.id.chatScroll)).scrollTo(0, 0);   // reading old messages
        LanClient.sendText(base, hub.code(), "g1", "小红", "新的一条");
        TextView button = screen.findViewById(R.id.btnNewMsg);
        Ui.waitFor("new messages button", 5000, () -> button.getVisibility() == View.VISIBLE);
        // Only the one message sent after scrolling away is counted.
        assertEquals("↓ 1 条新消息", button.getText().toString());
        button.performClick();
        // Tapping the button jumps to the new message and hides it.
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test public void filesBothWays() throws Exception {
        hostRoom(R.id.len6);
        String code = hub.code();
        // Two random payloads of 300000 and 150000 bytes make a mismatch between the files show up
        // in the comparison.
        byte[] a = TestServer.random(300_000), b = TestServer.random(150_000);
        assertTrue(LanClient.upload(base, code, "g1", "小刚", "报告.pdf", new ByteArrayInputStream(a), a.length, null).ok);
        assertTrue(LanClient.upload(base, code, "g1", "小刚", "b.bin", new ByteArrayInputStream(b), -1, null).ok);   // chunked
        // Each upload becomes one room file.
        assertEquals(2, hub.snapshot().size());
        // Each stored file is downloaded by id and matched against the payload its name belongs
        // to.
        for (LanHub.RoomFile f : hub.snapshot())
            assertArrayEquals(f.name.equals("报告.pdf") ? a : b, get(base + "/api/download?code=" + code + "&id=" + f.id));
        Ui.waitFor("file bubbles", 5000, () -> chat().contains("📎 报告.pdf"));
        // The last toast is recorded so the test can tell that the tap itself shows nothing new.
        String before = Ui.toast();
        Ui.withText(screen.findViewById(R.id.chatBox), "下载").performClick();   // the host keeps a local copy
        assertEquals(before, Ui.toast());   // the tap returns at once; the copy goes on off the main thread
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // throwing.
        Ui.waitFor("copy", 5000, () -> String.valueOf(Ui.toast()).startsWith("已保存到 "));
        String saved = Ui.toast();
        assertTrue(saved, saved.startsWith("已保存到 ") && saved.endsWith("报告.pdf"));
        // substring(5) strips the five characters of "已保存到 " (four characters plus a space), which
        // leaves the saved file's path.
        assertArrayEquals(a, Files.readAllBytes(new File(saved.substring(5)).toPath()));

        // the host adds a local file through the picker
        File local = new File(screen.getFilesDir(), "local.txt");
        // The host's file is written to app storage so the picker result can point at it with a
        // file URI.
        Files.write(local.toPath(), "from host".getBytes("UTF-8"));
        screen.findViewById(R.id.btnAddLocal).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The test answers the picker the screen started with RESULT_OK and the file's URI, as if
        // the user had picked it.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        Ui.waitFor("local file in room", 5000, () -> hub.snapshot().size() == 3);

        JSONArray files = LanClient.list(base, code, "小刚").files;
        // The file added third is read at index 2, so the list must keep add order.
        JSONObject added = files.getJSONObject(2);
        assertEquals("from host", new String(get(base + "/api/download?code=" + code + "&id=" + added.getString("id")), "UTF-8"));

        assertTrue(LanClient.remove(base, code, added.getString("id")).ok);
        // Removing through the client leaves the two uploads.
        assertEquals(2, LanClient.list(base, code, "小刚").files.length());
    }

    @Test public void scannedOrPastedRoomLinkJoins() throws Exception {
        otherRoom();
        screen.findViewById(R.id.btnScanJoin).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned link carries both the address and the code, and the screen must split them
        // into its two fields.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("text", base + "/?code=48213"));
        assertEquals(base, ((EditText) screen.findViewById(R.id.inputAddr)).getText().toString());
        assertEquals("48213", ((EditText) screen.findViewById(R.id.inputCode)).getText().toString());
        Ui.waitFor("joined", 10000, () -> text(R.id.guestStatus).equals("已加入房间"));

        screen.findViewById(R.id.btnLeaveRoom).performClick();
        ((EditText) screen.findViewById(R.id.inputCode)).setText("");
        ((EditText) screen.findViewById(R.id.inputAddr)).setText(base.substring(7) + "/?code=48213");
        screen.findViewById(R.id.btnJoinRoom).performClick();
        Ui.waitFor("joined again", 10000, () -> text(R.id.guestStatus).equals("已加入房间"));
        // The hub should list one online name after the rejoin.
        Ui.waitFor("online", 5000, () -> hub.peerNames().size() == 1);
    }

    @Test public void guestPreviewsAndDownloadsAnImageFromTheRoom() throws Exception {
        otherRoom();
        // A generated QR PNG serves as a real image file for the image preview.
        byte[] png = QrUtil.png("图", 120);
        // The image is added as the host, under the hub's own id, so it shows to the guest as a
        // room file.
        hub.addLocal(new ByteArrayInputStream(png), "pic.png", hub.selfId(), "房主");
        ((EditText) screen.findViewById(R.id.inputAddr)).setText(base);
        ((EditText) screen.findViewById(R.id.inputCode)).setText("48213");
        screen.findViewById(R.id.btnJoinRoom).performClick();
        Ui.waitFor("file bubble", 10000, () -> chat().contains("📎 pic.png"));

        Ui.withText(screen.findViewById(R.id.chatBox), "预览").performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the started intent out to the asserts below.
        Ui.waitFor("preview", 10000, () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(PreviewActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("image", started[0].getStringExtra("cls"));
        // The preview is given a local file whose bytes equal the room's image.
        assertArrayEquals(png, Files.readAllBytes(new File(started[0].getStringExtra("path")).toPath()));

        Ui.withText(screen.findViewById(R.id.chatBox), "下载").performClick();   // a guest downloads through DownloadManager
        assertEquals("已开始下载到系统相册(DCIM)", Ui.toast());
        DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // The queued DownloadManager request must point at a URL that serves the same image bytes.
        assertArrayEquals(png, get(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString()));
    }

    @Test public void closingTheRoomFreesThePort() throws Exception {
        hostRoom(R.id.len4);
        int port = hub.port();
        // A second tap on the toggle closes the room.
        screen.findViewById(R.id.btnHostToggle).performClick();
        assertEquals("房间已关闭", Ui.toast());
        Ui.waitFor("closed", 5000, () -> text(R.id.codeText).equals("----"));
        assertEquals("房间未开启 · 开启后其他人可加入", text(R.id.hostStatus));
        assertEquals("开启房间", text(R.id.btnHostToggle));
        // Binding a new ServerSocket to the old port throws if the port were still held, so this
        // line proves it was released.
        new ServerSocket(port).close();
    }
}
