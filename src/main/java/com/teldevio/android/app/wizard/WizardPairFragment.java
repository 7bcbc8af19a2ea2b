/*
 * Runs device pairing for one wizard step. The action button starts a background PairTask or
 * cancels the one already running. The task picks a VID for the device slot type and asks the API
 * to start binding. It then polls the binding status once a second, publishing the remaining
 * seconds to the progress text. On success it syncs values, reloads the cache and stores the VID
 * in the shared extras before moving on; on an API error it shows a message and resets the button.
 * onDestroyView detaches the task's activity so that late UI callbacks return early.
 */
package com.teldevio.android.app.wizard;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dialog.DialogUtils2;
import app.util2.Logger;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.wundasmart.app.R;

public class WizardPairFragment extends WizardFragment {

    /**
     * These arguments are only displayed; the slot type, room id and action that drive pairing
     * come from the shared extras.
     */
    public static WizardPairFragment newInstance(int img, String txt) {
        WizardPairFragment fragment = new WizardPairFragment();
        Bundle args = new Bundle();
        args.putString("ARG_TEXT", txt);
        args.putInt("ARG_IMG", img);
        fragment.setArguments(args);
        return fragment;
    }

    private PairTask pairTask;
    private Button actionButton;
    private TextView progressText;
    private ProgressBar progressBar;

    @Override
    public String getFragmentType() {
        return "FragmentWizardPair";
    }

    /**
     * Puts the VID into the shared extras under ARG_VID before advancing, so later steps can read
     * it.
     */
    private void setVidAndAdvance(int vid) {
        getExtras().putInt("ARG_VID", vid);
        goNext();
    }

    private void togglePairing() {
        // An AsyncTask can execute only once, so a new PairTask is built when none exists or the
        // last one finished; otherwise the press cancels. The room id defaults to -1 when it is
        // absent.
        if (pairTask == null || pairTask.getStatus() == AsyncTask.Status.FINISHED) {
            pairTask = new PairTask(getExtras().getString("ARG_DEVICE_SLOT_TYPE"), getExtras().getInt("ARG_ROOM_ID", -1));
            pairTask.attach(getActivity());
            pairTask.execute();
        } else {
            // This only raises a flag; the polling loop notices it after its next one-second sleep
            // and status request.
            pairTask.cancel();
        }
    }

    private void onActionClicked(View v) {
        togglePairing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wizard_pair, container, false);

        actionButton = view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener((v) -> onActionClicked(v));

        progressText = view.findViewById(R.id.tv_Progress);
        progressBar = view.findViewById(R.id.pb_Progress);
        // Hidden until onPreExecute shows it when a pairing attempt starts.
        progressBar.setVisibility(View.INVISIBLE);

        ((TextView) view.findViewById(R.id.tv_InfoText)).setText(getArguments().getString("ARG_TEXT"));
        ((ImageView) view.findViewById(R.id.img_DeviceImage)).setImageResource(getArguments().getInt("ARG_IMG"));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaching first makes onPairingResult and onRemainingUpdate return before touching views
        // that belong to the destroyed layout; cancel then ends the polling loop.
        super.onDestroyView();
        if (pairTask != null) {
            pairTask.detach();
            pairTask.cancel();
        }
    }

    /**
     * runPairing runs on the background thread, while onPreExecute, onProgressUpdate and
     * onPostExecute run on the UI thread; progress values are remaining seconds.
     */
    private class PairTask extends AsyncTask<Void, Integer, PairTask.PairResult> {

        private Activity activity;
        /**
         * Set by cancel(), cleared in onPreExecute, and read by the polling loop in runPairing.
         */
        private boolean cancelled = false;
        private String deviceSlotType;
        private int roomId;

        public PairTask(String deviceSlotType, int roomId) {
            this.deviceSlotType = deviceSlotType;
            this.roomId = roomId;
        }

        // first VID in the range that is not used by a device, or -1
        private int findFreeVid(int vidStart, int count) {
            // Checks vidStart through vidStart+count-1 in order with one findDevice call each; for
            // example, start 10 and count 3 checks 10, 11 and 12 and returns the first whose
            // device is not enabled.
            for (int vid = vidStart; vid < (vidStart + count); vid++) {
                if (!getApiClient().findDevice(vid).isEnabled()) {
                    return vid;
                }
            }
            return -1;
        }

        /**
         * A sensor takes roomId+1 (room 0 gives VID 1), a bero.pk.hw takes the fixed external
         * sensor VID, and the other known types search their ranges. An unknown type, or a range
         * with no free VID, gives -1.
         */
        private int generateVid(String type, int roomId) {
            if (type.equals("bero.sensor")) {
                return roomId + 1;
            } else if (type.equals("bero.th")) {
                return findFreeVid(getApiClient().getHeadStartVid(), getApiClient().getHeadsSize());
            } else if (type.equals("bero.pk.ch")) {
                return findFreeVid(getApiClient().getRelayStartVid(), getApiClient().getRelaysSize());
            } else if (type.equals("bero.pk.hw")) {
                return getApiClient().getExtSensorVid();
            } else if (type.equals("bero.hb")) {
                return findFreeVid(getApiClient().getWirecentreStartVid(), getApiClient().getWirecentresSize());
            }
            return -1;
        }

        public void cancel() {
            cancelled = true;
        }

        public void attach(Activity activity) {
            this.activity = activity;
        }

        public void detach() {
            activity = null;
        }

        class PairResult {
            public boolean success = false;
            public int vid;
            public ApiException error;
        }

        protected PairResult runPairing(Void... nothing) {
            PairResult er = new PairResult();
            try {
                // Unless the action is REPLACE a fresh VID is generated; REPLACE reuses
                // ARG_DEVICE_FORCE_VID from the extras, defaulting to -1.
                if ((getAction2() == null) || !getAction2().equals("REPLACE")) {
                    er.vid = generateVid(deviceSlotType, roomId);
                    // The room id is written only for VIDs in the head range [headStart,
                    // headStart+maxDevices); with headStart 20 and maxDevices 8 that covers 20 to
                    // 27.
                    if ((er.vid >= getApiClient().getHeadStartVid()) && (er.vid < getApiClient().getHeadStartVid() + MyApp.getApiConfig().getMaxDevices())) {
                        getApiClient().setRegisterValue(er.vid, "room_id", "" + roomId);
                    }
                    Logger.debug("FragmentWizardPair", "VID wygenerowany na podstawie typu[" + deviceSlotType + "] oraz roomid[" + roomId + "]: " + er.vid);
                } else {
                    er.vid = getExtras().getInt("ARG_DEVICE_FORCE_VID", -1);
                    Logger.debug("FragmentWizardPair", "Podmiana urządzenia, VID podany w argumencie: " + er.vid);
                }
                // Stored before binding starts, so this VID stays in the extras even if pairing
                // later fails or is cancelled; WizardPairSuccessFragment reads this key.
                getExtras().putInt("ARG_DEVICE_VID", er.vid);
                // The 60 given here matches the 60 seconds first published as the remaining time.
                getApiClient().checkBindingStatus(er.vid, 60, roomId);
                publishProgress(60);
                // poll the binding status once a second until it is no longer waiting
                for (; ; ) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The status is fetched before the cancel check, so a cancel still costs one
                    // status request, and its time updates the countdown.
                    DeviceApi.BindResult res = getApiClient().getBindingStatus(activity);
                    publishProgress(res.getTime());
                    // A cancel takes priority over any status in the same pass: binding is
                    // aborted, 0 is shown, and the result keeps success false with no error, so no
                    // dialog appears.
                    if (cancelled) {
                        getApiClient().abortBinding();
                        publishProgress(0);
                        break;
                    }
                    if (res.status == DeviceApi.BindResult.BindStatus.Wait) {
                        continue;
                    }
                    // Only Success marks the result successful; any other non-Wait status becomes
                    // an ApiException carrying the server message.
                    if (res.status == DeviceApi.BindResult.BindStatus.Success) {
                        getApiClient().syncValues(true);
                        getApiClient().getCacheStore().load(activity);
                        er.success = true;
                    } else {
                        er.error = new ApiException(res.message);
                    }
                    break;
                }
            } catch (ApiException e) {
                e.printStackTrace();
                er.error = e;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return er;
        }

        @Override
        protected PairResult doInBackground(Void... nothing) {
            return runPairing(nothing);
        }

        protected void onPairingResult(PairResult res) {
            // Null after detach, meaning the fragment's views are gone.
            if (activity == null) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            if (res.success) {
                progressText.setText(R.string.done);
                setVidAndAdvance(res.vid);
            } else {
                if (res.error != null) {
                    if (activity != null) {
                        DialogUtils2.showAppMessage(activity, res.error.localize(activity));
                    }
                }
                // Resets the controls so the user can start a new attempt.
                progressText.setText("");
                actionButton.setText(R.string.start_pairing);
                actionButton.setEnabled(true);
            }
        }

        protected void onRemainingUpdate(Integer... sec) {
            if (activity == null) {
                return;
            }
            progressText.setText(getString(R.string.remaining_time, sec[0]));
        }

        @Override
        protected void onPostExecute(PairResult res) {
            onPairingResult(res);
        }

        @Override
        protected void onPreExecute() {
            // Shows 60 seconds remaining until the first poll reports the real time.
            cancelled = false;
            actionButton.setText(R.string.cancel);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setText(getString(R.string.remaining_time, 60));
        }

        @Override
        protected void onProgressUpdate(Integer... data) {
            onRemainingUpdate(data);
        }

    }

}
