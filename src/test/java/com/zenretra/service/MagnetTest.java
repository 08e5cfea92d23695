/*
 * Pastes magnet links into MainActivity and waits on the live Task objects while TorrentStub
 * instances seed local files. One test runs three torrents at once: a single file whose peers
 * drop, a folder with pieces that fail their hash, and one whose target path is blocked. Status 5
 * is the metadata stage, 3 done and 4 failed.
 */
package com.zenretra.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zenretra.R;
import com.zenretra.TestServer;
import com.zenretra.Ui;
import com.zenretra.model.HistoryStore;
import com.zenretra.model.Task;
import com.zenretra.model.TaskStore;
import com.zenretra.net.Bencode;
import com.zenretra.stubs.TorrentStub;
import com.zenretra.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Magnet links pasted in MainActivity download from the tracker and seeding peer in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MagnetTest {

    private MainActivity main;

    @Before public void open() throws Exception {
        Ui.freshPrefs();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    private void add(String links) {
        ((EditText) main.findViewById(R.id.inputUrl)).setText(links);
        main.findViewById(R.id.btnAdd).performClick();
    }

    /**
     * Looks tasks up by displayName; the names used here are the seeded file and folder names.
     */
    private static Task task(String name) {
        for (Task t : TaskStore.all()) if (t.displayName.equals(name)) return t;
        throw new AssertionError("no task " + name);
    }

    @Test public void singleAndMultiFileTorrentsArriveVerified() throws Exception {
        File seeds = new File(main.getCacheDir(), "seeds");
        File movie = new File(seeds, "movie.mkv"), album = new File(seeds, "album"), blocked = new File(seeds, "blocked.bin");
        album.mkdirs();
        byte[] m = TestServer.random(200_000), t1 = TestServer.random(70_000), t2 = TestServer.random(45_000);
        Files.write(movie.toPath(), m);
        Files.write(new File(album, "01.flac").toPath(), t1);
        Files.write(new File(album, "02.flac").toPath(), t2);
        // blocked.bin holds the same bytes as 02.flac.
        Files.write(blocked.toPath(), t2);
        // 128-byte pieces: the info dict takes two 16 KiB metadata blocks
        try (TorrentStub one = new TorrentStub(movie, 128); TorrentStub many = new TorrentStub(album, 32768);
             TorrentStub no = new TorrentStub(blocked, 32768)) {
            one.drops.set(3);    // peers that go away mid-piece
            many.spoils.set(2);  // pieces that fail their hash
            // The three magnets go in one paste, one a line.
            add(no.magnet + "\n" + one.magnet + "\n" + many.magnet);
            Task single = task("movie.mkv"), multi = task("album"), failed = task("blocked.bin");
            // A folder at the file's path in the task folder leaves the file unwritable, so that
            // task must fail with an error naming blocked.bin.
            new File(failed.dirPath, "blocked.bin").mkdirs();   // its pieces can't be written
            // Within 5 s the single-file task is at status 5, whose state text is the metadata
            // message.
            Ui.waitFor("fetching metadata", 5000, () -> single.status == 5);
            assertEquals("获取种子信息中", single.stateText());
            // 150 s allows for 128-byte pieces, dropped peers and failed hashes.
            Ui.waitFor("three torrents", 150000, () -> single.status == 3 && multi.status == 3 && failed.status == 4);
            assertTrue(failed.error, failed.error.contains("blocked.bin"));

            assertArrayEquals(m, Files.readAllBytes(single.finalFile().toPath()));
            assertArrayEquals(t1, Files.readAllBytes(new File(multi.finalFile(), "01.flac").toPath()));
            assertArrayEquals(t2, Files.readAllBytes(new File(multi.finalFile(), "02.flac").toPath()));
            // Only the two finished torrents enter history.
            assertEquals(2, HistoryStore.all().size());
            // Counters set to 3 and 2 have fallen below zero by the end of the run.
            assertTrue(one.drops.get() < 0 && many.spoils.get() < 0);
            assertTrue(Ui.texts(main.findViewById(R.id.list)).contains("已完成"));
        }
    }

    @Test public void bencodeRefusesAStringLongerThanItsData() {
        // The length 2147483647 is Integer.MAX_VALUE, far beyond the one byte that follows it, so
        // parsing must throw instead of reading past the data.
        assertThrows(RuntimeException.class, () -> Bencode.parse("d4:data2147483647:xe".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test public void malformedHashFails() {
        // dn gives the task the name bad, which task() finds below.
        add("magnet:?xt=urn:btih:nothex&dn=bad");
        Task t = task("bad");
        Ui.waitFor("failure", 10000, () -> t.status == 4);
        assertEquals("无法解析磁力哈希", t.error);
    }
}
