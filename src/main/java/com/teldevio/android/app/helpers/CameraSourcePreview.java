package com.teldevio.android.app.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import app.util2.Logger;

import java.io.IOException;

/**
 * Shows the preview of a vision CameraSource on a SurfaceView and lays its other children (the
 * GraphicOverlay) over it at the same size.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private SurfaceView surfaceView;
    /**
     * start() may come before the surface exists; the camera then starts in surfaceCreated.
     */
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // A null source stops the current one before it is dropped, and nothing starts afterwards.
        if (cameraSource == null) {
            stop();
        }

        // Both are replaced on every call, a null overlay included.
        this.overlay = overlay;
        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    /**
     * Stops the camera; the CameraSource itself stays usable and is released by its owner.
     */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            // Needs the surface; before surfaceCreated the holder has nothing to draw on.
            cameraSource.start(surfaceView.getHolder());

            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                // The preview size is given in the sensor's landscape orientation; in portrait the
                // overlay's image is turned, so width and height swap.
                int min = Math.min(size.getWidth(), size.getHeight());
                int max = Math.max(size.getWidth(), size.getHeight());
                // For example, a 1280x720 preview gives the overlay 720x1280 in portrait and
                // 1280x720 in landscape.
                if (isPortraitMode()) {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            // Cleared only after a successful start. If start throws, the request stays and the
            // next surfaceCreated tries again.
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (SecurityException se) {
                Logger.error(TAG, "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Logger.error(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The camera keeps running here; stopping it is left to stop().
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * Every child fills the view, so the overlay's coordinates match the preview's.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // Each child is measured exactly to this view's size before it is laid out, because
            // the children are not measured anywhere else here.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(0, 0, width, height);
        }
    }

    private boolean isPortraitMode() {
        int orientation = getContext().getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
