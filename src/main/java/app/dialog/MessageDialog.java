/*
 * Shows a titled message with an action button, a progress bar and an optional icon, and lets
 * callers change those parts later from any thread. newInstance stores the title and text in
 * arguments. onCreateDialog inflates the layout, keeps references to the four views and hides the
 * icon. setContent then routes updates to the main thread before touching those views.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.wundasmart.app.R;

public class MessageDialog extends DialogFragment {
    /**
     * These four views are assigned only in onCreateDialog, so content updates need the dialog to
     * have been created first.
     */
    private ProgressBar progressBar;
    private ImageView iconView;
    private Button actionButton;
    private TextView messageView;

    public static MessageDialog newInstance(String title, String msg) {
        MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");

        iconView = v.findViewById(R.id.iv_dc);
        iconView.setVisibility(View.GONE);
        progressBar = v.findViewById(R.id.pb_dc);
        messageView = v.findViewById(R.id.txt_cd_text);
        messageView.setText(msg);
        actionButton = v.findViewById(R.id.cd_btn);
        // The button only dismisses; callers hide it through setContent when no action should be
        // offered.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.this.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
                .setView(v)
                .setCancelable(true);

        return builder.create();
    }

    static void applyContentOnUi(MessageDialog instance, final boolean displayProgressBar, final int iconResourceId, final Spanned msg, final boolean displayActionButton) {
        instance.applyContent(displayProgressBar, iconResourceId, msg, displayActionButton);
    }

    /**
     * An icon id of 0 means no icon: the view is hidden and no image is loaded. For example,
     * (false, 0, msg, true) shows just the text and the button.
     */
    private void applyContent(final boolean displayProgressBar, final int iconResourceId, final Spanned msg, final boolean displayActionButton) {
        actionButton.setVisibility(displayActionButton ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(displayProgressBar ? View.VISIBLE : View.GONE);
        iconView.setVisibility(iconResourceId != 0 ? View.VISIBLE : View.GONE);
        if (iconResourceId != 0)
            iconView.setImageResource(iconResourceId);
        messageView.setText(msg);
    }

    public void setContent(final boolean displayProgressBar, final int iconResourceId, final Spanned msg, final boolean displayActionButton) {
        // Off the main thread, the update is posted through the activity; if the fragment is not
        // attached, getActivity is null and the update is dropped. On the main thread it applies
        // at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyContentOnUi(MessageDialog.this, displayProgressBar, iconResourceId, msg, displayActionButton);
                    }
                });
            }
        } else
            applyContent(displayProgressBar, iconResourceId, msg, displayActionButton);
    }
}
