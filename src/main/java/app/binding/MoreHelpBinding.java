/*
 * Wraps an already found view as a LinearLayout with no child lookups. bind is the only way to
 * create one, and getRoot returns the same view.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * Binding of the more-help view included in the Wi-Fi failed screen.
 */
public final class MoreHelpBinding {
  @NonNull
  private final LinearLayout rootView;

  private MoreHelpBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MoreHelpBinding bind(@NonNull View rootView) {
    // Null is rejected with the parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new MoreHelpBinding((LinearLayout) rootView);
  }
}
