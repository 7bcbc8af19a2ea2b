/*
 * Binds the fragment_wifi_failed layout to one Button, two TextViews and a nested MoreHelpBinding
 * for the included more_help view. inflate passes the inflated root to bind, which looks up each
 * ID in order. For more_help, bind finds the plain View and wraps it with MoreHelpBinding.bind
 * before continuing with the text views.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.wundasmart.app.R;

public final class FragmentWifiFailedBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnTryAgain;

  /**
   * A nested binding rather than a raw view; its getRoot gives the included LinearLayout.
   */
  @NonNull
  public final MoreHelpBinding moreHelp;

  @NonNull
  public final TextView txtErrorText;

  @NonNull
  public final TextView txtFailedText;

  private FragmentWifiFailedBinding(@NonNull LinearLayout rootView, @NonNull Button btnTryAgain,
      @NonNull MoreHelpBinding moreHelp, @NonNull TextView txtErrorText,
      @NonNull TextView txtFailedText) {
    this.rootView = rootView;
    this.btnTryAgain = btnTryAgain;
    this.moreHelp = moreHelp;
    this.txtErrorText = txtErrorText;
    this.txtFailedText = txtFailedText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWifiFailedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWifiFailedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_wifi_failed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWifiFailedBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_try_again;
      Button btnTryAgain = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnTryAgain == null) {
        break missingId;
      }

      id = R.id.more_help;
      // Looked up as a plain View and not cast here. The cast to LinearLayout happens inside
      // MoreHelpBinding.bind, which throws ClassCastException if the included root is another
      // type.
      View moreHelp = ViewBindings.findChildViewById(rootView, id);
      if (moreHelp == null) {
        break missingId;
      }
      // Built before the remaining lookups, so this wrapper is discarded if a later text view is
      // missing.
      MoreHelpBinding binding_moreHelp = MoreHelpBinding.bind(moreHelp);

      id = R.id.txt_error_text;
      TextView txtErrorText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtErrorText == null) {
        break missingId;
      }

      id = R.id.txt_failed_text;
      TextView txtFailedText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (txtFailedText == null) {
        break missingId;
      }

      return new FragmentWifiFailedBinding((LinearLayout) rootView, btnTryAgain, binding_moreHelp,
          txtErrorText, txtFailedText);
    }
    // Reports the first absent ID, for example txt_failed_text when the other three views exist.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
