/*
 * Updates a hub device's firmware and reports whether it reached a required version. start2 passes
 * the device and the required version string; onCreate selects the device in the shared app
 * services and switches its DeviceApi to local access. Pressing Update disables the UI and starts
 * a worker thread that sends the update command and then polls the device version. On success,
 * showSuccess sets RESULT_OK. Otherwise showResult sets RESULT_CANCELED and offers OK or a retry.
 * Both results carry the device under the same extra key.
 */
package com.teldevio.android.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.device.DeviceItem;
import app.util2.Logger;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.teldevio.android.app.api.DeviceApi;
import com.wundasmart.app.R;

import app.version.FirmwareVersion;

import org.w3c.dom.Element;

public class UpdateDeviceActivity extends AppCompatActivity
{
	private DeviceItem device;

	private TextView    infoText;
	private ProgressBar progressBar;
	private Button      updateButton;
	private Button      okButton;

	/**
	 * Set on each poll by fetchDeviceStatus; requiredVersion is parsed once in onCreate from the
	 * intent extra.
	 */
	private FirmwareVersion deviceVersion = null;
	private FirmwareVersion requiredVersion = null;

	private DeviceApi deviceApi;


	/**
	 * Success means the device version is at least the required one; Offline and Error come from
	 * API failures.
	 */
	private enum UpdateStatus
	{
		Success, UpdateRequired, Offline, Error
	}

	private void showUpdating()
	{
		infoText.setText(Html.fromHtml(getString(R.string.update_hub_process)));
		infoText.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		updateButton.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		startPolling();
	}

	/**
	 * Shows the error text for every non-success result. Offline offers only OK to leave, and any
	 * other status offers the update button again to retry.
	 */
	private void showResult(UpdateStatus result)
	{
		Intent intent = new Intent();
		intent.putExtra("com.teldevio.android.app.api.DeviceListItem", device);
		setResult(Activity.RESULT_CANCELED, intent);

		infoText.setText(Html.fromHtml(getString(R.string.update_hub_error)));
		infoText.setEnabled(true);
		progressBar.setVisibility(View.GONE);

		if (result == UpdateStatus.Offline)
		{
			okButton.setVisibility(View.VISIBLE);
			updateButton.setVisibility(View.GONE);
		}
		else
		{
			okButton.setVisibility(View.GONE);
			updateButton.setVisibility(View.VISIBLE);
		}
	}


	private void onUpdateClicked(View view)
	{
		showUpdating();
	}

	private void onOkClicked(View view)
	{
		finish();
	}

	private void onInfoClicked(View view)
	{
		MyApp.appServices.openInfoActivity(this);
	}


	private void showStatusOnUi(UpdateStatus result)
	{
		showResult(result);
	}

	private void showErrorOnUi()
	{
		showResult(UpdateStatus.Error);
	}

	/**
	 * Runs on a worker thread. Sends the update command, then checks the version every 5 seconds
	 * until the activity is destroyed.
	 */
	private void pollUpdate()
	{
		try
		{
            // An exception here, from the sleep or from anything fetchDeviceStatus doesn't catch,
            // ends polling and shows the Error state.
            deviceApi.fetchXml("setregister.cgi?cmd_update=1");

			long startTime = System.currentTimeMillis();
			long minTimeMs = 60000;

			// check the device version every 5 s until destroyed, give up after a minute
			while (!isDestroyed())
			{
				Thread.sleep(5000L);

				UpdateStatus result = fetchDeviceStatus();
				Logger.debug("UpdateDeviceActivity", "Update status: " + result);

				// For example, if the device reports the new version at the 25-second check,
				// polling stops there with success. If it still reports an older version, the
				// first check after 60 s (about 65 s) shows the last status instead.
				if (result == UpdateStatus.Success)
				{
					runOnUiThread(() -> showSuccess());
					break;
				}
				else if (startTime + minTimeMs < System.currentTimeMillis())
				{
					runOnUiThread(() -> showStatusOnUi(result));
					break;
				}
			}
			Logger.debug("UpdateDeviceActivity", "Koniec pętli: " + getLifecycle().getCurrentState() + ", isDestroyed() " + isDestroyed());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			runOnUiThread(() -> showErrorOnUi());
		}
	}

	/**
	 * Reads the "v" attribute of the first reg element as the device version and compares it with
	 * requiredVersion: lower means UpdateRequired, equal or higher means Success. An ApiException
	 * with code 32771 maps to Offline and any other to Error. Other exceptions reach the caller.
	 */
	private UpdateStatus fetchDeviceStatus()
	{
		try
		{
			Element reg = (Element) deviceApi.fetchXml("getregister.cgi?device=0&device_soft_version").getElementsByTagName("reg").item(0);
			deviceVersion = new FirmwareVersion(reg.getAttribute("v"));

			boolean updateRequired = (deviceVersion.compareTo(requiredVersion) < 0);
			Logger.debug("UpdateDeviceActivity", "Device software version: " + deviceVersion.toString());
			Logger.debug("UpdateDeviceActivity", "Required software version: " + requiredVersion.toString());
			return updateRequired ? UpdateStatus.UpdateRequired : UpdateStatus.Success;
		}
		catch (ApiException ae)
		{
			if (ae.errorCode == 32771L)
				return UpdateStatus.Offline;
			else
				return UpdateStatus.Error;
		}
	}


	public static void start2(Activity activity, int requestCode, DeviceItem device, String requiredVersion)
	{
		Intent intent = new Intent(activity, UpdateDeviceActivity.class);
		intent.putExtra("com.teldevio.android.app.api.DeviceListItem", device);
		intent.putExtra("com.teldevio.android.app.activities.EXTRA_REQUIRED_DEVICE_VERSION", requiredVersion);
		// The caller gets the result through onActivityResult with this requestCode.
		activity.startActivityForResult(intent, requestCode);
	}

	private void showSuccess()
	{
		Intent intent = new Intent();
		intent.putExtra("com.teldevio.android.app.api.DeviceListItem", device);
		setResult(Activity.RESULT_OK, intent);
		infoText.setText(Html.fromHtml(getString(R.string.update_hub_success)));
		infoText.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		okButton.setVisibility(View.VISIBLE);
		updateButton.setVisibility(View.GONE);
	}


	// PRIVATE METHODS

	private void			startPolling()
	{
		new Thread(() -> pollUpdate()).start();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_device);

		// The screen stays on and rotation is locked, so the activity is not recreated mid-poll;
		// polling stops when the activity is destroyed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		// Set up the views
		progressBar = (ProgressBar) findViewById(R.id.pb_FirmwareUpdate);
		progressBar.setVisibility(View.GONE);

		updateButton = (Button) findViewById(R.id.btn_update);
		updateButton.setOnClickListener(view -> onUpdateClicked(view));

		okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(view -> onOkClicked(view));
		okButton.setVisibility(View.GONE);

		infoText = (TextView) findViewById(R.id.txt_info);
		infoText.setText(Html.fromHtml(getString(R.string.update_hub_info)));
		infoText.setOnClickListener(view -> onInfoClicked(view));

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.update_firmware);
		}

		// Unpack arguments passed to Intent
		Intent intent = getIntent();
		if (intent != null)
		{
			String rdv = intent.getStringExtra("com.teldevio.android.app.activities.EXTRA_REQUIRED_DEVICE_VERSION");
			requiredVersion = new FirmwareVersion(rdv);
			device = getIntent().getParcelableExtra("com.teldevio.android.app.api.DeviceListItem");

			MyApp.appServices.setDevice(device);
			deviceApi = MyApp.appServices.getDevices();
			// Switches the shared DeviceApi to local access before any call in pollUpdate or
			// fetchDeviceStatus.
			deviceApi.switchToLocal(null);
			MyApp.appServices.refresh();

			// Users with a privilege level below 3 get an explanation and an OK button instead of
			// Update.
			if (device.privileges.getLevel() < 3)
			{
				infoText.setText(Html.fromHtml(getString(R.string.update_hub_noprivileges_info)));
				updateButton.setVisibility(View.GONE);
				okButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			finish();
		}
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

}
