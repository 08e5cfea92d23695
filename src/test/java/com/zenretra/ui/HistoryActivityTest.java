/*
 * Robolectric tests for the history screen, each starting from three HistoryStore records seeded
 * before HistoryActivity is created. The tests click rows and buttons and confirm the resulting
 * AlertDialog. They check two things after each step: the rows the ListView shows and what
 * HistoryStore holds. The helpers below find the latest dialog and reach its text fields by
 * walking the view tree depth first, so the tests depend on the order of fields in the dialog.
 */
package com.zenretra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenretra.R;
import com.zenretra.Ui;
import com.zenretra.model.HistoryRecord;
import com.zenretra.model.HistoryStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private HistoryActivity a;

    /**
     * Records are added in the order one, two, three and the tests expect three.zip on row 0, so
     * the screen must list the last added first. The numbers are chosen to format evenly: 2048
     * bytes shows as 2.00 KB, 2000 ms as 2秒 and 1024 B/s as 1.00 KB/s.
     */
    @Before public void records() throws Exception {
        Ui.freshPrefs();
        // The store is initialised before any record is added, because the activity built below
        // reads from this same store.
        HistoryStore.init(RuntimeEnvironment.getApplication());
        for (String n : new String[]{"one.zip", "two.zip", "three.zip"}) {
            HistoryRecord r = new HistoryRecord();
            r.id = n; r.fileName = n; r.source = "http://h/" + n; r.size = 2048; r.durationMs = 2000; r.avgSpeed = 1024;
            r.finishedAt = System.currentTimeMillis();
            HistoryStore.add(r);
        }
        // setupActivity drives the activity through create, start and resume, and Ui.idle runs any
        // queued work before rows are read.
        a = Robolectric.setupActivity(HistoryActivity.class);
        Ui.idle();
    }

    /**
     * getChildAt indexes the child views the ListView currently has laid out, so i is a position
     * on screen rather than an adapter position; these lists are short enough that the two agree.
     */
    private View row(int i) { return ((ListView) a.findViewById(R.id.list)).getChildAt(i); }

    /**
     * This returns whichever dialog was shown last anywhere in the app, and the cast throws if
     * that dialog is not an AlertDialog.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the dialog's positive action reach the store and the list
        // before the caller asserts.
        Ui.idle();
    }

    private static EditText edit(View v, int nth) {
        // The index is wrapped in a one-element array so every recursive call shares and
        // decrements the same counter. For example, with nth 1 the first EditText brings the
        // counter from 1 to 0 and is skipped, and the second one finds 0 and is returned.
        int[] n = {nth};
        return find(v, n);
    }

    private static EditText find(View v, int[] n) {
        // The post-decrement compares before it subtracts, so the match happens when the counter
        // reads zero. The method returns null when the tree holds fewer than nth + 1 fields.
        if (v instanceof EditText && n[0]-- == 0) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i), n);
            if (e != null) return e;
        }
        return null;
    }

    @Test public void listsNewestFirstAndEditsOneRecord() {
        assertEquals(3, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
        String first = Ui.texts(row(0));
        assertTrue(first, first.contains("three.zip") && first.contains("大小 2.00 KB · 耗时 2秒 · 平均 1.00 KB/s"));

        row(0).performClick();
        View box = dialog().getWindow().getDecorView();
        // Field 0 is the file name. A name of only spaces must be refused, which means the screen
        // trims input before its emptiness check.
        edit(box, 0).setText("  ");
        confirm();
        assertEquals("文件名和链接不能为空", Ui.toast());
        // Index 0 of HistoryStore.all() is the newest record, and it must still carry its old name
        // after the refusal.
        assertEquals("three.zip", HistoryStore.all().get(0).fileName);

        row(0).performClick();
        box = dialog().getWindow().getDecorView();
        edit(box, 0).setText("renamed.zip");
        // Field 1 is the link, and its value lands in the record's source.
        edit(box, 1).setText("http://h/new");
        confirm();
        HistoryRecord r = HistoryStore.all().get(0);
        assertEquals("renamed.zip", r.fileName);
        assertEquals("http://h/new", r.source);
        assertTrue(Ui.texts(row(0)).contains("renamed.zip"));
    }

    @Test public void deletesOneThenSeveralSelected() {
        // The per-row delete removes three.zip, the top row, once the confirmation is accepted.
        row(0).findViewById(R.id.btnDelete).performClick();
        confirm();
        assertEquals(2, HistoryStore.all().size());

        a.findViewById(R.id.btnManage).performClick();
        // After the single delete two records remain, so select-all reports 2. The second click on
        // btnAll clears the selection again, which leaves room for picking one row by hand.
        a.findViewById(R.id.btnAll).performClick();
        assertEquals("已选 2 项", ((TextView) a.findViewById(R.id.selText)).getText().toString());
        a.findViewById(R.id.btnAll).performClick();
        Ui.idle();
        // With two.zip now on top, row 1 is one.zip, and it becomes the only selected record.
        row(1).performClick();
        assertEquals("已选 1 项", ((TextView) a.findViewById(R.id.selText)).getText().toString());
        a.findViewById(R.id.btnDel).performClick();
        confirm();
        assertEquals("已删除 1 条记录", Ui.toast());
        assertEquals(1, HistoryStore.all().size());
        assertEquals("two.zip", HistoryStore.all().get(0).fileName);
        // saved: a new screen reads the same records back
        HistoryStore.init(a);
        // Re-initialising the store makes it reload, and the remaining record must come back,
        // which shows the delete was persisted.
        assertEquals("two.zip", HistoryStore.all().get(0).fileName);
        assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());

        row(0).findViewById(R.id.btnDelete).performClick();
        confirm();
        // Deleting the last record shows the empty placeholder that was hidden while a row
        // remained.
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
    }

    @Test public void aChangeWhilePausedShowsOnReturn() {
        ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class).setup();
        c.pause();
        HistoryStore.remove("three.zip");   // a download finished or a record went while away
        c.resume();
        // The field is repointed at this controller's activity so row() reads the resumed screen
        // instead of the one built in records().
        a = c.get();
        Ui.idle();
        // Three.zip was removed while the screen was paused, so two.zip on row 0 shows that the
        // list reloads on resume.
        assertTrue(Ui.texts(row(0)).contains("two.zip"));
    }
}
