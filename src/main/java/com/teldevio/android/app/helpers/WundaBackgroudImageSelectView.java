/*
 * Lets the user pick a 3:1 region of a bitmap by touch and returns that region as a new bitmap.
 * The bitmap is letterboxed into the view with one uniform scale, which is recomputed when a
 * bitmap is set and again on layout, and layout also resets the crop rectangle to a centered band.
 * During a gesture a temporary selection rectangle is moved or resized and drawn as an overlay.
 * When a finger lifts, the selection is copied into the crop rectangle. getBitmap maps the crop
 * rectangle back to bitmap pixels using the stored scale and image offset, so it needs a bitmap
 * and a completed layout first.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wundasmart.app.R;

import app.util2.Logger;
import app.util2.StringUtils;

public class WundaBackgroudImageSelectView extends View {

    private Bitmap bitmap = null;
    /**
     * Committed crop area in view coordinates; set by onLayout and overwritten from selectionRect
     * when fingers lift or a second finger lands.
     */
    private RectF cropRect = new RectF();
    /**
     * In-progress selection during a gesture; null when no finger is down, which is how onDraw
     * chooses between the overlay and the border.
     */
    private RectF selectionRect = null;
    /**
     * Area the scaled bitmap occupies in view coordinates; stays null until fitImageToView runs
     * with a bitmap.
     */
    private RectF imageRect = null;
    private Paint borderPaint;
    private Paint overlayPaint;
    /**
     * Overwritten in onLayout with one fifteenth of the view width.
     */
    private float margin = 16;
    /**
     * View pixels per bitmap pixel, shared by fitImageToView and getBitmap.
     */
    private float scale = 1.0f;

    public WundaBackgroudImageSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(getContext().getResources().getColor(R.color.colorPrimary));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5);

        // Masking the color with 0x80FFFFFF keeps its RGB bits and turns an opaque alpha of 0xFF
        // into 0x80.
        overlayPaint = new Paint();
        // half-transparent fill while the selection is being moved or resized
        overlayPaint.setColor(getContext().getResources().getColor(R.color.colorPrimaryDark) & 0x80FFFFFF);
        overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        overlayPaint.setStrokeWidth(2);
    }


    /**
     * Uses the smaller of the two ratios so the whole bitmap fits, then centers it. Example: a
     * 1000x600 view and a 2000x1000 bitmap give scale min(0.5, 0.6) = 0.5, drawn 1000x500 at left
     * 0, top 50. Before layout getWidth() is 0, so onLayout calls this again once sizes are known.
     */
    private void fitImageToView() {
        Logger.debug("WundaBackgroudImageSelectView", "calcBitmpa(), bitmpa==null" + (bitmap == null) + ", isShown: " + isAttachedToWindow());

        if (bitmap != null) {
            float scaleW = (getWidth() / (float) bitmap.getWidth());
            float scaleH = (getHeight() / (float) bitmap.getHeight());
            Logger.debug("WundaBackgroudImageSelectView", "ScaleW: " + scaleW + ", ScaleH: " + scaleH);
            scale = Math.min(scaleW, scaleH);
            imageRect = new RectF();
            imageRect.left = (getWidth() - bitmap.getWidth()*scale)/2;
            imageRect.right = imageRect.left + bitmap.getWidth()*scale;
            imageRect.top = (getHeight() - bitmap.getHeight()*scale)/2;
            imageRect.bottom = imageRect.top + bitmap.getHeight()*scale;
        }
    }

    /**
     * Continuing the example above, a crop at left 100, top 150, size 800x266 becomes bitmap left
     * (100-0)/0.5 = 200, top (150-50)/0.5 = 200, size 1600x532.
     */
    public Bitmap getBitmap() {
        // map the crop rectangle from view coordinates back to bitmap pixels
        int left = (int) ((cropRect.left - imageRect.left)/scale);
        int top = (int) ((cropRect.top - imageRect.top)/scale);
        int w = (int) (cropRect.width()/scale);
        int h = (int) (cropRect.height()/scale);
        // Clamping keeps the region inside the source, because Bitmap.createBitmap throws when the
        // rectangle extends past the bitmap edges.
        left = Math.max(0, left);
        top = Math.max(0, top);
        w = Math.min(w, bitmap.getWidth() - left);
        h = Math.min(h, bitmap.getHeight() - top);

        Logger.debug("WundaBackgroudImageSelectView", "Wymiary bitmapy (WxH): " + bitmap.getWidth() + "x" + bitmap.getHeight()  +  ", Wycinek: " + cropRect.toShortString());
        Logger.debug("WundaBackgroudImageSelectView", "Skala : " + scale);
        Logger.debug("WundaBackgroudImageSelectView", "Wycinek L : " + left);
        Logger.debug("WundaBackgroudImageSelectView", "Wycinek T: " + top);
        Logger.debug("WundaBackgroudImageSelectView", "Wycinek W: " + w);
        Logger.debug("WundaBackgroudImageSelectView", "Wycinek H: " + h);

        if (bitmap != null)
            return StringUtils.scaleBitmap(Bitmap.createBitmap(bitmap, left, top, w, h), 1000, 500);
        else
            return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is stretched into imageRect. The filled overlay shows during a gesture;
        // otherwise only the border of the committed crop is drawn.
        if (bitmap != null && imageRect != null) {
            canvas.drawBitmap(bitmap, null, imageRect, null);
            if (selectionRect != null) {
                canvas.drawRect(selectionRect, overlayPaint);
            } else
                canvas.drawRect(cropRect, borderPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Runs on every layout pass, so any relayout discards the user's selection. Example: width
        // 900, height 1200 gives margin 60, crop x 60 to 840 (width 780), height 260, top 600-130
        // = 470.
        margin = (right - left) / 15.0f;
        cropRect.left = margin;
        // This uses the width, so the right margin matches the left one.
        cropRect.right = (right - left) - margin;

        // crop area keeps a 3:1 aspect ratio, centered vertically
        float height = cropRect.width()/3;
        cropRect.top = (bottom - top) / 2.0f - height/2;
        cropRect.bottom = cropRect.top + height;

        fitImageToView();
    }

    private final PointF startPoint = new PointF();
    private final PointF secondStartPoint = new PointF();

    // one finger drags the selection, two fingers resize it
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // cropRect stays fixed while fingers move, so each move event is measured from the
        // gesture's start points against it rather than accumulating per event.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.debug("WundaBackgroudImageSelectView", "Down: " + event.getPointerCount());
                if (event.getPointerCount() == 1) {
                    selectionRect = new RectF();
                    selectionRect.set(cropRect);
                    startPoint.x = event.getX();
                    startPoint.y = event.getY();
                } else if (event.getPointerCount() == 2) {
                    // Commits any drag done so far so the two-finger resize starts from the
                    // current position, then records both finger positions as the baseline.
                    if (selectionRect != null)
                        cropRect.set(selectionRect);
                    startPoint.x = event.getX(0);
                    startPoint.y = event.getY(0);
                    secondStartPoint.x = event.getX(1);
                    secondStartPoint.y = event.getY(1);
                }

                return true;
            case MotionEvent.ACTION_MOVE:
                // With no bitmap fitted there is nothing to clamp against, so moves are consumed
                // and ignored.
                if (imageRect == null)
                    return true;
                if (event.getPointerCount() == 1) {
                    // New top-left is the committed origin plus the finger's displacement, clamped
                    // so the whole selection stays inside imageRect. Example: left 60 and a 30 px
                    // drag right give x = 90.
                    float x = cropRect.left + event.getX(0) - startPoint.x;
                    float y = cropRect.top + event.getY(0) - startPoint.y;
                    if (x < imageRect.left)
                        x = imageRect.left;
                    if (x > imageRect.right - cropRect.width())
                        x = imageRect.right - cropRect.width();
                    if (y < imageRect.top)
                        y = imageRect.top;
                    if (y > imageRect.bottom - cropRect.height())
                        y = imageRect.bottom - cropRect.height();

                    selectionRect.offsetTo(x, y);
                    invalidate();
                    return true;
                } else if (event.getPointerCount() == 2) {
                    // off is the change in distance between the two fingers. Example: fingers
                    // start 200 apart and are now 260 apart, so off = 60 and a 780-wide crop
                    // becomes 840, spreading 30 to each side before clamping to the image.
                    double dist0 = Math.sqrt(Math.pow(secondStartPoint.x - startPoint.x, 2) + Math.pow(secondStartPoint.y - startPoint.y, 2));
                    double dist1 = Math.sqrt(Math.pow(event.getX(1) - event.getX(0), 2) + Math.pow(event.getY(1) - event.getY(0), 2));
                    float off = (float) (dist1 - dist0);
                    // Resizes that would leave the width at 90 px or less are ignored, so the
                    // selection keeps its last valid size.
                    if (cropRect.width() + off > 90) {
                        selectionRect.left = cropRect.left - off/2;
                        selectionRect.right = cropRect.right + off/2;
                        if (selectionRect.left < imageRect.left)
                            selectionRect.left = imageRect.left;
                        if (selectionRect.right > imageRect.right)
                            selectionRect.right = imageRect.right;
                        // Height is rebuilt as width/3 around the committed vertical center, then
                        // shifted back inside the image if it sticks out.
                        selectionRect.top = cropRect.centerY() - selectionRect.width()/3/2;
                        selectionRect.bottom = cropRect.centerY() + selectionRect.width()/3/2;
                        if (selectionRect.bottom > imageRect.bottom)
                            selectionRect.offset(0, imageRect.bottom - selectionRect.bottom);
                        if (selectionRect.top < imageRect.top)
                            selectionRect.offset(0, imageRect.top - selectionRect.top);
                    }
                    invalidate();
                    return true;
                }
                // With more than two pointers the event is passed to the superclass.
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                Logger.debug("WundaBackgroudImageSelectView", "Up: " + event.getPointerCount() + " index: " + event.getActionIndex());
                if (selectionRect != null)
                    cropRect.set(selectionRect);
                // During ACTION_POINTER_UP the count still includes the lifting finger, so with
                // two pointers the other index is the one that stays down and becomes the new drag
                // origin.
                if (event.getPointerCount() == 2) {
                    int newIndex = event.getActionIndex() == 0 ? 1 : 0;
                    startPoint.x = event.getX(newIndex);
                    startPoint.y = event.getY(newIndex);
                }
                // Only when the last finger lifts is the selection cleared, which makes onDraw
                // switch back to the border.
                if (event.getPointerCount() == 1) {
                    selectionRect = null;
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Refits the image to the current size but leaves the crop rectangle where it is.
     */
    public void setBitmap(Bitmap bitmap) {
        Logger.debug("WundaBackgroudImageSelectView", "setBitmap null=" + (bitmap == null));
        this.bitmap = bitmap;
        fitImageToView();
        invalidate();
    }
}
