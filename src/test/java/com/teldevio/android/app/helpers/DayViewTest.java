package com.teldevio.android.app.helpers;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** DayView, the day bar of the schedule pages: each half hour in its level's colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayViewTest {

    @Test
    public void eachSlotIsDrawnInItsLevelsColourUpToTheLast() {
        int[] colours = {0xff101010, 0xff2040c0, 0xff20c040, 0xffc02020};
        // There are 48 half-hour slots: 12–15 (06:00–08:00) at level 2, 16–46 at level 1, and only
        // the last, 47, at level 3. A bar drawn short fails at that last slot.
        int[] day = new int[48];
        for (int i = 12; i < 16; i++) day[i] = 2;
        for (int i = 16; i < 47; i++) day[i] = 1;
        day[47] = 3;
        DayView view = new DayView(RuntimeEnvironment.getApplication(), null);
        view.setColors(colours);
        view.setData(day);
        view.setRoundBox(false);
        // Without the rounded box and the hour marks, the sampled row holds only slot colours.
        view.setDrawHours(false);
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 960, 120);
        Bitmap bitmap = Bitmap.createBitmap(960, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // the bar: the drawn span of a row through its middle
        int y = 90, left = 0, right = 959;
        while (bitmap.getPixel(left, y) == 0) left++;
        while (bitmap.getPixel(right, y) == 0) right--;
        // This is the slot width over the drawn span. A 960 px span gives 20 px, so slot 0 is
        // sampled at 10 and slot 47 at 950.
        float stride = (right + 1 - left) / 48f;
        for (int slot = 0; slot < 48; slot++)
            assertEquals("slot " + slot, colours[day[slot]], bitmap.getPixel(Math.round(left + (slot + 0.5f) * stride), y));
    }
}
