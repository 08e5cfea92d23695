/*
 * Drives real downloads end to end. Each test gets fresh prefs, a new TestServer and a
 * MainActivity, pastes links and taps add, then uses Ui.waitFor to run the main looper until the
 * download threads bring the live Task objects in TaskStore to a status. Status 1 is running, 2
 * paused, 3 done and 4 failed, as the row texts checked here show.
 */
package com.zenretra.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenretra.R;
import com.zenretra.TestServer;
import com.zenretra.Ui;
import com.zenretra.model.HistoryStore;
import com.zenretra.model.Task;
import com.zenretra.model.TaskStore;
import com.zenretra.ui.HistoryActivity;
import com.zenretra.ui.MainActivity;
import com.zenretra.util.Prefs;
import com.zenretra.util.ThemeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/** Links added in MainActivity download from a local server through DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private TestServer server;
    private MainActivity main;

    @Before public void open() throws Exception {
        Ui.freshPrefs();
        server = new TestServer();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @After public void close() { server.close(); }

    private void add(String links) {
        ((EditText) main.findViewById(R.id.inputUrl)).setText(links);
        main.findViewById(R.id.btnAdd).performClick();
    }

    /**
     * True only when the store has tasks and each has this status; an empty store never counts, so
     * a wait can't pass before tasks are added.
     */
    private static boolean all(int status) {
        List<Task> ts = TaskStore.all();
        for (Task t : ts) if (t.status != status) return false;
        return !ts.isEmpty();
    }

    /**
     * Returns the live task object, so tests can poll its fields while the download threads change
     * them.
     */
    private static Task task(String name) {
        for (Task t : TaskStore.all()) if (t.fileName.equals(name)) return t;
        throw new AssertionError("no task " + name);
    }

    private View row(int i) { return ((ListView) main.findViewById(R.id.list)).getChildAt(i); }

    /** The share of a row's progress bar that is drawn in the theme's main colour. */
    private float drawnShare(View row) {
        Drawable d = ((ProgressBar) row.findViewById(R.id.progress)).getProgressDrawable();
        // Draws the progress drawable into a 200 by 1 bitmap and counts pixels equal to the
        // theme's primary colour, e.g. 90 such pixels give 0.45.
        Bitmap b = Bitmap.createBitmap(200, 1, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 200, 1);
        d.draw(new Canvas(b));
        int n = 0, primary = ThemeHelper.primary(main);
        for (int x = 0; x < 200; x++) if (b.getPixel(x, 0) == primary) n++;
        return n / 200f;
    }

    private static byte[] read(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

    @Test public void twoLinksInOnePasteBothArrive() throws Exception {
        byte[] a = TestServer.random(3_000_000), b = TestServer.random(200_000);
        server.files.put("/r/a.bin", a);   // with Range: several threads
        server.files.put("/b.bin", b);     // no Range: one thread
        add(server.url("/r/a.bin") + "\n" + server.url("/b.bin"));
        Ui.waitFor("both downloads", 30000, () -> all(3) && TaskStore.all().size() == 2);

        assertArrayEquals(a, read(task("a.bin").finalFile()));
        assertArrayEquals(b, read(task("b.bin").finalFile()));
        assertFalse(task("a.bin").partFile().exists());
        // A non-empty list shows the /r/ file really went through Range requests.
        assertFalse(server.ranges.isEmpty());
        String row = Ui.texts(row(0));
        assertTrue(row, row.contains("已完成") && row.contains("100.00%"));

        String history = Ui.texts(Robolectric.setupActivity(HistoryActivity.class).getWindow().getDecorView());
        assertTrue(history, history.contains("a.bin") && history.contains("b.bin"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the progress bar is drawn
    @Test public void pauseThenResumeFinishesFromSavedState() throws Exception {
        byte[] a = TestServer.random(4_000_000);
        server.files.put("/r/big.bin", a);
        // 10 ms per 8 KB keeps the download slow enough to pause midway.
        server.slow = 10;
        Prefs.setThreads(2);
        add(server.url("/r/big.bin"));
        Task t = task("big.bin");
        // Past 1,100,000 bytes, more than two 512 KB pieces' worth, before pausing.
        Ui.waitFor("some pieces", 30000, () -> t.downloaded > 1_100_000);
        row(0).findViewById(R.id.btnToggle).performClick();
        // The wait also needs no open piece request on the server, so nothing is still writing
        // once it passes.
        Ui.waitFor("paused", 10000, () -> t.status == 2 && server.active.get() == 0);
        assertTrue(t.stateFile().exists());
        assertTrue(Ui.texts(row(0)).contains("已暂停"));
        // Within 0.02 means at most 4 of the 200 pixels off the drawn progress.
        assertEquals(t.progress(), drawnShare(row(0)), 0.02);

        // Ranges after this index are the requests of the resumed download.
        int before = server.ranges.size();
        row(0).findViewById(R.id.btnToggle).performClick();
        Ui.waitFor("running again", 10000, () -> t.status == 1);
        // the app opened again meanwhile shows the live task
        main = Robolectric.setupActivity(MainActivity.class);
        // The new activity shows the same Task object the threads update, not a reloaded copy.
        assertSame(t, TaskStore.byId(t.id));
        assertTrue(Ui.texts(row(0)).contains("下载中"));
        server.slow = 0;
        Ui.waitFor("resumed download", 30000, () -> t.status == 3);
        assertTrue(Ui.texts(row(0)).contains("已完成"));
        assertEquals(1, HistoryStore.all().size());
        assertArrayEquals(a, read(t.finalFile()));
        // 512 KB pieces: the ones done before the pause are not fetched again
        assertTrue(server.ranges.subList(before, server.ranges.size()).toString(), server.ranges.size() - before - 1 < 8);
        assertFalse(t.stateFile().exists());
    }

    @Test public void aFileChangedOnTheServerIsNotMixedWithTheOldOne() throws Exception {
        // The new version differs from the old only in its first and last byte, with the same
        // length, so only the ETag tells them apart.
        byte[] old = TestServer.random(16 * 1024 * 1024), now = old.clone();
        now[0] ^= 1;
        now[now.length - 1] ^= 1;
        server.files.put("/r/v.bin", old);
        server.etags.put("/r/v.bin", "v1");
        // 1 ms per 8 KB leaves time to swap the file while the first piece is still arriving.
        server.slow = 1;
        Prefs.setThreads(1);   // two 8 MB pieces, one after the other
        add(server.url("/r/v.bin"));
        Task t = task("v.bin");
        Ui.waitFor("first piece under way", 20000, () -> t.downloaded > 1_000_000);
        // From here an If-Range of v1 no longer matches, so TestServer answers it with the whole
        // new body and status 200.
        server.files.put("/r/v.bin", now);
        server.etags.put("/r/v.bin", "v2");
        // Either end status ends the wait; the error text then shows it failed on the change.
        Ui.waitFor("end", 30000, () -> t.status == 3 || t.status == 4);
        assertEquals("文件已变更，请重新下载", t.error);
        server.slow = 0;
        // Toggling the failed row starts it again, and the result must equal the new bytes alone.
        row(0).findViewById(R.id.btnToggle).performClick();
        Ui.waitFor("fetched anew", 30000, () -> t.status == 3);
        assertArrayEquals(now, read(t.finalFile()));
    }

    @Test public void aConnectionDroppedEarlyIsNoFinishedFile() throws Exception {
        // A raw socket server on loopback answers by hand, so the body can end early.
        try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Each connection reads the request once, promises 100000 bytes, sends 40000 and
                // closes; closing ss makes accept throw and ends the loop.
                while (true) try (Socket so = ss.accept()) {   // no Range; the body stops short
                    so.getInputStream().read(new byte[4096]);
                    so.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes("UTF-8"));
                    so.getOutputStream().write(new byte[40000]);
                } catch (IOException e) { return; }
            }).start();
            add("http://127.0.0.1:" + ss.getLocalPort() + "/cut.bin");
            Task t = task("cut.bin");
            Ui.waitFor("end", 20000, () -> t.status == 3 || t.status == 4);
            assertEquals("下载不完整(40000/100000)", t.error);
            assertFalse(t.finalFile().exists());
        }
    }

    @Test public void deleteRemovesRowAndFilesAndOpenOffersTheFile() throws Exception {
        Prefs.setPath(new File(main.getFilesDir(), "dl").getAbsolutePath());   // a folder the FileProvider paths cover here
        server.files.put("/r/doc.txt", "hello".getBytes("UTF-8"));
        add(server.url("/r/doc.txt"));
        Task t = task("doc.txt");
        Ui.waitFor("download", 20000, () -> t.status == 3);

        // On a finished row, btnFolder starts a chooser wrapping a view intent for the file.
        row(0).findViewById(R.id.btnFolder).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", view.getData().getScheme());
        // The content URI carries the app's FileProvider authority, and the .txt file gets
        // text/plain.
        assertEquals("com.zenretra.fileprovider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());

        row(0).findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row is removed on the main looper, so the wait runs it until the list is empty.
        Ui.waitFor("row gone", 5000, () -> ((ListView) main.findViewById(R.id.list)).getChildCount() == 0);
        assertTrue(TaskStore.all().isEmpty());
        assertFalse(t.finalFile().exists());
    }

    @Test public void settingsReachTheDownloads() throws Exception {
        File folder = new File(main.getFilesDir(), "mine");
        Prefs.setPath(folder.getAbsolutePath());
        Prefs.setThreads(4);
        Prefs.setMaxTasks(1);
        Prefs.setUserAgent("TestAgent/1");
        // 15 ms per 8 KB keeps the first task running long enough to see the second one wait.
        server.slow = 15;
        server.files.put("/r/four.bin", TestServer.random(4 * 1024 * 1024));
        server.files.put("/r/next.bin", TestServer.random(100_000));
        add(server.url("/r/four.bin") + "\n" + server.url("/r/next.bin"));
        Task first = task("four.bin"), second = task("next.bin");
        Ui.waitFor("first running", 10000, () -> first.status == 1);
        // With max tasks 1, the second task stays at 0 while the first runs.
        assertEquals(0, second.status);
        Ui.waitFor("both", 60000, () -> all(3));
        assertEquals(4, server.maxActive.get());      // 4 threads, 1 MB pieces, one task at a time
        assertEquals(folder.getAbsolutePath(), first.dirPath);
        assertTrue(new File(folder, "next.bin").isFile());
        // agent holds the User-Agent of the last request the server saw.
        assertEquals("TestAgent/1", server.agent);
    }

    /** A folder tree behind the system picker: documents are files under root. */
    public static class Docs extends DocumentsProvider {
        /**
         * Set by the test before use; document ids are paths relative to it, such as box/tree.bin.
         */
        static File root;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID}); }
        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) { return queryRoots(null); }
        @Override public Cursor queryDocument(String id, String[] projection) {
            File f = new File(root, id);
            MatrixCursor c = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
            // Every document carries FLAG_DIR_SUPPORTS_CREATE, so the tree root accepts new files.
            c.addRow(new Object[]{id, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", Document.FLAG_DIR_SUPPORTS_CREATE});
            return c;
        }
        @Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
            File f = new File(new File(root, parent), name);
            // mkdirs for a folder and createNewFile for anything else; a false result or an
            // IOException becomes FileNotFoundException, and the new id is parent/name.
            try { if (Document.MIME_TYPE_DIR.equals(mime) ? !f.mkdirs() : !f.createNewFile()) throw new FileNotFoundException(name); }
            catch (IOException e) { throw new FileNotFoundException(name); }
            return parent + "/" + name;
        }
        /**
         * A document is a child when its id starts with parent/, e.g. box/tree.bin under box.
         */
        @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }
        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // parseMode turns a mode string such as rw into the flags ParcelFileDescriptor.open
            // takes.
            return ParcelFileDescriptor.open(new File(root, id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Test public void chosenFolderTreeReceivesTheFile() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.docs";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers Docs under test.docs as exported, granting URI permissions and guarded by
        // MANAGE_DOCUMENTS, as a documents provider is declared.
        Robolectric.buildContentProvider(Docs.class).create(info);
        Docs.root = new File(main.getCacheDir(), "tree");
        new File(Docs.root, "box").mkdirs();
        // The tree URI of document box becomes the download folder.
        Prefs.setPathTree(DocumentsContract.buildTreeDocumentUri("test.docs", "box").toString());

        byte[] a = TestServer.random(100_000);
        server.files.put("/r/tree.bin", a);
        add(server.url("/r/tree.bin"));
        Task t = task("tree.bin");
        Ui.waitFor("download", 20000, () -> t.status == 3 || t.status == 4);
        assertEquals(t.error, 3, t.status);
        assertArrayEquals(a, read(new File(Docs.root, "box/tree.bin")));
        // The file lands only in the tree, with no copy left at finalFile().
        assertFalse(t.finalFile().exists());
    }

    @Test public void serviceIsInForegroundOnlyWhileTasksRun() {
        // With no task running, a start command makes the service stop itself at once.
        DownloadService idle = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(idle).isStoppedBySelf());

        server.slow = 20;
        server.files.put("/r/s.bin", TestServer.random(1_000_000));
        add(server.url("/r/s.bin"));
        // Once a task runs, a start command keeps the service and posts a foreground notification
        // with this text.
        DownloadService busy = Robolectric.buildService(DownloadService.class).create().startCommand(0, 2).get();
        assertFalse(shadowOf(busy).isStoppedBySelf());
        assertEquals("下载任务运行中", shadowOf(busy).getLastForegroundNotification().extras.getString("android.text"));
        Ui.waitFor("done", 20000, () -> task("s.bin").status == 3);
        // After the last task ends, the service is stopped, read from the application's
        // stopped-service record.
        Ui.waitFor("service stopped", 5000, () -> shadowOf(main.getApplication()).getNextStoppedService() != null);
    }

    @Test public void notFoundEndsInFailureWithTheError() {
        add(server.url("/missing.bin"));
        Task t = task("missing.bin");
        Ui.waitFor("failure", 20000, () -> t.status == 4);
        String row = Ui.texts(row(0));
        assertTrue(row, row.contains("失败") && row.contains("HTTP 404"));
    }
}
