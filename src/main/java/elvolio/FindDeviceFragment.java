/*
 * Lists hubs found on the local network during a setup wizard step and, when one is tapped,
 * fetches a hash from it to continue pairing. While the fragment is resumed, hubScanner searches
 * in the background and calls scanDevices. scanDevices copies the found devices and, on the UI
 * thread, filters and sorts them into DeviceListAdapter, then stops the busy spinner once the list
 * is non-empty. A tap starts HubInfoTask and a separate thread for the same device, and each one
 * stores the hub serial and hash in the wizard extras before navigating. The skip button advances
 * the wizard with no device chosen.
 */
package elvolio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util2.StringUtils;

import com.teldevio.android.app.api.DeviceFinder;
import com.teldevio.android.app.wizard.WizardFragment;

import java.util.ArrayList;
import java.util.Collections;

public class FindDeviceFragment extends WizardFragment implements AdapterView.OnItemClickListener {
    /**
     * Backs the device list: devices holds only hubs that pass the filter in setDevices and is
     * replaced wholesale on each scan.
     */
    class DeviceListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        protected ArrayList devices = new ArrayList();

        public DeviceListAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Despite its name, this compares only error state: a device with a null error sorts after
         * one with an error, so devices reporting an error come first. Two devices in the same
         * state compare equal, and since Collections.sort is stable they keep the order the
         * scanner reported.
         */
        private int compareByLabel(DeviceFinder.DeviceInfo device1, DeviceFinder.DeviceInfo device2) {
            if (device1.error == null && device2.error != null) {
                return 1;
            }
            if (device1.error != null && device2.error == null) {
                return -1;
            }
            return 0;
        }

        public void setDevices(ArrayList deviceList) {
            // Cleared first so each scan result replaces the previous list rather than adding to
            // it.
            devices.clear();
			
            for (Object device : deviceList) {
                DeviceFinder.DeviceInfo deviceInfo = (DeviceFinder.DeviceInfo) device;
                // Keeps only devices whose rfp flag is set and whose hardware version is exactly
                // "1.4" or "2.0"; a device reporting "1.5" is left out even with rfp set.
                if (deviceInfo.rfp
                        && (deviceInfo.hardwareVersion.equals("1.4") || deviceInfo.hardwareVersion.equals("2.0"))
                        ) {
                    devices.add(device);
                }
            }

            Collections.sort(devices, (Object myObject, Object t1) -> compareByLabel((DeviceFinder.DeviceInfo) myObject, (DeviceFinder.DeviceInfo) t1));
        }

        public int getCount() {
            return devices.size();
        }

        public Object getItem(int i) {
            return devices.get(i);
        }

        /**
         * The row position doubles as the id, so ids do not follow a device when a later scan
         * reorders the list.
         */
        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View convertView, ViewGroup parent) {
            View deviceView;
            // Reuses a recycled row when the list passes one; otherwise a new device_item row is
            // inflated.
            if (convertView == null) {
                deviceView = inflater.inflate(com.wundasmart.app.R.layout.device_item, null);
            } else {
                deviceView = convertView;
            }
            DeviceFinder.DeviceInfo device = (DeviceFinder.DeviceInfo) getItem(i);

            TextView deviceNameLabel = (TextView) deviceView.findViewById(com.wundasmart.app.R.id.DeviceName);
            deviceNameLabel.setText(device.name);

            TextView deviceAddress = (TextView) deviceView.findViewById(com.wundasmart.app.R.id.DeviceAddress);
            deviceAddress.setText(StringUtils.formatSerial(device.serialNumber));

            return deviceView;
        }
    }

    /**
     * Fetches the chosen hub's hash off the UI thread under a progress dialog: onPreExecute shows
     * the dialog, doInBackground calls fetchHubData, and onPostExecute hands the returned
     * exception, or null on success, to finishFetch.
     */
    private class HubInfoTask extends AsyncTask {
        private String hashValue;
        private ProgressDialog progressDialog;
        private String serial;

        public HubInfoTask(Activity activity) {
            this.progressDialog = new ProgressDialog(activity);
        }

        /**
         * Uses only the first device. The hash and serial are kept in fields so finishFetch can
         * read them later on the UI thread, and failures are returned rather than thrown so
         * onPostExecute receives them as its result.
         */
        protected Exception fetchHubData(DeviceFinder.DeviceInfo... deviceInfoArr) {
            Exception e;
            try {
                hashValue = deviceInfoArr[0].fetchRandomHash(getActivity(), "root", "root");
                serial = deviceInfoArr[0].serialNumber;
                return null;
            } catch (Exception e2) {
                e = e2;
                e.printStackTrace();
				
                return e;
            }
        }

        protected void finishFetch(Exception exc) {
            // Dismisses only if still showing, so a dialog that is already closed is left alone.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Null means fetchHubData succeeded: serial and hash go into the extras under the keys
            // PairHubFragment reads, then the wizard advances.
            if (exc == null) {
                getExtras().putString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_SN", serial);
                getExtras().putString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_HASH", hashValue);
                goNext();
			 return;
            }
            // On failure the message is shown only while the fragment is attached; the user stays
            // on this screen and can tap again.
            if (getActivity() != null) {
			    Toast.makeText(getActivity(), exc.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        protected Object doInBackground(Object[] devices) {
            return fetchHubData((DeviceFinder.DeviceInfo[]) devices);
        }

        protected void onPostExecute(Object error) {
            finishFetch((Exception) error);
        }

        protected void onPreExecute() {
            progressDialog.setMessage(getString(com.wundasmart.app.R.string.txt_please_wait));
            progressDialog.show();
        }
    }


    private Animation rotateAnimation;
	
    private ImageView busyRing;
	
    private DeviceFinder hubScanner = new DeviceFinder();
	
    private DeviceListAdapter deviceAdapter;

    /**
     * Writes the same extras keys as HubInfoTask.finishFetch, then opens the pair screen by its
     * FRAGID, where PairHubFragment reads them and pairs automatically.
     */
    private void goToPair(DeviceFinder.DeviceInfo deviceInfo, String hash) {
        getExtras().putString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_SN", deviceInfo.serialNumber);
        getExtras().putString("com.teldevio.android.app.wizard.hub.FragmentWizardFindDevice.ARG_HUB_HASH", hash);
        goToScreen(PairHubFragment.FRAGID);
    }

    /**
     * Runs on the thread started in onItemClick because fetchRandomHash blocks; navigation is
     * posted to the UI thread. If the activity is gone or the fetch fails, nothing happens beyond
     * a printed stack trace.
     */
    private void resolveHubHash(DeviceFinder.DeviceInfo deviceInfo) {
	
        try {
            final String hash = deviceInfo.fetchRandomHash(getActivity(), "root", "root");
			
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> goToPair(deviceInfo, hash));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    private void refreshDeviceList() {
        // The spinner stops once the list holds at least one device; with an empty result it keeps
        // turning.
        if (deviceAdapter.getCount() > 0) {
            rotateAnimation.cancel();
            busyRing.setVisibility(View.GONE);
        }

        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Called back by hubScanner. The device copy is taken on the calling thread and only the
     * adapter update is posted. If the fragment is detached, getActivity() returns null and the
     * resulting exception lands in the outer catch, so that update is dropped.
     */
    private void scanDevices() {
        try {
            ArrayList devices = hubScanner.getDevicesCopy();
            // The adapter list changes on the UI thread together with notifyDataSetChanged.
            getActivity().runOnUiThread( ()-> {
                try {
                    deviceAdapter.setDevices(devices);
                    refreshDeviceList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public static FindDeviceFragment newInstance() {
        FindDeviceFragment frag = new FindDeviceFragment();

        return frag;
    }

    /**
     * Skipping advances the wizard without storing a serial or hash.
     */
    private void onSkipClicked(final View v) {
	    goNext();
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(com.wundasmart.app.R.layout.fragment_wizard_hub_findlocal, container, false);

		View skipBtn = layout.findViewById(com.wundasmart.app.R.id.btn_skip);
		skipBtn.setOnClickListener( v-> onSkipClicked( v ) );
		
        // Started at the end of this method, so the busy ring spins while the first scan is
        // pending.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), com.wundasmart.app.R.anim.rotate);

        deviceAdapter = new DeviceListAdapter(getActivity());

        ListView deviceList = (ListView) layout.findViewById(com.wundasmart.app.R.id.lv_device_list);
        deviceList.setAdapter(deviceAdapter); // use the device list adapter to populate this list.
        deviceList.setOnItemClickListener(this);
        deviceList.setDividerHeight(0);

        busyRing = (ImageView) layout.findViewById(com.wundasmart.app.R.id.iv_ringbusy);
        busyRing.setAnimation(rotateAnimation);
        rotateAnimation.startNow(); //start the rotation

        return layout;
    }

	@Override
    public void onPause() {
        super.onPause();
		
		// Stops the search so scanDevices is not called back while the fragment is paused.
		hubScanner.stopBackgroundSearch();
        rotateAnimation.cancel();
    }

	@Override
    public void onResume() {
        super.onResume();
		
        // The search restarts on every resume and delivers each result through scanDevices.
        hubScanner.startBackgroundSearch2(Integer.MAX_VALUE, () -> this.scanDevices());
    }

    
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // Position i indexes the adapter's current filtered and sorted list.
        DeviceFinder.DeviceInfo device = (DeviceFinder.DeviceInfo) deviceAdapter.getItem(i);
		
        // Both paths fetch the hash for the same device: the task goes to the next step and the
        // thread goes to the pair screen, which is that step. Whichever finishes first moves on;
        // WizardFragment drops the other's navigation.
        new HubInfoTask(getActivity()).execute(new DeviceFinder.DeviceInfo[]{device});
        new Thread(() -> this.resolveHubHash(device)).start();
    }

}
