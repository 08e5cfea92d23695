package com.zenretra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenretra.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here (README): opens MainActivity, types -Dapp.input
 * (links, one a line, "\n" between them) and taps 开始下载, runs for -Dapp.seconds, printing the
 * screen whenever it changes, and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        View screen = a.getWindow().getDecorView();
        String input = System.getProperty("app.input", "");
        if (!input.isEmpty()) {
            ((EditText) a.findViewById(R.id.inputUrl)).setText(input.replace("\\n", "\n"));
            a.findViewById(R.id.btnAdd).performClick();
        }
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 0);
        String last = "";
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            String now = Ui.texts(screen);
            if (!now.equals(last)) System.out.println("---- screen ----\n" + (last = now));
            Thread.sleep(300);
        } while (System.currentTimeMillis() < end);
        Bitmap b = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
