/*
 * Yes/no callback for the remove-phone dialog: a positive answer starts a DeleteTask under a
 * progress dialog for the held fragment and item, and a negative answer does nothing.
 */
package app.location;

import app.dialog.DialogUtils2;

class DeleteConfirmListener implements DialogUtils2.YesNoCallback {
    final GeofenceUserListFragment fragment;
    final GeofenceUserListFragment.LocationItem item;

    DeleteConfirmListener(GeofenceUserListFragment fragment, GeofenceUserListFragment.LocationItem item) {
        this.fragment=fragment;
        this.item=item;
    }

    @Override
    public void onPositive() {
        DialogUtils2.showProgressDialog(fragment.getActivity(), new DeleteTask(this));

    }

    @Override
    public void onNegative() {

    }
}
