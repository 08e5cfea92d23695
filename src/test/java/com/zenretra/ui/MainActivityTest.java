/*
 * Robolectric tests for the main download screen. Each test starts from fresh prefs and drives
 * MainActivity through its intent, clipboard and buttons. The tests check the resulting text
 * fields, toasts, permission requests and TaskStore contents.
 */
package com.zenretra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenretra.R;
import com.zenretra.Ui;
import com.zenretra.model.TaskStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before public void fresh() throws Exception { Ui.freshPrefs(); }

    /**
     * This returns the current contents of the link box.
     */
    private static String input(MainActivity a) { return ((EditText) a.findViewById(R.id.inputUrl)).getText().toString(); }

    @Test public void startsWithEmptyList() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        String stat = ((TextView) a.findViewById(R.id.statText)).getText().toString();
        // The count line only has to begin with the task total, so text after it may change
        // freely.
        assertTrue(stat, stat.startsWith("共 0 个任务"));
        assertTrue(Ui.texts(a.getWindow().getDecorView()).contains("还没有下载任务"));
    }

    @Test public void notificationsAreAskedOnce() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Creating the screen asks for POST_NOTIFICATIONS as the first requested permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        c.pause().resume();   // the denied permission dialog closing
        // assertSame on the request object shows that resuming did not issue a new permission
        // request.
        assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());
    }

    @Test public void sharedTextAndPasteFillTheBox() {
        // Shared text arrives with surrounding spaces and a trailing newline so the test can check
        // it is trimmed.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  http://a/b.zip \n");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertEquals("http://a/b.zip", input(a));

        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // A magnet link must pass into the box unchanged, since only http links are shown in the
        // other cases.
        cm.setPrimaryClip(ClipData.newPlainText("l", "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567"));
        a.findViewById(R.id.btnPaste).performClick();
        assertEquals("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567", input(a));

        cm.clearPrimaryClip();
        a.findViewById(R.id.btnPaste).performClick();
        // Pasting from an empty clipboard leaves a toast instead of changing the box.
        assertEquals("剪贴板是空的", Ui.toast());
    }

    @Test public void emptyInputAndUnsupportedLinesAreRefused() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.btnAdd).performClick();
        // Adding with an empty box is refused with a toast before anything is parsed.
        assertEquals("请先粘贴链接", Ui.toast());

        ((EditText) a.findViewById(R.id.inputUrl)).setText("ftp://host/file\nnot a link");
        // The box is split into lines and each unsupported line gets its own toast naming it.
        a.findViewById(R.id.btnAdd).performClick();
        assertTrue(ShadowToast.showedToast("不支持的链接：ftp://host/file"));
        assertTrue(ShadowToast.showedToast("不支持的链接：not a link"));
        // Since no line was valid, no task was stored.
        assertEquals(0, TaskStore.all().size());
    }
}
