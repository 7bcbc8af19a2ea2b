package com.teldevio.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.binding.InfoBinding;
import app.help.HelpLinks;
import app.util2.Logger;

import com.teldevio.android.app.activities.WebBrowserActivity;
import com.teldevio.android.app.wizard.WizardActivity;
import com.wundasmart.app.R;

/**
 * Support and about screen: the guides, the support page, the legal links, the app version and
 * the ways to reach support. Pages open in WebBrowserActivity.
 */
public class InfoActivity extends AppCompatActivity
{
    private final String tag = "InfoActivity";
    private InfoBinding binding;


    private void onQuickGuideClicked(View v)
    {
        WizardActivity.startWizard(this, WizardActivity.ID_QUICK_GUIDE, 0);
    }

    private void onFullUserGuideClicked(View v)
    {
        WebBrowserActivity.launch(this, getString(R.string.info_full_user_guide_link));
    }

    private void onSupportPageClicked(View v)
    {
        WebBrowserActivity.launch(this, HelpLinks.supportUrl(this, R.integer.SupportPage_MAIN, false));
    }

    private void onTermsClicked(View v)
    {
        WebBrowserActivity.launch(this, getString(R.string.create_account_rules_link));
    }

    private void onPrivacyPolicyClicked(View v)
    {
        WebBrowserActivity.launch(this, getString(R.string.info_privacy_policy_link));
    }

    private void onConformityClicked(View v)
    {
        WebBrowserActivity.launch(this, getString(R.string.info_conformity_link));
    }

    private void onWebpageClicked(View v)
    {
        WebBrowserActivity.launch(this, getString(R.string.info_webpage));
    }

    /**
     * Like the browser's mail links: a phone without a mail app just stays on this screen.
     */
    private void onMailClicked(View v)
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + getString(R.string.info_mail))));
        } catch (Exception e) {
            Logger.warn(tag, "No mail app: " + e.getMessage());
        }
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    private void onPhoneClicked(View v)
    {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.info_phone))));
        } catch (Exception e) {
            Logger.warn(tag, "No dialer app: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        binding = InfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.support);
        }

        binding.appVersionText.setText(getString(R.string.info_app_version, MyApp.appServices.getVersion()));
        binding.webpageText.setText(getString(R.string.info_webpage));
        binding.mailText.setText(getString(R.string.info_mail));
        binding.phoneText.setText(getString(R.string.info_phone));

        binding.quickGuideButton.setOnClickListener(this::onQuickGuideClicked);
        binding.fullUserGuideButton.setOnClickListener(this::onFullUserGuideClicked);
        binding.supportPageButton.setOnClickListener(this::onSupportPageClicked);
        binding.termsLink.setOnClickListener(this::onTermsClicked);
        binding.privacyPolicyLink.setOnClickListener(this::onPrivacyPolicyClicked);
        binding.conformityLink.setOnClickListener(this::onConformityClicked);
        binding.webpageText.setOnClickListener(this::onWebpageClicked);
        binding.mailText.setOnClickListener(this::onMailClicked);
        binding.phoneText.setOnClickListener(this::onPhoneClicked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
