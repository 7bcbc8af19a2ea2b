/*
 * Shows a one-screen notice after an app update: a fixed version label, an info text loaded from
 * resources as HTML, and a continue button that closes the screen. The view binding is inflated
 * once in onCreate. Each later use first checks that the binding is set and throws if it isn't.
 */
package com.teldevio.android.app.activities;

import app.binding.AppUpdateInfoBinding;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.wundasmart.app.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppUpdateInfoActivity extends AppCompatActivity
{
	public static final Companion Companion=new Companion(null);
	public static final int MAX_ITEMS=8;
	private AppUpdateInfoBinding binding;

	/**
	 * Handler for the continue button. The activity is passed in explicitly, is checked for null,
	 * and is then finished.
	 */
	private static final void onCloseClicked(AppUpdateInfoActivity appUpdateInfoActivity, View view)
	{
		Intrinsics.checkNotNullParameter(appUpdateInfoActivity, "this$0");
		appUpdateInfoActivity.finish();
	}

	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// The root of this binding becomes the content view. A null binding throws an
		// uninitialized-property error instead of continuing.
		AppUpdateInfoBinding inflate = AppUpdateInfoBinding.inflate(getLayoutInflater());
		Intrinsics.checkNotNullExpressionValue(inflate, "inflate(layoutInflater)");
		binding = inflate;
		AppUpdateInfoBinding appUpdateInfoBinding = null;
		if (inflate == null)
		{
			Intrinsics.throwUninitializedPropertyAccessException("view");
			inflate = null;
		}
		setContentView(inflate.getRoot());
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
		}
		ActionBar actionBar2 = getSupportActionBar();
		if (actionBar2 != null)
		{
			actionBar2.setDisplayHomeAsUpEnabled(true);
		}
		AppUpdateInfoBinding appUpdateInfoBinding2 = binding;
		if (appUpdateInfoBinding2 == null)
		{
			Intrinsics.throwUninitializedPropertyAccessException("view");
			appUpdateInfoBinding2 = null;
		}
		appUpdateInfoBinding2.continueButton.setOnClickListener(view -> onCloseClicked(this, view));
		AppUpdateInfoBinding appUpdateInfoBinding3 = binding;
		if (appUpdateInfoBinding3 == null)
		{
			Intrinsics.throwUninitializedPropertyAccessException("view");
			appUpdateInfoBinding3 = null;
		}
		// The version label is a fixed literal, not read from the installed package at run time.
		appUpdateInfoBinding3.appVersionText.setText("1.1.0.46");
		AppUpdateInfoBinding appUpdateInfoBinding4 = binding;
		if (appUpdateInfoBinding4 == null)
		{
			Intrinsics.throwUninitializedPropertyAccessException("view");
		}
		else
		{
			appUpdateInfoBinding = appUpdateInfoBinding4;
		}
		// The resource text is parsed as HTML so its markup shows as styled text.
		appUpdateInfoBinding.infoText.setText(Html.fromHtml(getString(R.string.update_app_info)));
	}

	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// An item with this id closes the screen. Every item is still passed on to the superclass.
		if (menuItem.getItemId() == 16908332)
		{
			finish();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Holder with no members. The public constructor ignores its marker argument and only forwards
	 * to the private one.
	 */
	public static final class Companion
	{
		private Companion()
		{
		}

		public Companion(DefaultConstructorMarker marker)
		{
			this();
		}
	}
}
