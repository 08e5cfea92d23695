package com.zenretra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretra.R;
import com.zenretra.Ui;
import com.zenretra.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The controller is kept so tests can pause the screen and read c.get() after the activity
     * re-themes.
     */
    private ActivityController<SettingsActivity> c;

    @Before public void open() throws Exception {
        Ui.freshPrefs();
        c = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private <T extends View> T view(int id) { return c.get().findViewById(id); }

    /**
     * setProgress alone does not reach the listener here, so the user callbacks are fired by hand,
     * ending with the stop of tracking, the way a real drag ends.
     */
    private void drag(int id, int progress) {
        SeekBar sb = view(id);
        sb.setProgress(progress);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, progress, true);
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
    }

    @Test public void valuesAreSaved() {
        // A maximum of 31 with a shown default of 16 fits a stored value of progress plus one,
        // which allows 1 to 32 threads.
        assertEquals(31, ((SeekBar) view(R.id.seekThreads)).getMax());
        assertEquals("16", ((TextView) view(R.id.valueThreads)).getText().toString());
        // Progress 7, 4 and 9 should store 8, 5 and 10, the same plus-one offset.
        drag(R.id.seekThreads, 7);
        drag(R.id.seekMaxTasks, 4);
        drag(R.id.seekRetry, 9);
        // One click on the switch leaves auto start off.
        view(R.id.swAuto).performClick();
        ((EditText) view(R.id.inputUa)).setText("TestAgent/2");
        // Every assertion runs after pause, so each value, the user agent text included, must be
        // saved by then.
        c.pause();
        assertEquals(8, Prefs.threads());
        assertEquals("8", ((TextView) view(R.id.valueThreads)).getText().toString());
        assertEquals(5, Prefs.maxTasks());
        assertEquals(10, Prefs.retry());
        assertFalse(Prefs.autoStart());
        assertEquals("TestAgent/2", Prefs.userAgent());
    }

    @Test public void themeChangeReThemes() {
        // The main screen is left paused and stopped in the background to see whether it picks up
        // the theme on return.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ((LinearLayout) view(R.id.themeRow)).getChildAt(3).performClick();
        // Idling lets the theme change apply, which may recreate the settings activity.
        Ui.idle();
        assertEquals("dark", Prefs.theme());
        // c.get() returns the controller's current instance, so the colours are read from the
        // re-themed screen.
        SettingsActivity now = c.get();
        assertEquals(0xFF6E8BFF, ((ColorDrawable) now.findViewById(R.id.header).getBackground()).getColor());
        assertEquals(0xFF12151E, ((ColorDrawable) now.findViewById(R.id.root).getBackground()).getColor());

        main.restart().resume();   // back from Settings to the main screen
        Ui.idle();
        // The main screen's header must show the dark colour once it comes back to the front.
        assertEquals(0xFF6E8BFF, ((ColorDrawable) main.get().findViewById(R.id.header).getBackground()).getColor());
    }

    private void pickFolder(String treeUri) {
        view(R.id.btnPickPath).performClick();
        // The folder button must open the system tree picker, which the action check confirms.
        Intent pick = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The result is delivered as if the user granted the given tree.
        shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(treeUri)));
    }

    @Test public void pickedFolderIsUsedUntilReset() {
        pickFolder("content://com.android.externalstorage.documents/tree/primary%3AMovies");
        String movies = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies";
        // A tree on primary external storage (the %3A is an encoded colon) maps to a plain path
        // under the external storage directory.
        assertEquals(movies, Prefs.path());
        assertEquals(movies, ((TextView) view(R.id.valuePath)).getText().toString());

        pickFolder("content://com.example.cloud/tree/box");   // no file path behind it: kept as a tree
        // Picking a tree with no file path behind it clears the plain path.
        assertEquals("", Prefs.path());
        assertEquals("content://com.example.cloud/tree/box", Prefs.pathTree());
        assertEquals("已选择（系统授权文件夹）", ((TextView) view(R.id.valuePath)).getText().toString());

        view(R.id.btnResetPath).performClick();
        assertEquals("", Prefs.path());
        // Reset clears both the plain path and the kept tree.
        assertEquals("", Prefs.pathTree());
        assertEquals("已恢复默认路径", Ui.toast());
    }


    private static ImageView image(View v) {
        // The check requires a BitmapDrawable, so ImageViews holding other drawable types are
        // skipped and the first bitmap image found depth first is returned, or null if there is
        // none.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView f = image(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    @Test public void supportDialogShowsAndSavesTheImage() {
        view(R.id.btnSupport).performClick();
        View box = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog must carry a decoded bitmap.
        assertNotNull(((BitmapDrawable) image(box).getDrawable()).getBitmap());
        // A long press on the image saves it.
        image(box).performLongClick();
        assertEquals("已保存到 Download", Ui.toast());
        // The labelled button gives a second way to save and shows the same toast.
        Ui.withText(box, "保存到手机（Download）").performClick();
        assertEquals("已保存到 Download", Ui.toast());
    }

    @Test public void updateCheckReportsItsFailure() {
        view(R.id.btnUpdate).performClick();
        TextView info = view(R.id.updateInfo);
        // The test passes only when the check ends in a result that begins with "检查失败：", and it
        // waits up to 30 seconds for that.
        Ui.waitFor("check result", 30000, () -> info.getText().toString().startsWith("检查失败："));
    }
}
