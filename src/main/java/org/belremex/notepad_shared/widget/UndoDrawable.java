/*
 * Draws an undo icon partly faded by a pie wedge to show progress out of a fixed maximum. Each
 * frame is built off-screen in a bitmap sized to the bounds: the icon is drawn, an arc is painted
 * with DST_OUT to fade part of it, and the bitmap is copied to the target canvas. setProgress only
 * stores the value and does not invalidate, so the caller must trigger a redraw.
 */
package org.belremex.notepad_shared.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import org.belremex.notepad_shared.R;

public class UndoDrawable extends Drawable {

    private final int max;
    private int progress;
    private final Paint paint;
    private final static int PROGRESS_ALPHA = 50;
    private final Drawable bg;
    private Bitmap bitmap;

    public UndoDrawable(Context ctx, int max) {
        this.max = max;
        this.paint = new Paint();
        Resources resources = ctx.getResources();
        bg = resources.getDrawable(R.drawable.undo2);
        int dipSize = 24;
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipSize, resources.getDisplayMetrics());
        // Moving from the initial empty bounds calls onBoundsChange, which creates the bitmap that
        // draw needs; at density 2, 24 dp gives a 48 px square.
        setBounds(0, 0, px, px);
        paint.setColor(0xFFFFFF);
        paint.setAlpha(127);
        // DST_OUT removes destination pixels under the arc, scaled by alpha 127, so covered parts
        // of the icon fade to about half opacity instead of vanishing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setAntiAlias(true);
    }

    @Override
    public int getIntrinsicWidth() {
        return bg.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bg.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Canvas mCanvas = new Canvas(bitmap);
        // The bitmap is reused, so the previous frame is cleared first.
        bitmap.eraseColor(Color.TRANSPARENT);
        int centerX = getBounds().right / 2;
        int centerY = getBounds().bottom / 2;
        float multiplier = 1.2f;
        // Each half-extent is the full size divided by 1.2, so the rectangle overflows the bounds
        // and the wedge reaches the corners: for 48 px, center 24 and delta 40 give -16 to 64.
        float deltaX = getBounds().right / multiplier;
        float deltaY = getBounds().bottom / multiplier;
        RectF rectF = new RectF(centerX - deltaX, centerY - deltaY, centerX + deltaX, centerY + deltaY);
        bg.draw(mCanvas);
        // Fade out the part of the icon not yet covered by progress
        mCanvas.drawArc(rectF, 150, 360 * (progress) / max - 360, true, paint);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public void setAlpha(int alpha) {
        bg.setAlpha(255);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bg.setColorFilter(cf);
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        bg.setBounds(getBounds());
        bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
