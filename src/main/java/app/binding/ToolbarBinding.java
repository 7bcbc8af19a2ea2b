/*
 * Binds the toolbar child of an AppBarLayout root, throwing NullPointerException with the id's
 * resource name when it is absent; the root is cast to AppBarLayout, so any other type throws
 * ClassCastException.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import androidx.viewbinding.ViewBindings;
import com.google.android.material.appbar.AppBarLayout;
import com.wundasmart.app.R;

public final class ToolbarBinding {
    private final AppBarLayout appBarLayout;
    public final Toolbar toolbar;

    private ToolbarBinding(AppBarLayout appBarLayout, Toolbar toolbar) {
        this.appBarLayout = appBarLayout;
        this.toolbar = toolbar;
    }

    public static ToolbarBinding bind(View rootView) {
        // Only descendants are searched, so the root itself cannot serve as the toolbar.
        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, R.id.toolbar);
        if (toolbar == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.toolbar)));
        }
        return new ToolbarBinding((AppBarLayout) rootView, toolbar);
    }
}
