/*
 * Wizard step that shows a support web page in a WebView between back and next buttons.
 * newInstance stores the address in the arguments, and onCreateView reads it and sets up the
 * WebView and its client. onResume loads the page, so it is reloaded each time the step returns to
 * the foreground. Phone and mail links are handed to other apps, and every other link opens in the
 * same view.
 */
package app.wizard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldevio.android.app.wizard.WizardFragment;
import com.wundasmart.app.R;

public class WizardSupportFragment extends WizardFragment {

    private WebView webView;
    private String url = null;
    private boolean pageFinished = false;

    private void onNextClicked(View v) {
        goNext();
    }

    private void onPrevClicked(View v) {
        goBack();
    }

    public static WizardSupportFragment newInstance(String url) {
        WizardSupportFragment fragment = new WizardSupportFragment();
        Bundle args = new Bundle();
        args.putString("ARG_URL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_support, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        if (getArguments() != null) {
            // url stays null when there are no arguments, and an argument stored as null becomes
            // an empty string.
            url = getArguments().getString("ARG_URL", "");
        }

        view.findViewById(R.id.btn_prev).setOnClickListener((View v) -> onPrevClicked(v));
        view.findViewById(R.id.btn_next).setOnClickListener((View v) -> onNextClicked(v));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the wide viewport, this scales pages to fit the screen width at first.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom works without the on-screen zoom buttons.
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageFinished = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from loading the tel: address itself; if no
                // dialer exists, the tap does nothing.
                if (url.startsWith("tel:")) {
                    final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }

                // Matches "mailto:" anywhere in the address, not just at the start.
                if (url.contains("mailto:")) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of an external browser.
                view.loadUrl(url);
                return true;


            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so webView is already set; the page restarts from url on every
        // resume.
        webView.loadUrl(url);
    }
}
