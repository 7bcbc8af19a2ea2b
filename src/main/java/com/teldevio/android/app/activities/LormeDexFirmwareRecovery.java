/*
 * Runs a firmware recovery for one device, chosen by the integer id passed to launch(). The user
 * picks one of four bundled firmware images and presses Start. A worker thread then sends a reset
 * command through the DeviceApi and hands the chosen image path to a HubConnector. The
 * HubConnector's callbacks arrive off the UI thread; appendLog and setStatus route them back onto
 * it to update the log, status and progress bar. The chosen path is kept in the firmware button's
 * tag, so showSelectedFirmware must run before Start can be used; onCreate selects the first
 * option.
 */
package com.teldevio.android.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.DialogUtils2;

import app.util2.HubConnector;
import app.util2.Logger;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.DeviceApi;
import com.wundasmart.app.R;

import java.util.ArrayList;
import java.util.List;

public class LormeDexFirmwareRecovery  extends AppCompatActivity
{

	/**
	 * Built in onCreate from the intent's device id; resetDevice uses it to send the reset
	 * command.
	 */
	private DeviceApi apiClient;

	private ProgressBar progressBar;
	private TextView    statusView;
	private TextView    logView;
	private Button      startButton;
	private Button      firmwareButton;

	/**
	 * Holds DialogUtils2.MultiSelectItem values whose id is an image path and whose text is the
	 * label shown on the firmware button.
	 */
	private List firmwareOptions = new ArrayList<>();

	/**
	 * Safe to call from any thread: off the main thread it re-posts itself with runOnUiThread, and
	 * the second call takes the main-looper branch. Each call appends one line, so the log grows
	 * with every HubConnector line.
	 */
	private void appendLog(String text)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			logView.setText(logView.getText() + "\n" + text);
			Logger.debug("WifiFirmwareRecovery", text);
		}
		else
		{
			runOnUiThread(() -> postAppendLog(text));
		}
	}

	private void postAppendLog(String text)
	{
		appendLog(text);
	}

	/**
	 * Runs on a worker thread because the register write and the flash call may block. Any
	 * exception aborts the sequence, shows a failure status and re-enables both buttons.
	 */
	private void resetDevice()
	{
		try
		{
			apiClient.fetchXml("setregister.cgi?device=0&cmd_reset=1");

			// Reads the image path stored by showSelectedFirmware, so the flash uses whatever was
			// last picked in the dialog.
			String firmwarePath = (String) firmwareButton.getTag();
			flashFirmware(firmwarePath);

			// Set only after startFirmwareUpdate returns; the listener's onFirmwareBegin and
			// onDone statuses can overwrite it later.
			setStatus("Please wait...");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			setStatus("Failed: " + e.getMessage());
			runOnUiThread(() -> {
				firmwareButton.setEnabled(true);
				startButton.setEnabled(true);
			});
		}
	}

	private void onStartClicked(View view)
	{
		// Both buttons are disabled first so neither another flash nor a firmware change can start
		// while the worker thread runs.
		firmwareButton.setEnabled(false);
		startButton.setEnabled(false);

		new Thread(() -> resetDevice()).start();
	}

	private void onFirmwareSelected(DialogUtils2.MultiSelectItem item)
	{
		showSelectedFirmware(item);
	}

	private void onSelectFirmwareClicked(View view)
	{
		DialogUtils2.showSingleChoiceDialog(this, "Firmware", "",  getString(R.string.cancel), null, firmwareOptions, item -> onFirmwareSelected(item) );
	}

	private void postStatus(String text)
	{
		setStatus(text);
	}

	private void showSelectedFirmware(DialogUtils2.MultiSelectItem item)
	{
		// The tag carries the path used by resetDevice, and the text is only the visible label.
		firmwareButton.setTag(item.id);
		firmwareButton.setText(item.text);
	}

	/**
	 * Works like appendLog: off the main thread it reposts itself, because TextView may only be
	 * changed on the UI thread.
	 */
	private void setStatus(String text)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			statusView.setText(text);
			Logger.debug("WifiFirmwareRecovery", text);
		}
		else
		{
			runOnUiThread(() -> postStatus(text));
		}
	}

	/**
	 * Created in onCreate with this activity as context, and used by flashFirmware to run the
	 * update and report back through a StatusListener.
	 */
	HubConnector updater;

	public static void launch(Context context, int id)
	{
		Intent i = new Intent(context, LormeDexFirmwareRecovery.class);
		i.putExtra("ARG_ID", id);
		context.startActivity(i);
	}

	private void flashFirmware(String firmwarFilePath)
	{
		// The listener callbacks arrive off the UI thread; onProgress is posted with
		// runOnUiThread, and the others use the thread-aware appendLog and setStatus.
		updater.startFirmwareUpdate(firmwarFilePath, new HubConnector.StatusListener()
		{
			@Override public void onLine(String line)
			{
				appendLog(line);
			}

			@Override public void onProgress(int percentDone)
			{
				runOnUiThread(()-> updateProgress(percentDone));
			}

			@Override public void onFirmwareBegin()
			{
				appendLog("on connect");
				setStatus("Connected to Hub.");
			}

			@Override public void onDone()
			{
				appendLog("on disconnect");
				setStatus("Disconnected.");
			}

			private void updateProgress(int percentDone)
			{
				progressBar.setProgress(percentDone);
			}
		} );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lormedex_firmware_recovery);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Keeps the screen awake, because the flash runs only as long as this activity stays open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// LOCKED keeps whatever orientation the screen has now, so the activity is not rotated
		// mid-flash.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		updater = new HubConnector(this);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle("Firmware recovery");

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setProgress(0);

		statusView = (TextView) findViewById(R.id.txt_Status);
		logView = (TextView) findViewById(R.id.txt_log);
		logView.setText("");

		startButton = (Button) findViewById(R.id.btn_Start);
		startButton.setOnClickListener(view -> onStartClicked(view));

		firmwareButton = (Button) findViewById(R.id.btn_SelectFirmware);
		firmwareButton.setOnClickListener(view -> onSelectFirmwareClicked(view));

		firmwareOptions.add(new DialogUtils2.MultiSelectItem("Firmware/wunda_4.0_1.0.7.14.bin", true, false, false, "LormeDex: v4 1.0.7.14"));
		firmwareOptions.add(new DialogUtils2.MultiSelectItem("Firmware/wunda_4.0_1.0.6.20.bin", true, false, false, "LormeDex: v4 1.0.6.20"));
		firmwareOptions.add(new DialogUtils2.MultiSelectItem("Firmware/wunda_4.0_1.0.6.4.bin", true, false, false, "LormeDex: v4 1.0.6.4"));
		firmwareOptions.add(new DialogUtils2.MultiSelectItem("Firmware/wunda_5.0_1.0.0.2.bin", true, false, false, "LormeDex: v5 1.0.0.2"));
		// Preselects the first entry so the button tag holds a path even if the user never opens
		// the dialog.
		showSelectedFirmware((DialogUtils2.MultiSelectItem) firmwareOptions.get(0));

		// A missing extra yields -1; any negative id closes the screen.
		int iDeviceId = getIntent().getIntExtra("ARG_ID", -1);
		if (iDeviceId < 0)
		{
			finish();
		}

		apiClient = MyApp.appServices.createPresenter(iDeviceId);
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
