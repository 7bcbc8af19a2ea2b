/*
 * Base for the device-screen fragments. runWithProgress shows a "please wait" dialog and runs a
 * blocking API task on a new thread. runTask closes that dialog whether the task returns or
 * throws, and sends any Exception to handleError, which shows it as a dialog on the UI thread.
 * onResume sets the host DeviceActivity's action bar title from the subclass's getTitle().
 * showFragment swaps another fragment into the container with slide animations and a back-stack
 * entry.
 */
package app.ui.device;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.DialogUtils2;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.api.ApiException;
import com.wundasmart.app.R;

public abstract class BaseDeviceFragment extends Fragment {

    /**
     * Work handed to runWithProgress. It runs off the UI thread, so it may block on network calls
     * and report failure by throwing ApiException.
     */
    protected interface ApiTask {
        void run() throws ApiException;
    }


    private void showError(Exception e, Activity activity) {
        String msg = e.getLocalizedMessage();
        // An ApiException supplies its own localized text. Any other exception falls back to
        // getLocalizedMessage, which can be null.
        if (e instanceof ApiException) {
            msg = ((ApiException) e).localize(activity);
        }

        DialogUtils2.showYesNoDialogFull(getActivity(),
                getString(R.string.app_name),
                msg,
                "",
                getString(R.string.ok),
                null
        );
    }

    /**
     * Runs on the worker thread from runWithProgress. The dialog is dismissed in both branches, so
     * it closes on success and on any Exception.
     */
    private void runTask(ApiTask task, AlertDialog dialog) {
        try {
            task.run();
            dialog.dismiss();
        } catch (Exception e) {
            dialog.dismiss();
            e.printStackTrace();
            handleError(e);
        }
    }

    @Override
    public void onResume() {
        // The cast assumes the host is a DeviceActivity. Any other host throws ClassCastException
        // here.
        super.onResume();
        ((DeviceActivity)getActivity()).setActionBarTitle(R.drawable.ic_chevron_left_white_36dp, getTitle());
    }

    protected void showFragment(Fragment fragment) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();

        ft.setCustomAnimations(
                R.anim.slide_in_left,
                R.anim.slide_out_right,
                R.anim.slide_in_right,
                R.anim.slide_out_left
        );

        ft.replace(R.id.fragment_container, fragment);

        ft.addToBackStack("List");
        ft.commit();
    }

    void handleError(Exception e) {
        Activity activity = getActivity();
        // A detached fragment has no activity to post to, so the error is dropped.
        if (activity != null) {
            activity.runOnUiThread(
                    () -> showError(e, activity)
            );
        }
    }

    protected void runWithProgress(ApiTask task) {
        AlertDialog dialog = DialogUtils2.createTextDialog(getActivity(), getString(R.string.app_name), getString(R.string.PleaseWait));
        dialog.show();

        new Thread(
            () -> runTask(task, dialog)
        ).start();
    }

    public abstract String getTitle();
}
