/*
 * Robolectric tests for the file preview screen. Each test launches PreviewActivity with an intent
 * that carries a file path, a display name and a class string. The tests check what the screen
 * shows: an image, a missing-file message, or audio controls backed by Robolectric's media player
 * shadow.
 */
package com.zenretra.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenretra.R;
import com.zenretra.Ui;
import com.zenretra.util.QrUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

    private static PreviewActivity open(String path, String cls) {
        // The name is fixed at "x" because these tests assert only on the path and the class.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.EXTRA_PATH, path).putExtra(PreviewActivity.EXTRA_NAME, "x")
                .putExtra(PreviewActivity.EXTRA_CLASS, cls);
        // setup runs the activity through resume, so the views are filled when it returns.
        return Robolectric.buildActivity(PreviewActivity.class, i).setup().get();
    }

    @Test public void showsAnImageAndSaysWhenTheFileIsMissing() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
        // A generated QR PNG gives the screen a real image file to decode.
        Files.write(png.toPath(), QrUtil.png("preview", 200));
        PreviewActivity a = open(png.getAbsolutePath(), "image");
        ImageView iv = a.findViewById(R.id.pv_image);
        assertEquals(View.VISIBLE, iv.getVisibility());
        // A non-null drawable shows the bitmap was loaded.
        assertNotNull(iv.getDrawable());

        PreviewActivity b = open(new File(png.getParent(), "gone.png").getAbsolutePath(), "image");
        // For a path that does not exist, the message appears in the time label and the image view
        // is hidden.
        assertEquals("文件不存在或无法访问", ((TextView) b.findViewById(R.id.pv_time)).getText().toString());
        assertEquals(View.GONE, b.findViewById(R.id.pv_image).getVisibility());
    }

    @Test public void playsPausesAndSeeksAnAudioFile() throws Exception {
        File mp3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        // The bytes are arbitrary, because playback comes from the shadow's media info registered
        // below.
        Files.write(mp3.toPath(), new byte[]{1, 2, 3});
        // The shadow reports a duration of 125000 ms for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(125_000, 0));
        PreviewActivity a = open(mp3.getAbsolutePath(), "audio");
        Ui.idle();
        TextView time = a.findViewById(R.id.pv_time);
        Button play = a.findViewById(R.id.pv_play);
        SeekBar seek = a.findViewById(R.id.pv_seek);
        // 125000 ms is 2 minutes 5 seconds, shown as 02:05 with the position at 00:00.
        assertEquals("00:00 / 02:05", time.getText().toString());
        // The seek bar's range is the duration in milliseconds.
        assertEquals(125_000, seek.getMax());

        play.performClick();
        assertEquals("⏸ 暂停", play.getText().toString());
        // A user-made change to 60000 ms moves the position label to 01:00.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 60_000, true);
        assertEquals("01:00 / 02:05", time.getText().toString());
        play.performClick();
        // A second tap pauses again and the label flips back to play.
        assertEquals("▶ 播放", play.getText().toString());
    }
}
