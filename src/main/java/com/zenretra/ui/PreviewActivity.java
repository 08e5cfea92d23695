/*
 * Previews a local file with a viewer chosen by the cls extra: an ImageView for "image", a
 * VideoView with a MediaController for "video", or a MediaPlayer panel with play button, seek bar
 * and time text for "audio". A missing file or any other cls only writes a message into the time
 * text. The audio player prepares asynchronously, and the prepared flag gates every control; while
 * audio plays, a 250 ms tick on h moves the seek bar and time. onDestroy stops the tick and
 * releases the player and video.
 */
package com.zenretra.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenretra.R;

import java.io.File;

/**
 * 内置预览：图片用 ImageView，视频用 VideoView(系统解码),
 * 音频用 MediaPlayer 播放; 其它类型显示提示。
 */
public class PreviewActivity extends Activity {

    /**
     * Intent extra keys that callers set for the file path, the title and the previewer class.
     */
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_CLASS = "cls";

    private VideoView videoView;
    private ImageView imageView;
    private LinearLayout audioPanel;
    private Button playBtn;
    private SeekBar seek;
    private TextView timeText;
    private MediaPlayer player;
    /**
     * Set only by the prepared callback; until then play clicks and user seeks are ignored.
     */
    private boolean prepared = false;
    private boolean playing = false;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself on every run, even when the guard skips the update, so only
     * removeCallbacks stops it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared && playing) {
                int cur = player.getCurrentPosition();
                int dur = player.getDuration();
                // The seek bar's max is the duration in ms, so the current position maps directly
                // to progress.
                seek.setProgress(dur > 0 ? cur : 0);
                timeText.setText(fmt(cur) + " / " + fmt(dur));
            }
            h.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_preview);
        videoView = findViewById(R.id.pv_video);
        imageView = findViewById(R.id.pv_image);
        audioPanel = findViewById(R.id.pv_audio);
        playBtn = findViewById(R.id.pv_play);
        seek = findViewById(R.id.pv_seek);
        timeText = findViewById(R.id.pv_time);

        String path = getIntent().getStringExtra(EXTRA_PATH);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String cls = getIntent().getStringExtra(EXTRA_CLASS);
        if (name != null) setTitle(name);

        File f = path == null ? null : new File(path);
        // A null path or a missing file stops setup here, and no viewer is made visible.
        if (f == null || !f.exists()) {
            timeText.setText("文件不存在或无法访问");
            return;
        }
        if ("image".equals(cls)) {
            imageView.setVisibility(android.view.View.VISIBLE);
            imageView.setImageURI(android.net.Uri.fromFile(f));
        } else if ("video".equals(cls)) {
            videoView.setVisibility(android.view.View.VISIBLE);
            MediaController mc = new MediaController(this);
            videoView.setMediaController(mc);
            videoView.setVideoPath(f.getAbsolutePath());
            // The video starts by itself once prepared; the MediaController supplies its controls.
            videoView.setOnPreparedListener(mp -> videoView.start());
            videoView.requestFocus();
        } else if ("audio".equals(cls)) {
            audioPanel.setVisibility(android.view.View.VISIBLE);
            setupAudio(f.getAbsolutePath());
        } else {
            timeText.setText("该类型暂不支持内置预览");
        }
    }

    private void setupAudio(String path) {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnPreparedListener(mp -> {
                prepared = true;
                seek.setMax(mp.getDuration());
                timeText.setText("00:00 / " + fmt(mp.getDuration()));
            });
            player.setOnCompletionListener(mp -> {
                playing = false;
                playBtn.setText("▶ 播放");
                seek.setProgress(0);
                h.removeCallbacks(tick);
                timeText.setText("00:00 / " + fmt(mp.getDuration()));
            });
            // prepareAsync returns at once; an exception from construction or setDataSource lands
            // in the catch, which returns before the button and seek listeners are attached.
            player.prepareAsync();
        } catch (Exception e) {
            timeText.setText("无法播放：" + (e.getMessage() == null ? "" : e.getMessage()));
            return;
        }
        playBtn.setOnClickListener(v -> {
            if (player == null || !prepared) return;
            if (playing) {
                player.pause();
                playing = false;
                playBtn.setText("▶ 播放");
                h.removeCallbacks(tick);
            } else {
                player.start();
                playing = true;
                playBtn.setText("⏸ 暂停");
                // The first update comes after 250 ms, and the tick repeats itself until a pause
                // or completion removes it.
                h.postDelayed(tick, 250);
            }
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // fromUser filters out the tick's own setProgress calls, which would otherwise
                // seek to the current position every 250 ms.
                if (fromUser && player != null && prepared) {
                    player.seekTo(p);
                    timeText.setText(fmt(p) + " / " + fmt(player.getDuration()));
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
    }

    private static String fmt(int ms) {
        // Converts ms to mm:ss with truncation: 125999 ms gives 125 s, which is 2 min 5 s,
        // "02:05"; minutes go past 99 because there is no hour field.
        int s = ms / 1000;
        int m = s / 60; s = s % 60;
        return (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tick is removed before the player is released so it cannot touch the freed player; a
        // failing stop() is ignored so that release() still runs.
        h.removeCallbacks(tick);
        if (player != null) {
            try { player.stop(); } catch (Exception ignore) {}
            player.release();
            player = null;
        }
        if (videoView != null) videoView.stopPlayback();
    }
}
