/*
 * Passes the six arguments stored in a FirmwareCallback unchanged to updateFirmware on the
 * fragment's current api; any exception goes back to DialogUtils.runWithProgress.
 */
package app.devicecontrol;

import app.dialog.DialogUtils;

class FirmwareTask extends DialogUtils.TaskCallback {
    FirmwareTask(FirmwareCallback callback) {
        this.callback = callback;
    }

    final FirmwareCallback callback;

    @Override
    public void execute() throws Exception {
        RfDevicesFragment.getApi(callback.fragment).updateFirmware(callback.model, callback.version, callback.slotId, callback.target, callback.recovery, callback.mode);
    }
}
