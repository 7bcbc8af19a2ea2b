/*
 * Shows a URL passed through launch() in an embedded WebView with back, forward and home buttons.
 * Home reloads the starting URL, and the back and forward buttons are enabled from the WebView's
 * history whenever a page starts or finishes loading. Links to PDFs, phone numbers and mail
 * addresses go to other apps through intents; all other links stay in this WebView.
 */
package com.teldevio.android.app.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util2.Logger;

import com.wundasmart.app.R;

public class WebBrowserActivity	extends AppCompatActivity
{
	private String 		tag = "WebBrowserActivity";
	/**
	 * The starting address from the ARG_URL extra, loaded at startup and again by the home button.
	 */
	private String      url;

	private ImageView   busyIndicator;
	private WebView     webView;

	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton homeButton;

	private Animation   spinAnimation;

	private boolean 	pageLoading = false;

	/**
	 * Called from the WebViewClient callbacks, because the WebView's history changes as each page
	 * loads.
	 */
	private void updateNavButtons()
	{
		backButton.setEnabled(webView.canGoBack());
		forwardButton.setEnabled(webView.canGoForward());
	}

	private void onBackClicked(View view)
	{
		webView.goBack();
	}

	private void onForwardClicked(View view)
	{
		webView.goForward();
	}

	private void onHomeClicked(View view)
	{
		webView.loadUrl(url);
	}


	public static void launch(Context context, String url)
	{
		Intent intent = new Intent(context, WebBrowserActivity.class);
		intent.putExtra("ARG_URL", url);
		context.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);

		url = getIntent().getStringExtra("ARG_URL");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.support);

		spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		busyIndicator = (ImageView) findViewById(R.id.img_ring_busy);
		// The busy indicator and its spin animation are prepared, but the indicator starts hidden.
		busyIndicator.setVisibility(View.GONE);

		webView = (WebView) findViewById(R.id.webview);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(v -> onBackClicked(v));
		forwardButton = (ImageButton) findViewById(R.id.btn_forward);
		forwardButton.setOnClickListener(v -> onForwardClicked(v));
		homeButton = (ImageButton) findViewById(R.id.btn_home);
		homeButton.setOnClickListener(v -> onHomeClicked(v));

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Overview mode plus a wide viewport fit the page to the screen width; pinch zoom works
		// without the on-screen zoom buttons.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				updateNavButtons();
				Logger.error(tag, "onPageFinished() URL : " + url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				pageLoading = false;
				Logger.error(tag, "onPageStarted() URL : " + url);
				updateNavButtons();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Logger.error(tag, "onPageFinished() URL : " + failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Logger.debug(tag, "URL: " + url);
				// A link ending in ".pdf" opens in an external viewer. If no app can handle it, it
				// is logged, and returning true keeps the WebView from loading it either way.
				if (url.endsWith(".pdf"))
				{
					Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try
					{
						startActivity(pdfIntent);
					}
					catch (ActivityNotFoundException e)
					{
						Logger.error(tag, "No app to open PDF: " + url);
					}
					Logger.debug(tag, "PDF");
					return true;
				}

				// tel: links open the dialer with the number filled in, not a call.
				if (url.startsWith("tel:"))
				{
					Intent telIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try
					{
						startActivity(telIntent);
					}
					catch (ActivityNotFoundException e)
					{
						Logger.error(tag, "No app to dial: " + url);
					}
					return true;
				}

				// Checked with contains, so a mailto: anywhere in the URL sends it to a mail app;
				// failures are ignored and the WebView never loads it.
				if (url.contains("mailto:"))
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						view.getContext().startActivity(intent);
					}
					catch (Exception e)
					{
						return true;
					}
					return true;
				}

				view.loadUrl(url);
				return false;
			}
		});

		webView.loadUrl(url);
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

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
