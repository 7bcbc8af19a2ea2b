/*
 * Binds the service screen layout to typed fields: eleven Button references and one WebView, all
 * under a LinearLayout root. inflate builds the view tree from R.layout.fragment_service and
 * passes the root to bind. bind looks up each child by ID in a fixed order and stops at the first
 * one that is not found. It then either builds an instance holding every view or throws, naming
 * that view's resource. The constructor is private, so instances come only from bind, and every
 * public field is set once and is never null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

import com.wundasmart.app.R;

public final class FragmentServiceBinding {
  /**
   * Top view of the inflated layout. bind casts its argument to LinearLayout only after all child
   * lookups succeed, so a root of another type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCd1Update;

  @NonNull
  public final Button btnEvent;

  @NonNull
  public final Button btnGenerateLocalPassword;

  @NonNull
  public final Button btnHardReset;

  @NonNull
  public final Button btnMemory;

  @NonNull
  public final Button btnNoiseFloor;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnSyncValues;

  @NonNull
  public final Button btnTaskList;

  @NonNull
  public final Button btnTwin;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final WebView webView;

  /**
   * Private, so only bind can create an instance, and only after every lookup has returned a view.
   * The arguments are stored as given.
   */
  private FragmentServiceBinding(@NonNull LinearLayout rootView, @NonNull Button btnCd1Update,
      @NonNull Button btnEvent, @NonNull Button btnGenerateLocalPassword,
      @NonNull Button btnHardReset, @NonNull Button btnMemory, @NonNull Button btnNoiseFloor,
      @NonNull Button btnReset, @NonNull Button btnSyncValues, @NonNull Button btnTaskList,
      @NonNull Button btnTwin, @NonNull Button btnUpdate, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnCd1Update = btnCd1Update;
    this.btnEvent = btnEvent;
    this.btnGenerateLocalPassword = btnGenerateLocalPassword;
    this.btnHardReset = btnHardReset;
    this.btnMemory = btnMemory;
    this.btnNoiseFloor = btnNoiseFloor;
    this.btnReset = btnReset;
    this.btnSyncValues = btnSyncValues;
    this.btnTaskList = btnTaskList;
    this.btnTwin = btnTwin;
    this.btnUpdate = btnUpdate;
    this.webView = webView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout_ attributes have no container to resolve
   * against, and the root is left unattached.
   */
  @NonNull
  public static FragmentServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root's layout params are resolved against it. Passing false
    // keeps the inflater from returning parent instead of the layout root. Attaching is left to
    // addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a child is missing, the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static FragmentServiceBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first missing view.
    int id;
    missingId: {
      // Each ID is stored in id before its lookup, so when a lookup returns null, the break leaves
      // id naming that view. For example, if btn_event is absent, id holds R.id.btn_event and the
      // later views are never searched.
      id = R.id.btn_cd1_update;
      Button btnCd1Update = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnCd1Update == null) {
        break missingId;
      }

      id = R.id.btn_event;
      Button btnEvent = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnEvent == null) {
        break missingId;
      }

      id = R.id.btn_generatelocalpassword;
      Button btnGenerateLocalPassword = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnGenerateLocalPassword == null) {
        break missingId;
      }

      id = R.id.btn_hardreset;
      Button btnHardReset = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnHardReset == null) {
        break missingId;
      }

      id = R.id.btn_memory;
      Button btnMemory = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnMemory == null) {
        break missingId;
      }

      id = R.id.btn_noisefloor;
      Button btnNoiseFloor = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnNoiseFloor == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      Button btnReset = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_syncvalues;
      Button btnSyncValues = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnSyncValues == null) {
        break missingId;
      }

      id = R.id.btn_tasklist;
      Button btnTaskList = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnTaskList == null) {
        break missingId;
      }

      id = R.id.btn_twin;
      Button btnTwin = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnTwin == null) {
        break missingId;
      }

      id = R.id.btn_update;
      Button btnUpdate = (Button) ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Reached only when all twelve lookups have found a view.
      return new FragmentServiceBinding((LinearLayout) rootView, btnCd1Update, btnEvent,
          btnGenerateLocalPassword, btnHardReset, btnMemory, btnNoiseFloor, btnReset, btnSyncValues,
          btnTaskList, btnTwin, btnUpdate, webView);
    }
    // getResourceName turns the numeric ID into package:type/name text, so for a missing btn_event
    // the message ends with id/btn_event.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
