/*
 * Scans QR codes with the camera for a hub pairing link and moves the wizard to the PAIR screen
 * when one is found. onCreateView builds a barcode detector whose MultiProcessor creates one
 * tracker and one outline graphic per detected code, picks a camera and requests the camera
 * permission. onResume then builds the camera source and starts the preview, and onPause stops it.
 * Each tracker update draws the code's outline and passes the barcode to validateBarcode, which
 * posts accepted links to the UI thread. The pairUriReceived flag, cleared on each resume, lets
 * only the first accepted link store the serial and id extras and navigate.
 */
package elvolio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import com.teldevio.android.app.helpers.CameraSourcePreview;
import com.teldevio.android.app.helpers.GraphicOverlay;
import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

import app.util2.Logger;

import java.io.IOException;

public class QrScanFragment extends WizardFragment implements AdapterView.OnItemClickListener {

    private static String TAG = "FragmentWizardFindDevice";
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private CameraSourcePreview previewView;
    private GraphicOverlay overlay;

    /**
     * Set in onCreateView and used by onResume when building the camera source; -1 means no
     * matching camera was found.
     */
    private int cameraFacing = -1;
    /**
     * Guards against navigating twice, since the same code is reported on every frame while it
     * stays in view.
     */
    private boolean pairUriReceived;

    /**
     * Returns the facing of the first camera, in index order, that is back- or front-facing. It
     * does not prefer the back camera when a front one has a lower index. Returns -1 when no
     * camera matches or there are none.
     */
    private int findCameraFacing() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return Camera.CameraInfo.CAMERA_FACING_BACK;
            else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        return -1;
    }

    /**
     * Called by the MultiProcessor once for each newly detected barcode, so every code in view
     * gets its own graphic and tracker, all sharing the one overlay.
     */
    class BarcodeTrackerFactory implements MultiProcessor.Factory {
        private GraphicOverlay overlay;

        BarcodeTrackerFactory(GraphicOverlay barcodeGraphicOverlay) {
            overlay = barcodeGraphicOverlay;
        }

        @Override
        public Tracker create(Object barcode) {
            return createTracker((Barcode) barcode);
        }

        public Tracker createTracker(Barcode barcode) {
            BarcodeGraphic graphic = new BarcodeGraphic(overlay);
            return new BarcodeTracker(overlay, graphic);
        }
    }

    /**
     * Keeps one barcode's graphic on the overlay while the code is detected, and takes it off when
     * the code goes missing or tracking ends.
     */
    class BarcodeTracker extends Tracker {
        private GraphicOverlay overlay;
        private TrackedGraphic graphic;

        BarcodeTracker(GraphicOverlay overlay, TrackedGraphic graphic) {
            this.overlay = overlay;
            this.graphic = graphic;
        }

        @Override
        public void onDone() {
            overlay.remove(graphic);
        }

        @Override
        public void onMissing(Detector.Detections detections) {
            overlay.remove(graphic);
        }

        @Override
        public void onNewItem(int id, Object associatedObject) {
            // Only records the id; the graphic is added to the overlay on the first update.
            graphic.setId(id);
        }

        @Override
        public void onUpdate(Detector.Detections detections, Object item) {
            // add is called on every update, which puts back a graphic that onMissing removed once
            // the code is seen again.
            overlay.add(graphic);
            graphic.updateItem(item);
            // Every update is validated, not just the first, so a matching code keeps posting;
            // onPairUriReceived drops the repeats.
            QrScanFragment.dispatchBarcode(QrScanFragment.this, (Barcode) item);
        }
    }

    private void onSkipClicked(View v) {
        goNext();
    }

    /**
     * Runs on the UI thread. validateBarcode has checked that both query parameters occur exactly
     * once, so get(0) is their only value.
     */
    private void onPairUriReceived(Uri pairUri) {
        if (pairUriReceived)
            return;
        pairUriReceived = true;
        getExtras().putString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_SN", pairUri.getQueryParameters("sn").get(0));
        getExtras().putString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_UTID", pairUri.getQueryParameters("uid").get(0));
        // Jumps to the wizard screen named PAIR rather than the next one in order, with the serial
        // and id carried in the extras.
        goToScreen("PAIR");
    }

    // accepts only https pairing links to the configured host and path with exactly one sn and uid
    private void validateBarcode(Barcode barcode) {
        String pairSchema = "https";
        String pairHost = getString(R.string.server_pair_host);
        String pairPath = getString(R.string.server_pair_path);

        try {
            // A raw value without a scheme, host or path makes the matching getter return null.
            // The resulting exception is swallowed below, so unrelated codes are ignored silently
            // and scanning continues.
            Uri pairUri = Uri.parse(barcode.rawValue);

            if (!pairUri.getScheme().equals(pairSchema)) {
                Logger.debug(TAG, "Schema: " + pairUri.getScheme());
                return;
            }

            if (!pairUri.getHost().equals(pairHost)) {
                Logger.debug(TAG, "Host: " + pairUri.getHost());
                return;
            }

            if (!pairUri.getPath().equals(pairPath)) {
                Logger.debug(TAG, "Path: " + pairUri.getPath());
                return;
            }

            // A link with two sn values, or none, is rejected here.
            if (pairUri.getQueryParameters("sn").size() != 1) {
                Logger.debug(TAG, "Param sn");
                return;
            }

            if (pairUri.getQueryParameters("uid").size() != 1) {
                Logger.debug(TAG, "Param uid");
                return;
            }

            // Validation runs on the detector's callback thread, so navigation and the extras are
            // touched only on the UI thread.
            getActivity().runOnUiThread(() -> onPairUriReceived(pairUri));

        } catch (Exception ignored) {

        }
    }

    private static void dispatchBarcode(QrScanFragment scanFragment, Barcode barcode) {
        scanFragment.validateBarcode(barcode);
    }

    public static QrScanFragment newInstance() {
        return new QrScanFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_wizard_hub_scanqrcode, container, false);
        layout.findViewById(R.id.btn_skip).setOnClickListener(this::onSkipClicked);

        previewView = (CameraSourcePreview) layout.findViewById(R.id.preview);
        overlay = (GraphicOverlay) layout.findViewById(R.id.overlay);

        // The detector is built once per view with no format filter. Its processor is the tracker
        // factory above, so detections flow into BarcodeTracker.
        barcodeDetector = new BarcodeDetector.Builder(getActivity()).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(overlay);
        barcodeDetector.setProcessor(new MultiProcessor.Builder(barcodeFactory).build());

        // The facing is chosen before the permission check; without a matching camera only a toast
        // is shown and no permission is requested.
        cameraFacing = findCameraFacing();

        if (cameraFacing >= 0) {
            int rc = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

            // The runtime permission request applies only on Android M and later, where the camera
            // preview needs the grant.
            if (rc != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            }

        } else {
            Toast.makeText(getActivity(), R.string.camera_error, Toast.LENGTH_SHORT).show();
        }

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();

        // cameraSource is null when building or starting failed in onResume, so there is nothing
        // to stop.
        if (cameraSource != null)
            previewView.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so that, after returning from a later screen, a new scan can navigate again.
        pairUriReceived = false;

        try {
            // A new camera source is built on every resume, using the facing chosen in
            // onCreateView.
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setFacing(cameraFacing)
                    .setAutoFocusEnabled(true)
                    .build();
            previewView.start(cameraSource, overlay);

        } catch (IOException e) {
            // On a start failure the source is released and dropped, so onPause skips stopping the
            // preview.
            e.printStackTrace();
            cameraSource.release();
            cameraSource = null;
        }
    }

    abstract class TrackedGraphic extends GraphicOverlay.Graphic {
        private int id;
        TrackedGraphic(GraphicOverlay overlay) {
            super(overlay);
        }

        void setId(int id) {
            this.id = id;
        }

        abstract void updateItem(Object item);
    }

    class BarcodeGraphic extends TrackedGraphic {
        /**
         * Written by the tracker from the detector thread and read by draw, which is why it is
         * volatile and why draw copies it first.
         */
        private volatile Barcode barcode;
        private Paint boxPaint;
        private Paint textPaint;

        BarcodeGraphic(GraphicOverlay overlay) {
            super(overlay);
            boxPaint = new Paint();
            boxPaint.setColor(Color.GREEN);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4.0f);

            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(40.0f);
        }

        @Override
        void updateItem(Object item) {
            setBarcode((Barcode)item);
        }

        /**
         * Stores the barcode and calls postInvalidate2 so that draw runs again with it.
         */
        void setBarcode(Barcode barcode) {
            this.barcode = barcode;
            postInvalidate2();
        }

        @Override
        public void draw(Canvas canvas) {
            // The local copy keeps the null check and the drawing on the same barcode even if
            // setBarcode runs in between.
            Barcode barcode = this.barcode;
            if (barcode == null)
                return;

            // Each edge of the bounding box goes through translateX or translateY before the box
            // is stroked with the green paint.
            RectF rect = new RectF(barcode.getBoundingBox());
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);
            canvas.drawRect(rect, boxPaint);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

    }

    @Override
    public String getFragmentType() {
        return "FW_Hub_1_ScanQRCode";
    }
}
