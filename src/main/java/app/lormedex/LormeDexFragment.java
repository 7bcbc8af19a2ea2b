/*
 * Fragment that inflates a static layout and sets the device-menu title on its host activity.
 */
package app.lormedex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.util2.DataPointSender;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R;

public class LormeDexFragment extends Fragment implements DataPointSender {

    @Override
    public void sendDataPoint(int event, String id, String name) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lormedex, container, false);
        ((DeviceActivity)getActivity()).setActionBarTitle(getString(R.string.devmenu_lormedex));
        return view;
    }
}
