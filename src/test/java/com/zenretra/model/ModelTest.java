/*
 * Checks model rules under Robolectric: magnet parsing, how Task.fromSource names a task and picks
 * its first status, and how TaskStore reloads its JSON file. Each test starts on fresh prefs;
 * restart() clears TaskStore's storeFile by reflection and inits again, which the tests use to
 * mimic a new process reading tasks.json.
 */
package com.zenretra.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenretra.Ui;
import com.zenretra.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rules the download jobs rest on: magnet parsing, new tasks, and the task store on restart. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Forty hex digits, the length of a 20-byte info hash.
     */
    private static final String HEX = "0123456789abcdef0123456789abcdef01234567";

    @Before public void fresh() throws Exception { Ui.freshPrefs(); }

    @Test public void magnetHashes() {
        assertTrue(Magnet.isMagnet("MAGNET:?xt=urn:btih:" + HEX));
        assertTrue(Magnet.isMagnet(HEX));
        assertFalse(Magnet.isMagnet("http://host/" + HEX));
        assertEquals(HEX, Magnet.infoHashHex("magnet:?xt=urn:btih:" + HEX.toUpperCase() + "&dn=x"));
        // base32 of the same 20 bytes
        assertEquals(HEX, Magnet.infoHashHex("magnet:?xt=urn:btih:AERUKZ4JVPG66AJDIVTYTK6N54ASGRLH"));
        assertEquals(20, Magnet.infoHashBytes(HEX).length);
        // A five-digit hash cannot give 20 bytes, so no byte array comes back.
        assertNull(Magnet.infoHashBytes(Magnet.infoHashHex("magnet:?xt=urn:btih:12345")));
        // The dn value is URL-decoded, with + becoming a space.
        assertEquals("我的 文件", Magnet.displayName("magnet:?xt=urn:btih:" + HEX + "&dn=%E6%88%91%E7%9A%84+%E6%96%87%E4%BB%B6"));
        assertEquals(HEX, Magnet.displayName(HEX));
    }

    @Test public void newTasksTakeTheirNameAndStartAsSet() {
        Task t = Task.fromSource("https://h.example/dir/my%20file.zip?token=1", 8);
        assertEquals("my file.zip", t.fileName);
        // With default prefs a new task starts at status 0; after setAutoStart(false) the magnet
        // task below starts at 2.
        assertEquals(0, t.status);
        assertFalse(t.magnet);
        Prefs.setAutoStart(false);
        Task p = Task.fromSource("magnet:?xt=urn:btih:" + HEX + "&dn=a/b", 4);
        assertEquals(2, p.status);
        assertTrue(p.magnet);
        // The slash in dn a/b is replaced, giving a_b.
        assertEquals("a_b", p.fileName);
        assertEquals(0f, p.progress(), 0);
        p.total = 200; p.downloaded = 50;
        // progress is downloaded over total, 50 / 200 = 0.25, and remain is 200 - 50 = 150; with
        // total still 0, progress is 0.
        assertEquals(0.25f, p.progress(), 0.0001);
        assertEquals(150, p.remain());
    }

    @Test public void storedTasksComeBackPausedAfterRestart() throws Exception {
        TaskStore.init(RuntimeEnvironment.getApplication());
        Task running = Task.fromSource("http://h/a.bin", 4), done = Task.fromSource("http://h/b.bin", 4);
        running.status = 1; running.total = 1000; running.downloaded = 400; running.dirPath = "/d";
        done.status = 3;
        TaskStore.add(running);
        TaskStore.add(done);
        TaskStore.init(RuntimeEnvironment.getApplication());
        assertEquals(1, TaskStore.byId(running.id).status);   // loaded in this process: kept live
        restart();
        Task back = TaskStore.byId(running.id);
        // After a restart, a task stored as running comes back paused at 2 with its bytes and
        // folder, while the done task stays at 3.
        assertEquals(2, back.status);
        assertEquals(400, back.downloaded);
        assertEquals("/d", back.dirPath);
        assertEquals(3, TaskStore.byId(done.id).status);
        // The task added last is first in all().
        assertEquals(done.id, TaskStore.all().get(0).id);
    }

    @Test public void damagedStoreLosesNoTask() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir(), store = new File(dir, "tasks.json");
        // A list whose second entry is a bare number: the readable first entry still loads.
        Files.write(store.toPath(), "[{\"id\":\"a\",\"status\":3}, 7]".getBytes("UTF-8"));
        restart();
        assertEquals(3, TaskStore.byId("a").status);   // only the entry that is no task is skipped
        Files.write(store.toPath(), "[{\"id\":\"a\"".getBytes("UTF-8"));
        restart();
        TaskStore.add(Task.fromSource("http://h/c.bin", 4));
        // A store cut off mid-object is kept aside as tasks.json.bad, byte for byte, once the next
        // add writes a new store.
        assertEquals("[{\"id\":\"a\"", new String(Files.readAllBytes(new File(dir, "tasks.json.bad").toPath()), "UTF-8"));
    }

    /** The store as a new process finds it. */
    private static void restart() throws Exception {
        java.lang.reflect.Field f = TaskStore.class.getDeclaredField("storeFile");
        f.setAccessible(true);
        f.set(null, null);
        TaskStore.init(RuntimeEnvironment.getApplication());
    }
}
