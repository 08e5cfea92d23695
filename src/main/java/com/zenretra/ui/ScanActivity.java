/*
 * Shows a live camera preview, decodes QR codes from its frames with ZXing, and returns the first
 * decoded text to the caller as a RESULT_OK result. tryOpen is called from surfaceCreated,
 * onResume and a granted permission result, and it only opens the camera once the surface exists
 * and permission is held. release is called on pause, on surface loss and on destroy. Each preview
 * frame goes to onPreviewFrame, which hands a copy to a background decode thread. The volatile
 * flags decoding, done and finishing are shared between those threads and stop further work after
 * a success.
 */
package com.zenretra.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zenretra.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 内置扫码口：打开相机实时识别二维码，识别成功后返回文本。
 * 相机预览用 Camera + SurfaceHolder，解码交给 ZXing。
 * 识别成功即停止并把结果回传给调用方。
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Key of the result Intent extra that holds the decoded text when the result is RESULT_OK.
     */
    public static final String EXTRA_TEXT = "text";

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * tryOpen checks this, because setPreviewDisplay needs a surface that already exists.
     */
    private boolean surfaceReady = false;
    private MultiFormatReader reader;
    /**
     * Preview frame size chosen in tryOpen; onPreviewFrame drops every frame while either value is
     * 0.
     */
    private int previewW = 0, previewH = 0;
    /**
     * Set when a decode thread starts and cleared in its finally block; frames that arrive
     * meanwhile are dropped, not queued.
     */
    private volatile boolean decoding = false;
    /**
     * Set after the first successful decode; blocks further decoding and reopening.
     */
    private volatile boolean done = false;
    /**
     * Stops finishWith from setting the result and finishing a second time.
     */
    private volatile boolean finishing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        SurfaceView sv = findViewById(R.id.surface);
        holder = sv.getHolder();
        holder.addCallback(this);

        // Hints limit the reader to QR_CODE and tell it to read the payload as UTF-8.
        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader = new MultiFormatReader();
        reader.setHints(hints);

        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());

        // Without permission, surfaceCreated's tryOpen returns early; the camera is opened from
        // onRequestPermissionsResult once the user grants it.
        if (!granted()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 31);
        }
    }

    private boolean granted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // 31 is the same request code passed to requestPermissions in onCreate.
        if (code == 31) {
            // An empty result array, as after an interrupted request, counts as a denial.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
                tryOpen();
            } else {
                Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        surfaceReady = true;
        tryOpen();
    }
    /**
     * The preview size is not adjusted to the surface size here.
     */
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { /* 方向在 setDisplayOrientation 处理 */ }
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        surfaceReady = false;
        release();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reopens the camera after onPause released it, if the surface is still alive.
        tryOpen();
    }

    @Override protected void onPause() {
        super.onPause();
        release();
    }

    @Override protected void onDestroy() {
        // release checks for null, so running it again after onPause does nothing.
        release();
        super.onDestroy();
    }

    private void tryOpen() {
        // Returns without action unless the surface is ready, no camera is open, permission is
        // held, and the activity is neither finishing nor done.
        if (!surfaceReady || camera != null || !granted() || isFinishing() || done) return;
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            Camera.Size best = pick(p.getSupportedPreviewSizes());
            // With no size listed, the camera keeps its default size and previewW/previewH stay as
            // they were, 0 on first open, so frames are not decoded.
            if (best != null) {
                p.setPreviewSize(best.width, best.height);
                previewW = best.width;
                previewH = best.height;
            }
            // Focus setup has its own try, so a failure here still lets the preview start.
            try {
                java.util.List<String> fm = p.getSupportedFocusModes();
                if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            } catch (Exception ignored) {}
            camera.setParameters(p);
            // Rotates only the on-screen preview; the frame bytes given to the decoder keep the
            // sensor orientation.
            camera.setDisplayOrientation(90); // 竖屏预览
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure while opening frees a half-opened camera and closes the screen with a
            // message.
            release();
            Toast.makeText(this, "相机打开失败，可改用复制地址加入", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private Camera.Size pick(java.util.List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;
        // 选一个约 0.3MP～2MP 中像素最多的；都不在范围内则取第一个
        Camera.Size best = null;
        for (Camera.Size s : sizes) {
            // Width times height is computed as a long before comparing against the limits.
            long px = (long) s.width * s.height;
            // The range is 307,200 to 2,073,600 pixels; from 1280x720, 1920x1080 and 3840x2160,
            // 1920x1080 wins and 3840x2160 is out of range.
            if (px >= 640 * 480 && px <= 1920 * 1080) {
                if (best == null || px > (long) best.width * best.height) best = s;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (decoding || done || finishing || previewW <= 0 || previewH <= 0) return;
        decoding = true;
        // The decode thread works on its own copy, not on the array the callback received.
        final byte[] frame = data.clone();
        new Thread(() -> {
            try {
                // Reads the leading previewW×previewH bytes as luminance, which is the Y plane of
                // the camera's default NV21 preview format.
                PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                        frame, previewW, previewH, 0, 0, previewW, previewH, false);
                Result r;
                // The one reader is shared by all decode threads, so resetting it and decoding
                // with it happen under its lock.
                synchronized (reader) {
                    reader.reset();
                    // ZXing throws when no code is found; the catch below absorbs that.
                    r = reader.decode(new BinaryBitmap(new HybridBinarizer(src)));
                }
                if (r != null && !done) {
                    done = true;
                    String text = r.getText();
                    // setResult and finish run on the UI thread.
                    runOnUiThread(() -> finishWith(text));
                }
            } catch (Exception ignored) {
                // 未识别到码是常态，忽略
            } finally {
                // Runs whether or not decoding succeeded, so the next frame can start a new
                // attempt.
                decoding = false;
            }
        }, "qr-decode").start();
    }

    private void finishWith(String text) {
        if (finishing) return;
        finishing = true;
        Intent data = new Intent();
        data.putExtra(EXTRA_TEXT, text);
        setResult(RESULT_OK, data);
        finish();
    }

    private void release() {
        if (camera != null) {
            try {
                // Clearing the callback first stops more frames from reaching onPreviewFrame.
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception ignored) {}
            // Has its own try, so the camera is still released if stopPreview threw.
            try { camera.release(); } catch (Exception ignored) {}
            // Clearing the field lets a later tryOpen open the camera again.
            camera = null;
        }
    }
}
