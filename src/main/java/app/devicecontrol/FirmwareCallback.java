/*
 * Holds the update arguments from confirmUpdate while the confirm dialog is open. Yes runs a
 * FirmwareTask under a progress dialog, and that task reads the arguments back from this object;
 * No does nothing.
 */
package app.devicecontrol;

import app.dialog.DialogUtils;

class FirmwareCallback implements DialogUtils.YesNoListener {
    FirmwareCallback(RfDevicesFragment fragment, String model, String version, int slotId, String target, boolean recovery, int mode) {
        this.fragment = fragment;
        this.model = model;
        this.version = version;
        this.slotId = slotId;
        this.target = target;
        this.recovery = recovery;
        this.mode = mode;
    }

    final RfDevicesFragment fragment;
    final String model;
    final String version;
    final int slotId;
    final String target;
    final boolean recovery;
    final int mode;

    @Override
    public void onNo() {
    }

    @Override
    public void onYes() {
        DialogUtils.runWithProgress(fragment.getActivity(), "Sending calibration...", new FirmwareTask(this));
    }
}
