/*
 * Lets the signed-in user rename the account, change its password or delete it, all through the
 * app's shared API client. Each button validates the form on the UI thread, shows a please-wait
 * MessageDialog, then passes the entered values to a new worker thread that makes the API call. On
 * success the worker closes the dialog, sets an OK result whose Intent action says which change
 * happened, and finishes. On failure the same dialog is turned into an error message. Removal asks
 * for confirmation first and needs only the current password.
 */
package com.teldevio.android.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.common.ToolbarActivity;
import app.dialog.MessageDialog;
import app.util2.StringUtils;

import com.teldevio.android.app.MyApp;
import com.teldevio.android.app.api.ApiException;
import com.wundasmart.app.R;

public class AccountActivity extends ToolbarActivity
{
	private EditText userNameField, passwordField, passwordConfirmField, oldPasswordField;
	private android.widget.Button passwordSwitchButton;
	/**
	 * Shared by all three password fields and starts false, so the first tap reveals them.
	 */
	private boolean passwordVisible = false;


	/**
	 * showNow attaches the dialog before the worker starts, so removeAccount can always dismiss or
	 * rewrite it. The network call stays off the main thread.
	 */
	private void startRemoveAccount(String password)
	{
		MessageDialog passwordDialog = MessageDialog.newInstance(getString(R.string.remove_account), getString(R.string.txt_please_wait));
		passwordDialog.showNow(getSupportFragmentManager(), "");
		Thread sendThread = new Thread(() -> removeAccount(password, passwordDialog));
		sendThread.start();
	}

	/**
	 * Checks its rules in order and stops at the first failure, marking only that field: a new
	 * password needs the old one, the new password must match its confirmation, and the name can't
	 * be empty. Example: new "abc", confirm "abc", old empty flags only the old-password field.
	 * Two blank new-password fields pass the match check, so only the name is sent for change.
	 */
	private void submitAccountEdit()
	{
		String oldPassword = oldPasswordField.getEditableText().toString();
		String password = passwordField.getEditableText().toString();
		String passwordConfirm = passwordConfirmField.getEditableText().toString();
		String userName = userNameField.getEditableText().toString();
		oldPasswordField.setError(null);
		passwordField.setError(null);
		passwordConfirmField.setError(null);
		userNameField.setError(null);
		if(!password.isEmpty() && oldPassword.isEmpty())
		{
			oldPasswordField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}
		if(!password.equals(passwordConfirm))
		{
			passwordField.setError(getString(R.string.password_does_not_match));
			passwordConfirmField.setError(getString(R.string.password_does_not_match));
			return;
		}
		if(userName.isEmpty())
		{
			userNameField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}
		MessageDialog passwordDialog = MessageDialog.newInstance(getString(R.string.account_edit), getString(R.string.txt_please_wait));
		passwordDialog.showNow(getSupportFragmentManager(), "");
		Thread sendThread = new Thread(()->editAccount(oldPassword, password, userName, passwordDialog));
		sendThread.start();
	}

	/**
	 * Runs on the worker thread. The ACTION_REMOVE_ACCOUNT action lets the caller tell a removal
	 * from an edit. An ApiException adds its localized text in bold under the generic error. Any
	 * other exception appends its raw message. In both cases the dialog stays open and the
	 * activity stays on screen.
	 */
	private void removeAccount(String oldPassword, MessageDialog passwordDialog)
	{
		try
		{
			MyApp.getApiClient().removeAccount(oldPassword);
			passwordDialog.dismiss();
			setResult(Activity.RESULT_OK, new Intent("ACTION_REMOVE_ACCOUNT"));
			finish();
		}
		catch (ApiException ex)
		{
			passwordDialog.setContent(false, R.drawable.img_alarm_level_5, Html.fromHtml(getString(R.string.txt_remove_account_error) + "\n<br/><br/><b>" + ex.localize(getApplication()) + "</b>"), true);
		}
		catch (Exception ex)
		{
			passwordDialog.setContent(false, R.drawable.img_alarm_level_5, Html.fromHtml(getString(R.string.txt_remove_account_error) + "\n" + ex.getMessage()), true);
		}
	}

	private void editAccount(String oldPassword, String password, String userName, MessageDialog passwordDialog)
	{
		try
		{
			// An empty new password is sent as null so that a name-only edit carries no password.
			// The first argument is always an empty string here.
			MyApp.getApiClient().modifyAccount("", oldPassword, password.isEmpty()?null:password, userName, getString(R.string.api_lang));
			setResult(Activity.RESULT_OK, new Intent("ACTION_EDIT_ACCOUNT"));
			passwordDialog.dismiss();
			finish();
		}
		catch (ApiException ex)
		{
			passwordDialog.setContent(false, R.drawable.img_alarm_level_5, Html.fromHtml(getString(R.string.txt_edit_account_error) + "\n<br/><br/><b>" + ex.localize(getApplication())+ "</b>"), true);
		}
		catch (Exception ex)
		{
			passwordDialog.setContent(false, R.drawable.img_alarm_level_5, Html.fromHtml(getString(R.string.txt_edit_account_error) + "\n" + ex.getMessage()), true);
		}
	}

	private void onSubmitClicked(View view)
	{
		submitAccountEdit();
	}

	private void onRemoveClicked(View view)
	{
		confirmRemoveAccount();
	}

	/**
	 * Switches all three password fields together between hidden and plain text. The button's
	 * label and leading icon then show the opposite action.
	 */
	private void onPasswordSwitchClicked(View view)
	{
		passwordVisible = !passwordVisible;
		if(passwordVisible)
		{
			passwordSwitchButton.setText(R.string.hide_passwords);
			passwordSwitchButton.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_visibility_off_black_24dp), null, null, null);
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			passwordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else
		{
			passwordSwitchButton.setText(R.string.show_passwords);
			passwordSwitchButton.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_visibility_black_24dp), null, null, null);
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordConfirmField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			oldPasswordField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	/**
	 * Uses the password captured when the confirmation dialog was built, so typing in the field
	 * afterwards doesn't change what is sent.
	 */
	private void onRemoveConfirmed(String password, DialogInterface dialogInterface, int i)
	{
		dialogInterface.dismiss();
		startRemoveAccount(password);
	}

	private static void onRemoveCancelled(DialogInterface dialogInterface, int i)
	{
		dialogInterface.dismiss();
	}

	/**
	 * Needs only the current password. All four field errors are cleared first, so marks left by
	 * an earlier edit attempt disappear.
	 */
	private void confirmRemoveAccount()
	{
		String oldPassword = oldPasswordField.getEditableText().toString();
		oldPasswordField.setError(null);
		passwordField.setError(null);
		passwordConfirmField.setError(null);
		userNameField.setError(null);
		if(oldPassword.isEmpty())
		{
			oldPasswordField.setError(getString(R.string.this_field_can_not_be_empty));
			return;
		}
		AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(AccountActivity.this);
		confirmationDialog.setTitle(R.string.remove_account);
		confirmationDialog.setMessage(getString(R.string.txt_are_you_sure_you_want_to_remove_your_account));
		confirmationDialog.setPositiveButton(R.string.yes, (dialogInterface, i) -> onRemoveConfirmed(oldPassword, dialogInterface, i));
		confirmationDialog.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> onRemoveCancelled(dialogInterface, i));
		confirmationDialog.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.account_edit));
		// The subtitle shows the current login, and the name field is prefilled so an unchanged
		// submit keeps the same name.
		getSupportActionBar().setSubtitle(StringUtils.formatTitle(MyApp.getApiClient().getClientLogin()));
		oldPasswordField = findViewById(R.id.et_user_old_password);
		passwordField = findViewById(R.id.et_user_password);
		passwordConfirmField = findViewById(R.id.et_user_password_confirm);
		userNameField = findViewById(R.id.et_user_name);
		userNameField.setText(MyApp.getApiClient().getClientName());
		findViewById(R.id.btn_submit).setOnClickListener(this::onSubmitClicked);
		findViewById(R.id.btn_remove_account).setOnClickListener(this::onRemoveClicked);
		passwordSwitchButton = findViewById(R.id.btn_password_switch);
		if(passwordSwitchButton != null)
			passwordSwitchButton.setOnClickListener(this::onPasswordSwitchClicked);
		// For a demo account every field and button is disabled, leaving a read-only screen.
		if(MyApp.getApiClient().isDemo())
		{
			userNameField.setEnabled(false);
			passwordField.setEnabled(false);
			passwordConfirmField.setEnabled(false);
			oldPasswordField.setEnabled(false);
			findViewById(R.id.btn_submit).setEnabled(false);
			findViewById(R.id.btn_remove_account).setEnabled(false);
			passwordSwitchButton.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			// Up navigation reports RESULT_CANCELED, so the caller gets no edit or removal action.
			// The item is still passed on to the superclass.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
