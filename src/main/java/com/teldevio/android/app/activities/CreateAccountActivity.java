/*
 * Handles three account flows, chosen in onCreate from the launching Intent. With no data URI it
 * shows a sign-up form. A URI whose last segment matches the confirm path confirms an account at
 * once. One matching the reset path shows a form for setting a new password. Each network call
 * runs on its own worker thread against the shared API client, and results reach the user through
 * dialogs posted to the UI thread. Confirmation and a successful reset restart the task at
 * DeviceListActivity.
 */
package com.teldevio.android.app.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.dialog.DialogUtils2;
import app.dialog.MessageDialog;

import com.teldevio.android.app.DeviceListActivity;
import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.wundasmart.app.R;

public class CreateAccountActivity extends AppCompatActivity
{
	/**
	 * Both values come from the link's query parameters. confirmationCode is used by both the
	 * confirm and the reset flows.
	 */
	private String email;
	private String confirmationCode;
	private EditText loginField;
	private TextView loginTextView;
	private EditText passwordField;
	private EditText passwordConfirmField;
	private EditText nameField;
	private CheckBox acceptCheckBox;
	private ImageButton passwordSwitchButton;
	private boolean passwordVisible = false;

	/**
	 * Started straight from onCreate in the confirm flow, with no waiting dialog.
	 */
	private void startAccountConfirm()
	{
		Thread sendThread = new Thread(() -> confirmAccount());
		sendThread.start();
	}

	/**
	 * Checks in order and stops at the first failure: login, password, matching confirmation,
	 * name, then the terms checkbox. Field problems mark the field. An unticked box shows an error
	 * dialog that leaves the screen open. Only when everything passes is the waiting dialog shown
	 * and createAccount started.
	 */
	private void submitNewAccount()
	{
		String login = loginField.getEditableText().toString();
		String password = passwordField.getEditableText().toString();
		String passwordConfirm = passwordConfirmField.getEditableText().toString();
		String name = nameField.getEditableText().toString();

		loginField.setError(null);
		passwordField.setError(null);
		passwordConfirmField.setError(null);
		nameField.setError(null);
		acceptCheckBox.setError(null);
		if(login.isEmpty())
		{
			loginField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}
		if(password.isEmpty())
		{
			passwordField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}
		if(!password.equals(passwordConfirm))
		{
			passwordField.setError(getString(R.string.password_does_not_match));
			passwordConfirmField.setError(getString(R.string.password_does_not_match));
			return;
		}
		if(name.isEmpty())
		{
			nameField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}
		if(!acceptCheckBox.isChecked())
		{
			showErrorDialog(getString(R.string.txt_create_account_error), getString(R.string.accept_terms_warring), false);
			return;
		}
		MessageDialog passwordDialog = MessageDialog.newInstance(getString(R.string.create_new_account), getString(R.string.txt_please_wait));
		passwordDialog.showNow(getSupportFragmentManager(), "");
		Thread sendThread = new Thread(()->createAccount(login, password, name, passwordDialog));
		sendThread.start();
	}

	/**
	 * Saves the email with a null password. It then opens the device list with NEW_TASK and
	 * CLEAR_TASK, so this screen and any earlier ones leave the back stack. On failure, pressing
	 * OK on the error dialog finishes this activity.
	 */
	private void confirmAccount()
	{
		try
		{
			MyApp.getApiClient().confirmAccount(email, confirmationCode);
			MyApp.getApiClient().saveCredentials(email, null);
			// Start app
			Intent main = new Intent(this, DeviceListActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(main);
		}
		catch (ApiException ex)
		{
			showErrorDialog(getString(R.string.txt_account_confirmation_error), ex.localize(this), true);
		}
		catch (Exception ex)
		{
			showErrorDialog(getString(R.string.txt_account_confirmation_error), ex.getMessage(), true);
		}
	}

	/**
	 * If there is no API client, nothing is sent and the dialog just closes. On success the user
	 * is told about the verification link, and that message's OK finishes the screen. On errors
	 * the form stays open for another try.
	 */
	private void createAccount(String login, String password, String name, MessageDialog passwordDialog)
	{
		try
		{
			if(MyApp.getApiClient() != null)
			{
				MyApp.getApiClient().createAccount(login, password, name, getString(R.string.api_lang));
				passwordDialog.dismiss();
				showMessageDialog(getString(R.string.txt_verification_link_title),
						getString(R.string.txt_verification_link_details));
			}
			else
				passwordDialog.dismiss();
		}
		catch (ApiException ex)
		{
			passwordDialog.dismiss();
			DialogUtils2.showMessageOnUiThread(this, getString(R.string.txt_create_account_error), ex.localize(getApplication()));
		}
		catch (Exception ex)
		{
			passwordDialog.dismiss();
			DialogUtils2.showMessageOnUiThread(this, getString(R.string.txt_create_account_error), ex.getMessage());
		}
	}

	/**
	 * Bound to the change-password button in the reset layout.
	 */
	private void onConfirmClicked(View view)
	{
		submitPasswordReset();
	}

	private void onCreateClicked(View view)
	{
		submitNewAccount();
	}

	/**
	 * Opens the terms link with whatever app handles ACTION_VIEW. A failure, such as no handler
	 * being found, is only logged.
	 */
	private void onRulesClicked(View view)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(	getString(R.string.create_account_rules_link)));
			startActivity(intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void onPasswordSwitchClicked(View view)
	{
		passwordVisible = !passwordVisible;
		if(passwordVisible)
		{
			passwordSwitchButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			passwordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else
		{
			passwordSwitchButton.setImageResource(R.drawable.ic_visibility_black_24dp);
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	/**
	 * Sends the reset code with the new password, stores the login and new password as
	 * credentials, then restarts the task at the device list. On failure the waiting dialog turns
	 * into an error message and stays open.
	 */
	private void resetPassword(String login, String password, MessageDialog passwordDialog)
	{
		try
		{
			MyApp.getApiClient().confirmPasswordReset(login, confirmationCode, password);
			MyApp.getApiClient().saveCredentials(login, password);
			passwordDialog.dismiss();
			// Start app
			Intent main = new Intent(this, DeviceListActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(main);
		}
		catch (ApiException ex)
		{
			passwordDialog.setContent(false, R.drawable.img_alarm_level_5, Html.fromHtml(getString(R.string.txt_create_account_error) + "\n<br/><br/><b>" + ex.localize(getApplication())+ "</b>"), true);
		}
		catch (Exception ex)
		{
			passwordDialog.setContent(false, R.drawable.img_alarm_level_5, Html.fromHtml(getString(R.string.txt_create_account_error) + "\n" + ex.getMessage()), true);
		}
	}

	/**
	 * Closes the screen only when the dialog was shown with finishOnError set.
	 */
	private void onErrorDismissed(boolean finishOnError, DialogInterface dialogInterface, int i)
	{
		if(finishOnError)
			finish();
	}

	/**
	 * Called from the runOnUiThread lambdas. At that point the code is on the main thread, so
	 * showErrorDialog takes its direct branch.
	 */
	private void showErrorDialogNow(String title, String message, final boolean finishOnError)
	{
		showErrorDialog(title, message, finishOnError);
	}

	private void showMessageDialogNow(String title, String message)
	{
		showMessageDialog(title, message);
	}

	private void onMessageDismissed(DialogInterface dialogInterface, int i)
	{
		finish();
	}

	private void submitPasswordReset()
	{
		// The login comes from the text view filled from the link, not from anything the user
		// typed.
		String login = loginTextView.getText().toString();
		String password = passwordField.getEditableText().toString();
		String passwordConfirm = passwordConfirmField.getEditableText().toString();

		passwordField.setError(null);
		passwordConfirmField.setError(null);
		if(password.isEmpty())
		{
			passwordField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}
		if(!password.equals(passwordConfirm))
		{
			passwordField.setError(getString(R.string.password_does_not_match));
			passwordConfirmField.setError(getString(R.string.password_does_not_match));
			return;
		}
		MessageDialog passwordDialog = MessageDialog.newInstance(getString(R.string.create_new_account), getString(R.string.txt_please_wait));
		passwordDialog.showNow(getSupportFragmentManager(), "");
		Thread sendThread = new Thread(()->resetPassword(login, password, passwordDialog));
		sendThread.start();
	}

	/**
	 * Can be called from worker threads. Off the main looper it reposts itself through
	 * runOnUiThread and returns. On the main looper it builds the alert.
	 */
	private void showErrorDialog(final String title, final String message, final boolean finishOnError)
	{
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			runOnUiThread(() -> showErrorDialogNow(title, message, finishOnError));
		}
		else
		{

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle(title);
			dlgAlert.setMessage(message);
			dlgAlert.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onErrorDismissed(finishOnError, dialogInterface, i));
			dlgAlert.setIcon(R.drawable.img_alarm_level_5);
			dlgAlert.show();
		}
	}

	/**
	 * Same thread handling as showErrorDialog, but with a different icon, and its OK always
	 * finishes the screen.
	 */
	private void showMessageDialog(final String title, final String message)
	{
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			runOnUiThread(() -> showMessageDialogNow(title, message));
		}
		else
		{

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle(title);
			dlgAlert.setMessage(message);
			dlgAlert.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onMessageDismissed(dialogInterface, i));
			dlgAlert.setIcon(R.drawable.img_alarm_level_1);
			dlgAlert.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Uri intentUri = getIntent().getData();
		if(intentUri != null)
		{
			// Adds a leading slash to the link's last path segment and compares it with the
			// configured paths. Example: a link ending in /confirm?email=…&c=… matches when
			// server_confirm_path is "/confirm". Any other path closes the screen at once.
			if(getString(R.string.server_confirm_path).equals("/" + intentUri.getLastPathSegment()))
			{
				setTitle(R.string.confirm_account);
				setContentView(R.layout.activity_account_confirm);
				email = intentUri.getQueryParameter("email");
				confirmationCode = intentUri.getQueryParameter("c");
				startAccountConfirm();
			}
			else if(getString(R.string.server_reset_path).equals("/" + intentUri.getLastPathSegment()))
			{
				setTitle(R.string.password_recovery);
				setContentView(R.layout.activity_account_reset);
				loginTextView = findViewById(R.id.tv_user_login);
				loginTextView.setText(intentUri.getQueryParameter("email"));
				confirmationCode = intentUri.getQueryParameter("c");
				passwordField = findViewById(R.id.et_user_password);
				passwordConfirmField = findViewById(R.id.et_user_password_confirm);
				findViewById(R.id.btn_change_password).setOnClickListener(this::onConfirmClicked);
			}
			else
				finish();
		}
		else
		{
			// Only the sign-up flow gets Up navigation.
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null)
			{
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			setTitle(R.string.create_new_account);
			setContentView(R.layout.activity_account_create);
			loginField = findViewById(R.id.et_user_login);
			passwordField = findViewById(R.id.et_user_password);
			passwordConfirmField = findViewById(R.id.et_user_password_confirm);
			nameField = findViewById(R.id.et_user_name);
			acceptCheckBox = findViewById(R.id.cb_accept_regulations);

			findViewById(R.id.btn_create_account).setOnClickListener(this::onCreateClicked);

			TextView rulesTextView = findViewById(R.id.tv_rules_link);
			// The terms text is rendered from HTML, and a tap anywhere on it opens the rules link.
			rulesTextView.setText(Html.fromHtml(getString(R.string.accept_regulations)));
			findViewById(R.id.tv_rules_link).setOnClickListener(this::onRulesClicked);
			passwordSwitchButton = findViewById(R.id.btn_password_switch);
			if(passwordSwitchButton != null)
				passwordSwitchButton.setOnClickListener(this::onPasswordSwitchClicked);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
			finish();

		return super.onOptionsItemSelected(item);
	}
}
