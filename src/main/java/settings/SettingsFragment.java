package settings;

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

/**
 * The drawer's Settings page: a toolbar over a container that shows the settings list; the pages
 * opened from the list replace it in that container on the back stack.
 */
public class SettingsFragment extends BaseDeviceFragment {

    @Override
    public String getTitle() {
        // The same string as the toolbar title.
        return getString(R.string.devmenu_settings);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.debug("Fragment_Settings","onCreateView (savedInstanceState == null)"+(savedInstanceState==null));
        View view=inflater.inflate(R.layout.fragment_settings,container,false);

        Toolbar toolbar=view.findViewById(R.id.toolbar);
        ((DeviceActivity) getActivity()).setupActionBar(toolbar,getString(R.string.devmenu_settings));

        // The list is added only on first creation; after restoration the fragment manager
        // already holds it.
        if (savedInstanceState==null) {
            SettingsListFragment fragment=new SettingsListFragment();

            // Added through the parent manager, not the child one, so it does not go away with
            // this fragment. onDetach removes it by tag.
            FragmentTransaction transaction=getParentFragmentManager().beginTransaction();
            // onDetach looks the list up by this tag, so both must match.
            transaction.replace(R.id.fragment_container, fragment, "Fragment_Settings");
            transaction.commit();
        }

        return view;
    }

    /**
     * Removes the list added in onCreateView so it does not linger after this page goes away;
     * failures are only printed.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // getParentFragmentManager throws IllegalStateException once the fragment has no
            // manager; the catch covers that.
            Fragment fragment = getParentFragmentManager().findFragmentByTag("Fragment_Settings");
            if (fragment != null) {
                getParentFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
