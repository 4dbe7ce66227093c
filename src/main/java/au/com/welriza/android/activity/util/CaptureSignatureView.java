/*
 * Records finger strokes as a signature: touch events build a smoothed path for the stroke in
 * progress, which is drawn live over an off-screen bitmap and copied into it when the finger lifts
 * or the gesture is cancelled. The bitmap and its canvas are made on the first non-empty size, or
 * on demand by getBitmap, and survive size changes. Callers read it with getBitmap, wipe it with
 * clearCanvas and test it with hasNonWhitePixel.
 */
package au.com.welriza.android.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A drawing area for a hand-written signature. The finger path is drawn in black onto a white
 * bitmap the size of the view, so the bitmap holds exactly what the user sees.
 */
public class CaptureSignatureView extends View {

    /**
     * Scaled by the screen density in the constructor, e.g. a density of 2 gives a 6 px stroke.
     */
    private static final float STROKE_WIDTH_DP = 3f;

    /**
     * Holds the committed strokes; null until the view first gets a non-zero size or getBitmap is
     * called.
     */
    private Bitmap bitmap;

    private Canvas canvas;

    private final Path path = new Path();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Last point added to the path; it is the control point of the next quadratic segment.
     */
    private float lastX;

    private float lastY;

    /**
     * Set by the first move after a down; decides at commit time between drawing the path and a
     * single dot.
     */
    private boolean moved;

    public CaptureSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A new white bitmap is made for the new size; what was drawn so far is copied onto it, so a
     * relayout keeps the signature.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Bitmap.createBitmap rejects a zero width or height, so an empty size keeps the old
        // bitmap.
        if (w <= 0 || h <= 0) {
            return;
        }

        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        newCanvas.drawColor(Color.WHITE);

        if (bitmap != null) {
            // Copied from the top-left corner: a smaller view crops the signature and a larger one
            // leaves the new area white.
            newCanvas.drawBitmap(bitmap, 0, 0, null);
        }

        bitmap = newBitmap;
        canvas = newCanvas;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (bitmap != null) {
            c.drawBitmap(bitmap, 0, 0, null);
        } else {
            c.drawColor(Color.WHITE);
        }

        // The stroke in progress is drawn over the bitmap until the finger is lifted.
        c.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent would otherwise take the gesture away while signing.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                moved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Historical points make fast strokes follow the finger instead of cutting corners.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                lineTo(x, y);
                moved = true;
                break;

            case MotionEvent.ACTION_UP:
                lineTo(x, y);
                commitPath(x, y);
                break;

            case MotionEvent.ACTION_CANCEL:
                commitPath(x, y);
                break;

            default:
                // Returning false here skips the redraw; the handled actions return true so the
                // rest of the gesture keeps arriving.
                return false;
        }

        invalidate();
        return true;
    }

    /**
     * Example: with the last point at (0, 0) and a new point at (10, 4), the curve uses (0, 0) as
     * control and ends at the midpoint (5, 2), so each segment stops half way to the newest point.
     */
    private void lineTo(float x, float y) {
        // Quadratic segments through the midpoints give a smooth line.
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    /**
     * Draws the finished stroke onto the bitmap. A tap without movement leaves a dot.
     */
    private void commitPath(float x, float y) {
        if (canvas != null) {
            if (moved) {
                // Closes the half segment left between the last midpoint and the last real point.
                path.lineTo(lastX, lastY);
                canvas.drawPath(path, paint);
            } else {
                // With the round cap the dot is a filled circle one stroke width across.
                canvas.drawPoint(x, y, paint);
            }
        }
        // Emptied so onDraw does not paint the stroke again on top of the bitmap.
        path.reset();
    }

    /**
     * Clears the canvas back to white.
     */
    public void clearCanvas() {
        path.reset();

        if (canvas != null) {
            canvas.drawColor(Color.WHITE);
        }

        invalidate();
    }

    /**
     * Returns the drawn signature on its white background. Before the view has been laid out this
     * is a blank white bitmap.
     *
     * @return the signature bitmap
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            // Math.max keeps both sides at least 1 px, since createBitmap rejects zero; a later
            // onSizeChanged copies this bitmap onto the real-size one.
            bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }

        return bitmap;
    }

    /**
     * Checks whether anything has been drawn, that is whether any pixel is other than white.
     *
     * @return true, if at least one pixel is not white
     */
    public boolean hasNonWhitePixel() {
        if (bitmap == null) {
            return false;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];

        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                // Anti-aliased grey edges count as drawn too, so any stroke, however thin, is
                // found.
                if (pixel != Color.WHITE) {
                    return true;
                }
            }
        }

        return false;
    }
}
