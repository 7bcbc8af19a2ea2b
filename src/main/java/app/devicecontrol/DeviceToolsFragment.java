/*
 * Service screen for a connected device. Most buttons send a request to the device and show the
 * reply in a web view; one asks the app's API client to generate a local password and only logs
 * the reply. Every request runs on its own new background thread, and results return through
 * displayText, which posts a WebView load to the activity's UI thread. The device handle comes
 * from the hosting DeviceActivity via getDevice, so the fragment must be attached to that activity
 * type whenever a request runs. onCreateView wires the buttons, and onStart loads the sync values
 * each time the fragment becomes visible.
 */
package app.devicecontrol;

import app.binding.FragmentServiceBinding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.device.ApiClient;
import app.util2.Logger;
import app.util2.StringUtils;

import com.teldevio.android.app.DeviceActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.wundasmart.app.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;

public final class DeviceToolsFragment extends Fragment {
  /**
   * MIME types passed to WebView.loadData; the one chosen decides whether a reply is rendered as
   * plain text, HTML or XML.
   */
  private final String plainMime = "text/plain";
  private final String htmlMime = "text/html";
  private final String xmlMime = "text/xml";
  /**
   * Set in onCreateView; displayText reads it on the UI thread.
   */
  private FragmentServiceBinding binding;

  /**
   * Callers run on worker threads, so the load is posted to the UI thread. If the fragment is
   * detached, getActivity returns null and the text is dropped without any error.
   */
  private final void displayText(final String txt, final String mime) {
    final DeviceToolsFragment fragment = this;
    FragmentActivity fragmentActivity = fragment.getActivity();
    if (fragmentActivity != null) {
        fragmentActivity.runOnUiThread(new Runnable() {
          public final void run() {
            FragmentServiceBinding fragmentServiceBinding = fragment.binding;
              fragmentServiceBinding.webView.loadData(txt, mime, "utf-8");
          }
        });
     }
  }

  private final void requestSyncValues() {
    // A placeholder is shown at once so the previous output does not stay on screen while the
    // request is in flight.
    this.displayText("...", this.plainMime);
    final DeviceToolsFragment fragment = this;
      (new Thread(new Runnable() {
        public final void run() {
            try {
                DeviceApi deviceApi = fragment.getDevice();
              String txt = deviceApi.fetchText("syncvalues.cgi");
              // Escaping the reply and turning newlines into <br/> keeps its line breaks when
              // rendered as HTML; for example "a<b\nc" becomes "a&lt;b<br/>c".
              txt = TextUtils.htmlEncode(txt).replace("\n", "<br/>");
              fragment.displayText(txt, fragment.htmlMime);
            } catch (ApiException e) {
                FragmentActivity activity = fragment.getActivity();
              // A failed request becomes a localized message, shown as plain text in the same web
              // view.
              String txt = e.localize(activity);
              fragment.displayText(txt, fragment.plainMime);
            }
          }
        })).start();
  }

  /**
   * Uses the shared API client from MyApp rather than the device connection, and does nothing when
   * that client is null. The reply only goes to the debug log, and any exception is printed and
   * ignored, so the screen shows no result.
   */
  private final void generateLocalPassword() {
    final ApiClient api = MyApp.getApiClient();
    final DeviceToolsFragment fragment = this;
    if (api != null) {
        ((new Thread(new Runnable() {
          public final void run() {
            try {
              // getDevice is evaluated on the worker thread, so the fragment must still be
              // attached to a DeviceActivity when the thread runs.
              InputStream stream = api.openStream(ApiClient.baseUrl + "generate_local_password=&id=" + fragment.getDevice().getDeviceId());
              String response = new String(StringUtils.readBytes(stream), StandardCharsets.UTF_8);
              Logger.debug("SSSS", response);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }))).start();
     }
  }

  /**
   * Fetches query from the device as XML and shows the serialized document with the XML MIME type;
   * an ApiException is shown as a localized plain-text message instead.
   */
  private final void runQuery(final String query) {
    final DeviceToolsFragment fragment = this;
      (new Thread(new Runnable() {
        public final void run() {
            try {
                Document s = fragment.getDevice().fetchXml(query);
              String txt = StringUtils.toXmlString(s);
              fragment.displayText(txt, fragment.xmlMime);
            } catch (ApiException e) {
                FragmentActivity activity = fragment.getActivity();
              String txt = e.localize(activity);
              fragment.displayText(txt, fragment.plainMime);
            }
          }
        })).start();
  }

  /**
   * With askForConfirmation true a Yes/Cancel dialog appears and only Yes calls runQuery; Cancel
   * just dismisses. With false the query runs immediately.
   */
  private final void runCommand(boolean askForConfirmation, final String query) {
    final DeviceToolsFragment fragment = this;
    if (askForConfirmation) {
      AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
      builder.setTitle("Execute command");
      // For example, the reset button shows "Execute command: setregister.cgi?cmd_reset=1?".
      builder.setMessage("Execute command: " + query + '?');
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int ignore) {
          dialog.dismiss();
          fragment.runQuery(query);
        }
      });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public final void onClick(DialogInterface dialog, int ignore) {
          dialog.dismiss();
        }
      });
        AlertDialog dialog = builder.create();
        dialog.show();
     } else {
        fragment.runQuery(query);
     }
  }

  /**
   * Casts the host to DeviceActivity, so calling this while detached or from another host activity
   * throws instead of returning null.
   */
  public final DeviceApi getDevice() {
    DeviceActivity activity = (DeviceActivity)this.getActivity();
    return activity.getDevice();
  }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      FragmentServiceBinding inflated = FragmentServiceBinding.inflate(inflater);
      // The binding is stored before any listener is wired, because displayText later reads the
      // field from posted runnables.
      this.binding = inflated;
    DeviceActivity act = (DeviceActivity)this.getActivity();
    if (act != null) {
      act.setActionBarTitle("Service");
     }

      final DeviceToolsFragment fragment = this;
      FragmentServiceBinding binding = this.binding;
      binding.btnGenerateLocalPassword.setOnClickListener(new View.OnClickListener() {
          public final void onClick(View it) {
              fragment.generateLocalPassword();
          }
      });
        binding = this.binding;
        // Buttons that pass false run their query at once; reset, hard reset, update and cd1
        // update pass true and ask for confirmation first.
        binding.btnTwin.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(false, "setregister.cgi?cmd_updatetwin=1");
            }
        });
        binding = this.binding;
        binding.btnEvent.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(false, "setregister.cgi?cmd_sendevent=1");
            }
        });
        binding = this.binding;
        binding.btnSyncValues.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.requestSyncValues();
            }
        });
        binding = this.binding;
        binding.btnMemory.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(false, "memory.cgi");
            }
        });
        binding = this.binding;
        binding.btnTaskList.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(false, "tasklist.cgi");
            }
        });
        binding = this.binding;
        binding.btnNoiseFloor.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(false, "noisefloor.cgi");
            }
        });
        binding = this.binding;
        binding.btnReset.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(true, "setregister.cgi?cmd_reset=1");
            }
        });
        binding = this.binding;
        binding.btnHardReset.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(true, "setregister.cgi?cmd_hardwarereset=1");
            }
        });
        binding = this.binding;
        binding.btnUpdate.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(true, "setregister.cgi?cmd_update=1");
            }
        });
        binding = this.binding;
        binding.btnCd1Update.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                fragment.runCommand(true, "setregister.cgi?cmd_updatecd1=1");
            }
        });
        binding = this.binding;
        View view = binding.getRoot();
        return view;
    }

    @Override
    public void onStart() {
    super.onStart();
    // Sync values are requested on every start so the panel reflects the device's current state
    // whenever it becomes visible; the result arrives asynchronously.
    this.requestSyncValues();
    }
}
