/*
 * Holds one active alarm of a register as its bit mask, an icon level and a label, with the level
 * choosing one of six drawable icons.
 */
package com.teldevio.android.app.api;

import com.wundasmart.app.R;

public class AlarmLevel {

    private static int[] iconResIds = new int[] {
        R.drawable.img_alarm_level_0,
        R.drawable.img_alarm_level_1,
        R.drawable.img_alarm_level_2,
        R.drawable.img_alarm_level_3,
        R.drawable.img_alarm_level_4,
        R.drawable.img_alarm_level_5,
    };

    protected int mask;
    protected int level;
    protected String text;

    public AlarmLevel(int mask, int level, String text) {
        this.mask = mask;
        this.level = level;
        this.text = text;
    }

    /**
     * Level must be 0 to 5, the index range of iconResIds, or the array access throws.
     */
    public int getIconRes() {
        return iconResIds[level];
    }

    public String getText() {
        return text;
    }
}
