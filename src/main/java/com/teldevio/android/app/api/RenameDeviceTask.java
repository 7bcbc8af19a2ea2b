/*
 * Background task that DeviceMenu.renameDevice runs under a progress dialog: it sends the new name
 * for the device's ID, then refreshes the activity's device list.
 */
package com.teldevio.android.app.api;

import app.dialog.DialogUtils2;

import app.device.DeviceItem;

import app.util2.StringUtils;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.MyApp;

class RenameDeviceTask extends DialogUtils2.BackgroundTask {
    final DeviceMenu deviceMenu;
    final DeviceItem device;
    final String newName;
    final DeviceListActivity activity;

    RenameDeviceTask (DeviceMenu deviceMenu1, DeviceItem deviceItem, String newName1, DeviceListActivity a) {
        deviceMenu = deviceMenu1;
        device = deviceItem;
        newName = newName1;
        activity = a;
    }

    @Override
    public void execute() throws ApiException {
        // If setDeviceParams throws ApiException, the list refresh is skipped.
        MyApp.getApiClient().setDeviceParams(device.id, newName, -1);
        activity.refreshDeviceList(false);
    }

}
