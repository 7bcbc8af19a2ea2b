package efficiency;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.binding.FragmentStatisticsBinding;
import app.statistics.HeatingStatisticsFragment;
import app.statistics2.RoomStatisticsViewModel;
import app.statistics2.StatisticsViewModelFactory;
import app.ui.device.BaseDeviceFragment;
import app.util2.Logger;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.wundasmart.app.R;

import statistics.StatisticsUpdater;

/**
 * The drawer's Efficiency report page: it holds the statistics view model its children share
 * (HeatingStatisticsFragment, and StatisticsFragment opened from it), fetches the system's
 * statistics files into the local database and tells the children to redraw when that is done.
 */
public class EfficiencyReportFragment extends BaseDeviceFragment {
    private FragmentStatisticsBinding binding;
    private RoomStatisticsViewModel viewModel;

    /**
     * Runs on a worker thread: the download reads files from the hub. The children observe the
     * loading value and redraw on true.
     */
    private void downloadStatistics() {
        viewModel.getStatisticsData().updateStatistics();
        Logger.debug("Fragment_EfficiencyReport", "statistics updated");
        // The children observe with their views as owners; the result is handed on only while
        // this page is still there.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdded()) viewModel.getLoading().setValue(Boolean.TRUE);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is made here, before the children look it up in this fragment's store:
        // their own factory could not build it.
        StatisticsUpdater statisticsData = new StatisticsUpdater(requireContext(), MyApp.getApiConfig().getDeviceId());
        viewModel = new ViewModelProvider(this, new StatisticsViewModelFactory(statisticsData)).get(RoomStatisticsViewModel.class);

        // The children's back stack is popped by the activity's up button through the primary
        // navigation fragment.
        getParentFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit();

        new Thread(this::downloadStatistics).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentStatisticsBinding.inflate(inflater, container, false);

        Toolbar toolbar = binding.getRoot().findViewById(R.id.toolbar);
        ((DeviceActivity) getActivity()).setupActionBar(toolbar, getString(R.string.devmenu_efficiency_report));

        // The child is added only on first creation; after restoration the child fragment
        // manager already holds it.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new HeatingStatisticsFragment())
                    .commit();
        }

        return binding.getRoot();
    }

    @Override
    public String getTitle() {
        return getString(R.string.devmenu_efficiency_report);
    }
}
