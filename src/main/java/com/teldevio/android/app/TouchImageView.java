/*
 * An ImageView that fits its drawable centred in the view on the first usable measure, then lets
 * the user pan with one finger and pinch-zoom between minZoom and maxZoom, all through one Matrix
 * applied as the image matrix. Every touch event goes to the ScaleGestureDetector first, then to
 * the drag handling. After each pan or scale, clampToBounds moves the image back so the scaled
 * content covers the view or, when smaller, stays inside it. The content size from onMeasure and
 * the current zoom are shared by dragging, clamping and scaling. A touch that moves less than 3
 * pixels on each axis counts as a click.
 */
package com.teldevio.android.app;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    Matrix matrix; // главная (основная) матрица
    int touchMode = 0;  // 0 - сброс; 1 - перетаскивание; 2 - масштабирование
    PointF lastTouch = new PointF(); // последняя точка касания
    PointF startTouch = new PointF(); // начальная     точка касания
    ScaleGestureDetector scaleDetector; // детектор масштаба изображения
    Context context; // контекст
    float minZoom = 1;  // минимальный масштаб
    float maxZoom = 4;   // макнимальный масштаб
    /**
     * Relative to the fitted size, so contentWidth * zoom is the current on-screen content width.
     */
    float zoom = 1f;     // текущий масштаб

    float[] matrixValues; // матричные значения, используемые для ограничения прокрутки
    int viewWidth,   // ширина     изображения на экране
            viewHeight,  // длина      изображения на экране
            lastWidth,   // последняя измеренная Ширина
            lastHeight;  // последняя измеренная Длина

    /**
     * Both stay 0 until onMeasure finds a drawable and a non-zero view size.
     */
    protected float contentWidth; // базовая текущая ширина     содержимого
    protected float contentHeight;// базовая текущая высота    содержимого

    private float baseScale = 1.0f;

    public TouchImageView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Fed first so that onScaleBegin can switch to scale mode before the action switch
                // sees this event.
                scaleDetector.onTouchEvent(event);
                PointF touch = new PointF(event.getX(), event.getY());
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        lastTouch.set(touch);
                        startTouch.set(lastTouch); // начальное положение
                        touchMode = 1; // ДРАГ
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Panning only happens in drag mode; once a pinch has started, moves no
                        // longer pan.
                        if (touchMode == 1) {
                            float delta_X = touch.x - lastTouch.x;
                            float delta_Y = touch.y - lastTouch.y;
                            // An axis whose scaled content fits in the view gets no movement.
                            delta_X = getDragDelta(delta_X, viewWidth, contentWidth * zoom);
                            delta_Y = getDragDelta(delta_Y, viewHeight, contentHeight * zoom);
                            matrix.postTranslate(delta_X, delta_Y);   // сдвигаем изображение на дельту
                            clampToBounds();                          // в пределах границ
                            lastTouch.set(touch.x, touch.y);          // теперь старые коор. = координатам
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        // Casting truncates, so a move of 2.9 pixels counts as 2. For example,
                        // down at (100,100) and up at (102,98) is a click, but up at (103,100) is
                        // not.
                        int ex = (int) Math.abs(touch.x - startTouch.x);
                        int ey = (int) Math.abs(touch.y - startTouch.y);
                        if (ex < 3 && ey < 3) {
                            performClick();

                            final float[] mv = matrixValues;
                            float dx = mv[Matrix.MTRANS_X];
                            float dy = mv[Matrix.MTRANS_Y];

                            OnImageClickListener ic = getOnImageClickListener(TouchImageView.this);
                        }
                        break;
                    // Lifting one finger of a pinch also ends dragging, so the remaining finger
                    // does not pan until a new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                }

                // Applied after every event, whether or not the matrix changed.
                setImageMatrix(matrix);
                invalidate(); // перерисовка
                return true; // показывает, что этот Touch Event был использован, нет нужды продолжать обработку
            }
        });
    }

    /**
     * Удерживаем изображение в пределах границ
     */
    void clampToBounds () {
        // The translation components hold where the content's top-left corner currently sits in
        // the view.
        matrix.getValues(matrixValues);
        float trX = matrixValues[Matrix.MTRANS_X];
        float trY = matrixValues[Matrix.MTRANS_Y];
        float dX = getClampedDelta(trX, viewWidth, contentWidth * zoom);
        float dY = getClampedDelta(trY, viewHeight, contentHeight * zoom);
        if (dX != 0 || dY != 0)
            matrix.postTranslate(dX, dY);
    }

    /**
     * Если содержимое помещается в области просмотра,
     * перемещение в этом направлении не нужно и смещение равно 0.
     */
    float getDragDelta ( float delta, float viewSize, float c_size )
    {
        // For example, with a view width of 1080, a content width of 1080 and zoom 1, horizontal
        // drags are ignored until the user zooms in.
        if ( c_size <= viewSize ) {
            delta = 0;
        }
        return delta;
    }

    /**
     * Возвращает поправку, возвращающую сдвиг в допустимые пределы.
     */
    float getClampedDelta(float originate, float viewSize, float cSize) {
        float clampDist = 0;           // возвращаемое смещение
        float min, max;                // границы допустимого сдвига
        if (cSize <= viewSize) {
            // содержимое меньше области просмотра: сдвиг от 0 до (viewSize - cSize)
            min = 0;
            max = viewSize - cSize;
        } else {
            // Larger content may only move left or up, far enough to keep an edge at the view
            // edge. For example, a 1000 view with 1500 content allows -500 to 0, so a translation
            // of -600 gets a correction of 100 and a translation of 20 gets -20.
            min = viewSize - cSize;
            max = 0;
        }

        // When the content is smaller, for example 800 in a 1000 view, the allowed range is 0 to
        // 200, and a translation of 250 gets -50.
        if (originate < min) {
            clampDist = -(originate - min);
        } else if (originate > max) {
            clampDist = -(originate - max);
        }
        return clampDist;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view size comes from the measure spec sizes, not from the measured dimensions.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // установить начальное масштабирование и т. д. только после разметки измерения.
        if ((lastHeight != viewWidth || lastHeight != viewHeight)
                && viewWidth != 0 && viewHeight != 0) {
            lastHeight = viewHeight;
            lastWidth = viewWidth;
            // Начальное масштабирование по размеру изображения
            if (zoom == 1) {

                // The initial fit only happens while zoom is still 1 and the drawable has non-zero
                // intrinsic size; otherwise the content size stays as it was.
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;     // не с чем работать
                }
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();

                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;

                // расчет масштабирования
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);
                baseScale = scale;

                float shiftX = (viewWidth - scale * bmWidth);
                float shiftY = (viewHeight - scale * bmHeight);

                // Half of the leftover space centres the image: in the example, shiftX is 0 and
                // shiftY is (1920-1080)/2 = 420.
                shiftX /= 2;
                shiftY /= 2;

                matrix.postTranslate(shiftX, shiftY);
                // This gives back the scaled drawable size, 1080 by 1080 in the example.
                contentWidth = viewWidth - (2 * shiftX);
                contentHeight = viewHeight - (2 * shiftY);

                setImageMatrix(matrix);
            }
            clampToBounds();
        }

    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    static OnImageClickListener getOnImageClickListener(TouchImageView touchImageView) {
        return null;
    }
    public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // Scale mode stops ACTION_MOVE from panning.
            touchMode = 2; // изменение размера
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float prevZoom = zoom;
            float scaleFactor = detector.getScaleFactor();
            // zoom is the running product of all scale factors since the fit.
            zoom *= scaleFactor; // текущий масштаб

            if (zoom > maxZoom) {
                zoom = maxZoom;
                // The factor is recomputed so the matrix and zoom stay in step. For example, zoom
                // 3.5 times 1.5 gives 5.25, so zoom becomes 4 and the factor becomes 4/3.5, about
                // 1.143.
                scaleFactor = maxZoom / prevZoom;
            } else if (zoom < minZoom) {
                zoom = minZoom;
                scaleFactor = minZoom / prevZoom;
            }

            // While either axis fits in the view, the image scales about the view centre;
            // otherwise it scales about the pinch focus point. The result is clamped afterwards.
            if (contentWidth * zoom <= viewWidth
                    || contentHeight * zoom <= viewHeight) {
                matrix.postScale(scaleFactor, scaleFactor,
                        viewWidth / 2, viewHeight / 2);
            } else {
                matrix.postScale(scaleFactor, scaleFactor,
                        detector.getFocusX(), detector.getFocusY());
            }
            clampToBounds();
            return true;
        }
    }

    public interface OnImageClickListener {
    }
}
