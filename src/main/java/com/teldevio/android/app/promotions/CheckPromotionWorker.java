package com.teldevio.android.app.promotions;

import android.content.Context;
import android.content.Intent;

import promotion.PromotionStatus;

/**
 * Fetches the current promotion on a background thread, then tells the device list through the
 * ACTION_PROMOTION_UPDATE broadcast that DeviceMenu listens for.
 */
public class CheckPromotionWorker {

    public static final String ACTION_PROMOTION_UPDATE = "com.teldevio.android.app.promotions.ACTION_PROMOTION_UPDATE";

    public static void enqueue(Context context) {
        // Only the application context is captured by the thread, so the calling activity is not
        // held while the fetch runs.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            new PromotionStatus(appContext).fetchPromotion();
            Intent intent = new Intent(ACTION_PROMOTION_UPDATE);
            // With the package set, only receivers in this app get the broadcast.
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        }, "CheckPromotionWorker").start();
    }
}
