/*
 * Robolectric test for the QR scanner screen. It grants camera permission, starts ScanActivity and
 * opens its camera through the surface callback. It then feeds one preview frame holding an
 * encoded room link and expects the activity to finish with RESULT_OK and that text.
 */
package com.zenretra.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenretra.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test public void decodesAPreviewFrameAndReturnsItsText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity a = Robolectric.setupActivity(ScanActivity.class);
        a.surfaceCreated(null);   // the camera opens once the preview surface exists
        // The frame is built at the preview size the shadow camera reports, so it matches what the
        // scanner expects.
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        int w = size.width, h = size.height;

        String room = "http://192.0.2.1:23456/?code=48213";
        // The QR is encoded to fill the whole frame.
        BitMatrix m = new QRCodeWriter().encode(room, BarcodeFormat.QR_CODE, w, h);
        // An NV21 frame holds w*h luma bytes followed by w*h/2 chroma bytes; a 4x2 frame, for
        // example, needs 8 + 4 = 12 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Only the luma plane is written: dark modules become 0 and light ones 255. The chroma
        // bytes stay zero.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) nv21[y * w + x] = (byte) (m.get(x, y) ? 0 : 255);
        // The null camera argument is passed because the test calls the callback directly.
        a.onPreviewFrame(nv21, null);

        // The wait lets the decoding finish, which ends with the activity finishing.
        Ui.waitFor("a result", 10000, a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(room, shadowOf(a).getResultIntent().getStringExtra(ScanActivity.EXTRA_TEXT));
    }
}
