/*
 * Builds a wizard screen that shows a device image, a name, an optional description and a list of
 * link buttons, followed by an optional skip button and a continue button. newInstance packs
 * everything into the argument bundle, and LinkItem is Parcelable so that the links array can be
 * stored there. onCreateView reads the arguments back and inflates one button per link through
 * addLinkButton. Each link button either starts the video player activity or fires a view intent
 * for its URL. The skip button appears only when the wizard extras hold a target screen id.
 */
package com.teldevio.android.app.wizard;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.android.app.activities.YouTubePlayerActivity;
import com.wundasmart.app.R;

public class WizardLinksFragment extends WizardFragment {

    /**
     * These argument keys must match the ones read in onCreateView, which casts each Parcelable in
     * the links array back to LinkItem.
     */
    public static WizardLinksFragment newInstance(int img, String deviceName, String deviceDescription, LinkItem[] links) {
        WizardLinksFragment fragment = new WizardLinksFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_DEV_IMAGE", img);
        args.putString("ARG_DEV_NAME", deviceName);
        args.putString("ARG_DEV_DESCRIPTION", deviceDescription);
        args.putParcelableArray("ARG_LINKS", links);
        fragment.setArguments(args);
        return fragment;
    }

    public static WizardLinksFragment newInstanceWithoutDescription(int img, String deviceName, LinkItem[] links) {
        // An empty description fails the isEmpty check in onCreateView, so the description view is
        // hidden.
        return newInstance(img, deviceName, "", links);
    }

    /**
     * Carries one link through the argument bundle: type picks both the click action and the icon,
     * url is the target, and label is the button text.
     */
    public static class LinkItem implements Parcelable {
        public String label;
        public String url;
        public int type = 0;

        /**
         * Reads label, url, then type, the same order writeToParcel writes them; changing one
         * order without the other would swap fields.
         */
        protected LinkItem(Parcel in) {
            label = in.readString();
            url = in.readString();
            type = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeString(url);
            dest.writeInt(type);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The framework uses this to rebuild LinkItem objects when the argument bundle is read
         * back.
         */
        public static final Creator<LinkItem> CREATOR = new Creator<LinkItem>() {
            @Override
            public LinkItem createFromParcel(Parcel in) {
                return new LinkItem(in);
            }

            @Override
            public LinkItem[] newArray(int size) {
                return new LinkItem[size];
            }
        };

        /**
         * The parameter order (type, url, label) differs from the field and parcel order, so
         * callers must pass values in this order.
         */
        public LinkItem(int type, String url, String label) {
            this.type = type;
            this.url = url;
            this.label = label;
        }

    }

    private TextView descriptionView;
    private LinearLayout linkContainer;

    @Override
    public String getFragmentType() {
        return "FragmentWizardLinks";
    }

    private void addLinkButton(LinkItem link) {

        // Inflated without attaching so the button takes the container's layout params, and it is
        // added explicitly at the end of this method.
        Button button = (Button) getLayoutInflater().inflate(R.layout.fragment_wizard_start_button, linkContainer, false);
        Drawable drawable = null;

        // type 0 opens a video, type 1 opens the url in a browser
        if (link.type == 0) {
            button.setOnClickListener((v) -> openVideo(link, v));
            drawable = getActivity().getResources().getDrawable(R.drawable.ic_video);
        } else if (link.type == 1) {
            button.setOnClickListener((v) -> openLink(link, v));
            drawable = getActivity().getResources().getDrawable(R.drawable.ic_contact);
        }

        // setCompoundDrawables draws the icon with whatever bounds it already has, so they are set
        // to the drawable's intrinsic size first.
        int height = drawable.getIntrinsicHeight();
        int width = drawable.getIntrinsicWidth();
        drawable.setBounds(0, 0, width, height);

        button.setText(link.label);
        button.setCompoundDrawables(drawable, null, null, null);

        // Buttons are appended in array order, so links appear in the order given to newInstance.
        linkContainer.addView(button);

    }

    private void openVideo(LinkItem link, View v) {
        // The link's url is handed unchanged to YouTubePlayerActivity.
        YouTubePlayerActivity.startActivity(getActivity(), link.url);
    }

    private void openLink(LinkItem link, View v) {
        // ACTION_VIEW with the parsed URI lets the system pick an app that handles it, for example
        // a browser for an http URL.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link.url));
        startActivity(intent);
    }

    /**
     * Jumps straight to the given wizard screen instead of the next step.
     */
    private void onSkipClicked(String screenId, View v) {
        goToScreen(screenId);
    }

    private void onContinueClicked(View v) {
        goNext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wizard_start, container, false);

        descriptionView = view.findViewById(R.id.txt_devicedesc);
        linkContainer = view.findViewById(R.id.ll_list);

        // With no arguments, only the continue button is set up; name, image, links and skip stay
        // as the layout defines them.
        if (getArguments() != null) {

            ((TextView) view.findViewById(R.id.txt_devicename)).setText(getArguments().getString("ARG_DEV_NAME"));

            // The "" default treats a missing and an empty description alike, and GONE removes the
            // view from the layout entirely.
            if (getArguments().getString("ARG_DEV_DESCRIPTION", "").isEmpty()) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(getArguments().getString("ARG_DEV_DESCRIPTION"));
            }

            ((ImageView) view.findViewById(R.id.img_deviceimage)).setImageResource(getArguments().getInt("ARG_DEV_IMAGE"));

            Parcelable[] items = getArguments().getParcelableArray("ARG_LINKS");
            for (int i = 0; i < items.length; i++) {
                LinkItem item = (LinkItem) items[i];
                addLinkButton(item);
            }

            // The skip id comes from getExtras(), the bundle shared across wizard steps, not from
            // this fragment's arguments, so an earlier step decides whether skip is offered.
            String skipScreenId = getExtras().getString("ARG_SKIP_SCREEN_ID");
            Button skipButton = (Button) view.findViewById(R.id.btn_skip);
            if (skipScreenId != null) {
                skipButton.setVisibility(View.VISIBLE);
                skipButton.setOnClickListener((v) -> onSkipClicked(skipScreenId, v));
            } else {
                skipButton.setVisibility(View.GONE);
            }

        }

        Button continueButton = view.findViewById(R.id.btn_continue);
        // When hasNextStep is false the label reads OK instead of continue, but both cases call
        // goNext.
        continueButton.setText(hasNextStep() ? R.string.txt_continue : R.string.ok);
        continueButton.setOnClickListener((v) -> onContinueClicked(v));

        return view;

    }

}
