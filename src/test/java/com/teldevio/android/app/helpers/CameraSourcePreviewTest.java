package com.teldevio.android.app.helpers;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import com.wundasmart.app.R;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QR step's preview without a camera: its layout, and no camera to start. */
@RunWith(RobolectricTestRunner.class)
public class CameraSourcePreviewTest {
    @Test
    public void overlayCoversThePreviewAndNoCameraMeansNothingStarts() throws Exception {
        View root = LayoutInflater.from(AppHost.app()).inflate(R.layout.fragment_wizard_hub_scanqrcode, null);
        CameraSourcePreview preview = root.findViewById(R.id.preview);
        // Every child, the overlay included, must get the full 600 × 800 so it lies exactly over
        // the preview.
        preview.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 600, 800);
        for (int i = 0; i < preview.getChildCount(); i++) {
            assertEquals(600, preview.getChildAt(i).getWidth());
            assertEquals(800, preview.getChildAt(i).getHeight());
        }
        // With a null camera source, start and stop must return without throwing.
        preview.start(null, root.findViewById(R.id.overlay));
        preview.stop();
    }
}
