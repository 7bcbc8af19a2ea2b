/*
 * Binds the fragment_rfslot_list layout: a nested ToolbarBinding built from the child with id
 * intb, then a ListView, a LinearLayout, a ProgressBar and a TextView, all required. Lookups run
 * in that order and throw on the first absent view, and the root must be a CoordinatorLayout. The
 * inflate overloads create the layout and hand its root to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.viewbinding.ViewBindings;
import com.wundasmart.app.R;

public final class RfSlotListBinding {
    public final ListView deviceList;
    public final ProgressBar progressBar;
    public final LinearLayout updateStatusLayout;
    public final TextView updateStatusText;
    private final CoordinatorLayout rootView;
    /**
     * Binding for the toolbar view with id intb; never null in a built instance.
     */
    public final ToolbarBinding toolbar;

    private RfSlotListBinding(CoordinatorLayout rootView, ToolbarBinding toolbarBinding, ListView deviceList, LinearLayout updateStatusLayout, ProgressBar progressBar, TextView updateStatusText) {
        this.rootView = rootView;
        this.toolbar = toolbarBinding;
        this.deviceList = deviceList;
        this.updateStatusLayout = updateStatusLayout;
        this.progressBar = progressBar;
        this.updateStatusText = updateStatusText;
    }

    public static RfSlotListBinding bind(View rootView) {
        // Tracks the id of the view being looked up, for the error message
        int missingId = R.id.intb;
        // The intb view is fetched as a plain View because ToolbarBinding.bind casts and checks it
        // itself.
        View toolbarView = ViewBindings.findChildViewById(rootView, R.id.intb);
        if (toolbarView != null) {
            // Throws from inside ToolbarBinding if intb has no toolbar child, naming that inner id
            // instead of missingId; it throws ClassCastException if intb is not an AppBarLayout.
            ToolbarBinding toolbarBinding = ToolbarBinding.bind(toolbarView);
            missingId = R.id.ll_rfdeviceslist;
            ListView deviceList = (ListView) ViewBindings.findChildViewById(rootView, R.id.ll_rfdeviceslist);
            if (deviceList != null) {
                missingId = R.id.ll_update_status;
                LinearLayout updateStatusLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.ll_update_status);
                if (updateStatusLayout != null) {
                    missingId = R.id.progressBar;
                    ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, R.id.progressBar);
                    if (progressBar != null) {
                        missingId = R.id.txt_update_status;
                        TextView updateStatusText = (TextView) ViewBindings.findChildViewById(rootView, R.id.txt_update_status);
                        if (updateStatusText != null) {
                            // A root of any type other than CoordinatorLayout throws
                            // ClassCastException here.
                            return new RfSlotListBinding((CoordinatorLayout) rootView, toolbarBinding, deviceList, updateStatusLayout, progressBar, updateStatusText);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }

    public static RfSlotListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static RfSlotListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added below only on request, so bind always gets the layout
        // root; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_rfslot_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }
}
