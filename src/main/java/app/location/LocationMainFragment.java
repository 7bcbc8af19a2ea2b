/*
 * Host screen for the location section. It sets up the toolbar title on the hosting DeviceActivity
 * and, on a fresh start, places a LocationFragment into the container under the tag
 * Fragment_LocationMain. That fragment is added through the parent fragment manager rather than as
 * a child, so onDetach removes it explicitly; the other lifecycle methods only log.
 */
package app.location;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.teldevio.android.app.DeviceActivity;
import com.wundasmart.app.R;

import app.util2.Logger;

import app.ui.device.BaseDeviceFragment;

public class LocationMainFragment extends BaseDeviceFragment {

    @Override
    public String getTitle() {
        return getString(R.string.devmenu_location);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.debug("Fragment_LocationMain","onAttach");
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.debug("Fragment_LocationMain","onCreateView (savedInstanceState == null)"+(savedInstanceState==null));
        View view=inflater.inflate(R.layout.fragment_settings,container,false);

        // The cast requires the host activity to be a DeviceActivity; any other host throws
        // ClassCastException.
        Toolbar toolbar=view.findViewById(R.id.toolbar);
        ((DeviceActivity) getActivity()).setupActionBar(toolbar,getString(R.string.devmenu_location));



        // Skipped when restoring, since the fragment manager restores the existing
        // LocationFragment itself.
        if (savedInstanceState==null) {
            LocationFragment fragment=new LocationFragment();


            FragmentTransaction transaction=getParentFragmentManager().beginTransaction();
            // replace removes whatever the container held before, so only one LocationFragment
            // sits there.
            transaction.replace(R.id.fragment_container, fragment, "Fragment_LocationMain");
            transaction.commit();

        }


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger.debug("Fragment_LocationMain","onDetach");
        // Committing after state is saved can throw; the catch prints the stack trace so this
        // cleanup never makes detaching fail.
        try {
            Fragment fragment = getParentFragmentManager().findFragmentByTag("Fragment_LocationMain");
            if (fragment != null) {
                getParentFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.debug("Fragment_LocationMain","onPause");
    }


    @Override
    public void onResume() {
        super.onResume();

        Logger.debug("Fragment_LocationMain","onResume");
    }
}
