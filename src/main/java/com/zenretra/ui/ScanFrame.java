/*
 * Draws a scan viewfinder over the camera preview. A square hole, 70% of the view's shorter side,
 * is centered and then raised by 24dp. Four translucent black rectangles cover everything outside
 * the hole, and blue L-shaped strokes mark its corners.
 */
package com.zenretra.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** 扫码取景框：四角高亮、中央透明镂空、四周半透明遮罩 */
public class ScanFrame extends View {

    /**
     * One Paint is reused, switched from fill to stroke between the mask and the corners.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Example: a 1080x1920 view at density 3 gives size 756, left 162 and top 582 − 72 = 510.
        int size = (int) (Math.min(w, h) * 0.7f);
        int left = (w - size) / 2;
        int top = (h - size) / 2 - dp(24);
        int right = left + size;
        int bottom = top + size;

        // 半透明遮罩（四周）
        paint.setColor(0x88000000);
        paint.setStyle(Paint.Style.FILL);
        // The top and bottom bands span the full width, and the side strips fill only between top
        // and bottom, so the bands cover the area outside the hole with no overlap.
        canvas.drawRect(0, 0, w, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, w, bottom, paint);
        canvas.drawRect(0, bottom, w, h, paint);

        // 四角高亮
        paint.setColor(0xFF2F6FED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        // Each corner uses two arms of this length that meet at the corner point.
        int len = dp(30);
        // 左上
        canvas.drawLine(left, top, left + len, top, paint);
        canvas.drawLine(left, top, left, top + len, paint);
        // 右上
        canvas.drawLine(right - len, top, right, top, paint);
        canvas.drawLine(right, top, right, top + len, paint);
        // 左下
        canvas.drawLine(left, bottom - len, left, bottom, paint);
        canvas.drawLine(left, bottom, left + len, bottom, paint);
        // 右下
        canvas.drawLine(right - len, bottom, right, bottom, paint);
        canvas.drawLine(right, bottom, right, bottom - len, paint);
    }

    private int dp(float v) {
        // Adds 0.5 before truncating to round to the nearest pixel; for example 3dp at density
        // 2.625 gives 7.875, which becomes 8.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
